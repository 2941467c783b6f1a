package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores an expression and the arguments that will fill in any placeholders.
 */
public class BoundExpression {
    private Expression expression;
    private List<Object> arguments;

    /**
     * Creates a new bound expression.
     * @param expression the expression to evaluate
     * @param arguments the arguments to use, using the same order that the parameters occur
     * within expression
     */
    public BoundExpression(Expression expression, List<Object> arguments) {
        this.expression = expression;
        this.arguments = arguments;
    }

    /**
     * Creates a new bound expression.
     * @param expression the expression to evaluate
     * @param arguments the arguments to use, using the same order that the parameters occur
     * within expression
     */
    public BoundExpression(Expression expression, Object... arguments) {
        // Arrays.asList wraps the varargs array, so the argument list has a fixed size.
        this(expression, Arrays.asList(arguments));
    }

    /**
     * Helper for binding an object to an attribute, that automatically provides the arguments
     * and a value with placeholder of index 0, i.e. "attribute = value"
     * @param attribute the attribute to match
     * @param value the value to match against
     */
    public BoundExpression(Variable attribute, Object value) {
        // The single argument fills placeholder 0.
        this(new Operation(attribute, "=", new InterpolationValue(0)), value);
    }

    public Expression getExpression() {
        return expression;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    /**
     * Evaluates the expression against the item, using the bound arguments
     */
    public boolean evaluate(Evaluable item) {
        return expression.evaluate(item, arguments.toArray());
    }

    /**
     * Combines this expression using "and" with another.
     * @param other The expression to add
     * @return A new expression which evaluates to the value of "this" expression
     * and "other" expression
     */
    public BoundExpression join(BoundExpression other) {
        // The other expression's placeholders are shifted past this expression's arguments. If
        // this expression takes 2 parameters, the other's index 0 becomes 2. The arguments are
        // appended in the same order: this expression's first, then the other's.
        int offset = expression.getParameterCount();
        List<Object> args = new ArrayList<Object>();
        args.addAll(arguments);
        args.addAll(other.arguments);

        // Only the other expression is copied. This expression is reused unchanged.
        Expression joined = new AndExpression(expression, other.expression.copyWithOffset(offset));
        return new BoundExpression(joined, args);
    }

    @Override
    public String toString() {
        return expression.toString();
    }

    /**
     * Test if a value is a valid instance of the property type
     * @param attribute attribute to test for type
     * @param value value to match against the property type
     */
    private boolean isValidType(Variable attribute, Object value) {
        // Relationship comparison values are ids, which are strings
        if (attribute.isRelationship()) {
            // A relationship is compared by its id, so only a String is accepted.
            return value instanceof String;
        }
        return attribute.getType().isCorrectType(value);
    }

    /**
     * Checks the arguments against the attributes of the expression,
     * and returns an error message if they don't match
     *
     * @return A user displayable message if there's a problem with the arguments and expression,
     * or null if they are valid
     */
    public String getValidationMessage() {
        // Check arguments
        Variable[] vars = expression.getAttributes();
        // The attribute at position i is checked against argument i. The count comes from
        // getAttributes, so an operation whose value takes no parameter adds no attribute.
        if (vars.length == arguments.size()) {
            // Check argument types, ignoring null values
            for (int i = 0; i < vars.length; i++) {
                Variable var = vars[i];
                Object arg = arguments.get(i);
                // A null argument passes for any type.
                if (arg == null) {
                    continue;
                }
                if (!isValidType(var, arg)) {
                    return "'" + arg + "' is not a valid value for attribute '" + var.getName() + "'";
                }
            }
            return null;
        } else {
            return vars.length + " arguments expected";
        }
    }
}
