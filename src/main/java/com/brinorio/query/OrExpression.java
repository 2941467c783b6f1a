package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * True when any operand matches. With no operands, evaluate returns false and toString gives "()".
 */
public class OrExpression extends Expression {
    private Expression[] operands;


    public OrExpression(Expression... operands) {
        this.operands = operands;
    }

    /**
     * Indicates whether the specified item matches the given criteria.
     *
     * @param item the item to evaluate
     * @param args the parameters required for the operation
     * @return true if the item matches, false otherwise
     */
    @Override
    public boolean evaluate(Evaluable item, Object... args) {
        // Stops at the first matching operand. Every operand gets the same full args array, so
        // their placeholder indexes must not overlap.
        for (Expression operand : operands) {
            if (operand.evaluate(item, args)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the count of attributes which must be supplied to evaluate this expression
     * For example, the expression "foo > 5" has a parameter count of 1
     * "abc <= ? and def in (?, ?)" has a parameter count of 3
     */
    @Override
    public int getParameterCount() {
        // The sum over the operands: two single-parameter operations give 2.
        int count = 0;
        for (Expression operand : operands) {
            count += operand.getParameterCount();
        }
        return count;
    }

    /**
     * All attributes of the operands whose values are supplied as arguments, such as 'abc'
     * in "abc = ?". Duplicates may be returned in the list and must be handled by the caller
     * @return a list of the attributes referred to by the operands
     */
    @Override
    public Variable[] getAttributes() {
        List<Variable> result = new ArrayList<Variable>();
        for (Expression operand : operands) {
            // Attributes stay in operand order, matching the argument order used for validation.
            result.addAll(Arrays.asList(operand.getAttributes()));
        }
        return result.toArray(new Variable[result.size()]);
    }

    /**
     * Copies this operation but with any Values offset, for use in and and or constructs
     * @param offset specifies by how much to offset all values
     * @return A new operation with the same attribute and operator, but the value with its index
     *         offset
     */
    @Override
    public Expression copyWithOffset(int offset) {
        List<Expression> newOperands = new ArrayList<Expression>();
        for (Expression operand : operands) {
            // Every operand gets the same offset, so the whole group shifts together.
            newOperands.add(operand.copyWithOffset(offset));
        }
        return new OrExpression(newOperands.toArray(new Expression[newOperands.size()]));
    }

    /**
     * Compares this operation to another by checking if they represent the same logical
     * calculation. The details of the value has to match exactly, but variable parts such as the
     * value of arguments required to fill in the placeholders does not.
     * I.e. "abc = 5" would not equal "abc = 7", but "abc = ?" would equal "abc = ?"
     * but "abc = ?" would not equal "def = ?"
     * @param o the object to compare this to
     * @return whether the object is equal to this operation without considering parameters
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrExpression that = (OrExpression) o;

        // Operand order matters: "(a or b)" does not equal "(b or a)".
        if (!Arrays.equals(operands, that.operands)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return operands != null ? Arrays.hashCode(operands) : 0;
    }

    @Override
    public String toString() {
        String text = "(";
        for (int i = 0; i < operands.length; i++) {
            text += operands[i];
            if (i != (operands.length - 1)) {
                text += " or ";
            }
        }
        text += ")";
        return text;
    }
}
