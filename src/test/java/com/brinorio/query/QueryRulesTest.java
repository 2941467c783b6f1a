/*
 * Parses filter strings against one object type and evaluates them on a single in-memory item with
 * positional arguments. Covers comparison operators across numbers, dates and text; operator
 * precedence and the toString round trip; rejection of malformed filters with
 * IllegalArgumentException; and joining and validating BoundExpressions.
 */
package com.brinorio.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinorio.data.Item;
import com.brinorio.data.MemoryObjectStore;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Schema;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.Test;

public class QueryRulesTest {
    private final ObjectType type;
    private final Item item;

    /**
     * 'parent' is never set, so 'parent = ?' with a null argument matches.
     */
    public QueryRulesTest() throws Exception {
        Schema schema = Schema.load(new ByteArrayInputStream(("<schema><object name='t'><attribute name='name' type='text'/>"
                + "<attribute name='age' type='integer'/><attribute name='price' type='decimal'/>"
                + "<attribute name='born' type='date'/><belongs-to name='parent' type='t'/></object></schema>").getBytes()));
        type = schema.getObjectType("t");
        item = new Item(new MemoryObjectStore(schema), type);
        item.set("name", "Hello World");
        item.set("age", 5);
        item.set("price", 2.5);
        item.set("born", new Date(1000));
    }

    /**
     * Binds exactly one argument to the filter's single '?'.
     */
    private boolean matches(String filter, Object argument) {
        return Parser.parse(type, filter).evaluate(item, argument);
    }

    @Test
    public void operatorsOnNumbersDatesAndText() {
        // Integer and decimal values compare with any numeric kind: age 5 equals 5.0, and price
        // 2.5 is less than 3. Mismatched kinds, such as a Date against age or the string "5", give
        // false rather than an error. Keywords and text matches ignore case.
        assertTrue(matches("age = ?", 5.0));
        assertTrue(matches("price < ?", 3));
        assertTrue(matches("price >= ?", 2.5));
        assertFalse(matches("age > ?", 5));
        assertTrue(matches("born < ?", new Date(2000)));
        assertFalse(matches("born >= ?", new Date(2000)));
        assertFalse(matches("age < ?", new Date(2000)));
        assertFalse(matches("age = ?", "5"));
        assertTrue(matches("name CONTAINS ?", "o w"));
        assertTrue(matches("name starts with ?", "hello"));
        assertTrue(matches("parent = ?", null));
    }

    @Test
    public void parserPrecedenceRoundTripAndErrors() {
        // 'and' binds tighter than 'or', and arguments fill each '?' from left to right. With 0,
        // "Hello World", 1, 0 the outcome is false or (true and (5 > 1 ...)), which is true. With
        // 9 in place of 1, both inner comparisons fail.
        Expression expression = Parser.parse(type, "age = ? or name = ? and (age > ? or price < ?)");
        assertEquals("(age = ? or (name = ? and (age > ? or price < ?)))", expression.toString());
        assertEquals(expression, Parser.parse(type, expression.toString()));
        assertTrue(expression.evaluate(item, 0, "Hello World", 1, 0));
        assertFalse(expression.evaluate(item, 0, "Hello World", 9, 0));
        // In order: an attribute t lacks, an unknown operator, a literal instead of '?', a
        // dangling 'and', an unclosed parenthesis, and a trailing token.
        for (String bad : new String[] {"size = ?", "age like ?", "age = 5", "age = ? and", "(age = ?", "age = ? ;"}) {
            try {
                Parser.parse(type, bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void joinOffsetsAndValidationMessages() {
        // join ANDs the two expressions and appends the second's arguments after the first's, so 3
        // reaches 'price < ?'. Here age > 9 is false but the name matches, and 2.5 < 3 holds. With
        // 2 the last test fails.
        BoundExpression first = new BoundExpression(Parser.parse(type, "age > ? or name = ?"), 9, "Hello World");
        BoundExpression joined = first.join(new BoundExpression(Parser.parse(type, "price < ?"), 3));
        assertEquals("((age > ? or name = ?) and price < ?)", joined.toString());
        assertTrue(joined.evaluate(item));
        assertFalse(first.join(new BoundExpression(Parser.parse(type, "price < ?"), 2)).evaluate(item));
        assertNull(joined.getValidationMessage());
        // A value that cannot convert to the attribute's type yields a message, 2.0 is accepted
        // for an integer, and a missing argument is reported by count.
        assertEquals("'x' is not a valid value for attribute 'age'",
                new BoundExpression(Parser.parse(type, "age > ?"), "x").getValidationMessage());
        assertNull(new BoundExpression(Parser.parse(type, "age > ?"), 2.0).getValidationMessage());
        assertEquals("1 arguments expected", new BoundExpression(Parser.parse(type, "age > ?")).getValidationMessage());
    }
}
