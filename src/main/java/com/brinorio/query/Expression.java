package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

/**
 * Represents query functions that can be evaluated, such as the equivalent of "abc = 'def'"
 * Examples and therefore members of Operation include equals, not equals, greater than,
 * less than, contains, starts with
 * Expressions can be combined using and and or to make complex expressions such
 * as (abc = 'def') and (ghi > 0) or (xyz < jkl)
 */
public abstract class Expression {

    /**
     * Indicates whether the specified item matches the given criteria.
     *
     * @param item the item to evaluate
     * @param args the parameters required for the operation
     * @return true if the item matches, false otherwise
     */
    public abstract boolean evaluate(Evaluable item, Object... args);

    /**
     * Returns the count of attributes which must be supplied to evaluate this expression
     * For example, the expression "foo > 5" has a parameter count of 1
     * "abc <= ? and def in (?, ?)" has a parameter count of 3
     */
    public abstract int getParameterCount();

    /**
     * All attributes whose values are supplied as arguments, such as 'abc' in "abc = ?".
     * Duplicates may be returned in the list and must be handled by the caller
     * @return a list of the attributes referred to by the expression
     */
    public abstract Variable[] getAttributes();

    /**
     * Copies this expression but with any Values offset, for use in and and or constructs
     * @param offset specifies by how much to offset all values
     * @return A new expression with the same syntax, but the values with their index offset
     */
    public abstract Expression copyWithOffset(int offset);
}
