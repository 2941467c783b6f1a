/*
 * Tokenizes the whole filter up front in the constructor, then parses by recursive descent:
 * parseOr calls parseAnd, which calls parseOperation, which recurses into parseOr for parentheses.
 * position and placeholders are cursor state for a single parse, so each Parser is built and used
 * once through parse. Attribute names are checked against the type as they are read, and each
 * comparison receives the next placeholder index.
 */
package com.brinorio.query;

import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a filter such as "(name starts with ? or age >= ?) and company = ?" over an object type.
 * Values are always "?" placeholders, numbered from 0 left to right. Operators: =, !=, <, <=, >,
 * >=, contains, starts with; "and" binds tighter than "or"; keywords ignore case.
 */
public class Parser {
    /**
     * Each match may skip leading whitespace; two-character operators are tried before their
     * one-character prefixes so "<=" is not read as "<" then "=".
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*(!=|<=|>=|=|<|>|\\(|\\)|\\?|[A-Za-z_][A-Za-z0-9_]*)");

    private final ObjectType type;
    private final List<String> tokens = new ArrayList<String>();
    private int position;
    private int placeholders;

    private Parser(ObjectType type, String text) {
        this.type = type;
        Matcher matcher = TOKEN.matcher(text);
        int end = 0;
        // Requiring start to equal the previous end stops find from skipping junk; in "a = ? #"
        // tokens end after "?", and the check below rejects "#".
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (text.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("Cannot parse filter at: " + text.substring(end));
        }
    }

    public static Expression parse(ObjectType type, String text) {
        Parser parser = new Parser(type, text);
        Expression expression = parser.parseOr();
        // Leftover tokens, such as a stray ")", end up here because parseOr stops at anything it
        // does not recognise.
        if (parser.position < parser.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + parser.tokens.get(parser.position) + "' in filter: " + text);
        }
        return expression;
    }

    private Expression parseOr() {
        List<Expression> operands = new ArrayList<Expression>();
        operands.add(parseAnd());
        while (accept("or")) {
            operands.add(parseAnd());
        }
        // A single operand is returned unwrapped, so "a = ?" gives a bare Operation.
        return operands.size() == 1 ? operands.get(0) : new OrExpression(operands.toArray(new Expression[operands.size()]));
    }

    private Expression parseAnd() {
        List<Expression> operands = new ArrayList<Expression>();
        operands.add(parseOperation());
        while (accept("and")) {
            operands.add(parseOperation());
        }
        return operands.size() == 1 ? operands.get(0) : new AndExpression(operands.toArray(new Expression[operands.size()]));
    }

    private Expression parseOperation() {
        if (accept("(")) {
            Expression expression = parseOr();
            expect(")");
            return expression;
        }
        // Keywords are not reserved here: a token such as "and" in this position is looked up as
        // an attribute name.
        String name = next();
        Variable attribute = type.getAttribute(name);
        if (attribute == null) {
            throw new IllegalArgumentException("No attribute '" + name + "' in " + type);
        }
        // Lower-cased so "STARTS" or "Contains" match; the attribute name above keeps its case.
        String operator = next().toLowerCase();
        if (operator.equals("starts")) {
            expect("with");
            operator = "starts with";
        } else if (!operator.matches("!=|<=|>=|=|<|>|contains")) {
            throw new IllegalArgumentException("Unknown operator '" + operator + "'");
        }
        expect("?");
        // Indexes follow source order: in "a = ? or (b < ? and c > ?)" they are 0, 1 and 2.
        return new Operation(attribute, operator, new InterpolationValue(placeholders++));
    }

    private String next() {
        if (position >= tokens.size()) {
            throw new IllegalArgumentException("Filter ends too early");
        }
        return tokens.get(position++);
    }

    private boolean accept(String token) {
        // Case-insensitive, so "AND", "Or" and "WITH" are accepted too.
        if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(token)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalArgumentException("Expected '" + token + "' in filter");
        }
    }
}
