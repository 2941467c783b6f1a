package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Represents operations that can be evaluated, such as the equivalent of "abc = 'def'"
 * Examples and therefore members of Operation include equals, not equals, greater than,
 * less than, contains, starts with
 * Operations can be combined using and and or to make complex statements such
 * as (abc = 'def') and (ghi > 0) or (xyz < jkl)
 */
public class Operation extends Expression {

    private Variable attribute;
    private String operator;
    private Value value;

    public Operation(Variable attribute, String operator, Value value) {
        // Only the attribute is checked here. An unknown operator fails only when evaluate runs.
        if (attribute == null) {
            throw new IllegalArgumentException("attribute is required");
        }
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    private int compare(Number left, Number right) {
        // Going through BigDecimal lets different Number classes compare by value: Integer 5 and
        // Double 5.0 give 0. A NaN or infinite Double has no BigDecimal form, so the constructor
        // throws NumberFormatException.
        return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
    }

    private int compare(Date left, Date right) {
        return left.compareTo(right);
    }

    /**
     * The attribute of this operation if its value is supplied as an argument, such as 'abc'
     * in "abc = ?"; an empty list if the value takes no parameters
     * @return a list of the attributes referred to by the operation
     */
    @Override
    public Variable[] getAttributes() {
        // An attribute is listed only when its value takes a parameter, which keeps the list
        // aligned with the bound arguments.
        return value.getParameterCount() == 0 ? new Variable[0] : new Variable[] { attribute };
    }

    @Override
    public boolean evaluate(Evaluable item, Object... args) {
        // A relationship is read from "<name>_id", so "owner" reads "owner_id" and is compared
        // against an id.
        String key = attribute.isRelationship() ? attribute.getName() + "_id" : attribute.getName();
        Object attributeValue = item.evaluate(key);
        Object comparingValue = value.getValue(args);

        if (operator.equals("=")) {
            // Numbers are compared by value, so 5 and 5.0 are equal. Other types use equals.
            if (attributeValue instanceof Number && comparingValue instanceof Number) {
                return compare((Number) attributeValue, (Number)comparingValue) == 0;
            } else {
                // A null attribute value matches only a null comparison value.
                if (attributeValue == null) {
                    return comparingValue == null;
                }
                return attributeValue.equals(comparingValue);
            }
        } else if (operator.equals("!=")) {
            if (attributeValue instanceof Number && comparingValue instanceof Number) {
                return compare((Number) attributeValue, (Number)comparingValue) != 0;
            } else {
                if (attributeValue == null) {
                    return comparingValue != null;
                }
                return !attributeValue.equals(comparingValue);
            }
        } else if (operator.equals(">")
                || operator.equals("<")
                || operator.equals(">=")
                || operator.equals("<=")) {
            int c = 0;
            if (attributeValue instanceof Number && comparingValue instanceof Number) {
                c = compare((Number) attributeValue, (Number)comparingValue);
            } else if (attributeValue instanceof Date && comparingValue instanceof Date) {
                c = compare((Date) attributeValue, (Date)comparingValue);
            } else {
                // Mixed, null or non-comparable types never match any ordering operator, so both
                // "<" and ">=" can be false.
                return false;
            }
            if (operator.equals(">")) {
                return c > 0;
            } else if (operator.equals("<")) {
                return c < 0;
            } else  if (operator.equals(">=")) {
                return c >= 0;
            } else  if (operator.equals("<=")) {
                return c <= 0;
            }
            return false;
        } else if (operator.equals("contains")) {
            if (attributeValue instanceof String && comparingValue instanceof String) {
                // The match ignores case, using toLowerCase in the default locale. An empty
                // comparison string matches every string, since indexOf("") is 0; the same holds
                // for "starts with".
                String left = ((String) attributeValue).toLowerCase();
                String right = ((String) comparingValue).toLowerCase();
                return left.indexOf(right) >= 0;
            } else {
                return false;
            }
        } else if (operator.equals("starts with")) {
            if (attributeValue instanceof String && comparingValue instanceof String) {
                String left = ((String) attributeValue).toLowerCase();
                String right = ((String) comparingValue).toLowerCase();
                return left.indexOf(right) == 0;
            } else {
                return false;
            }
        } else {
            // An unknown operator fails at evaluation, not at construction.
            throw new UnsupportedOperationException(operator + " is not implemented yet");
        }
    }

    @Override
    public int getParameterCount() {
        return value.getParameterCount();
    }

    /**
     * Copies this operation but with any Values offset, for use in and and or constructs
     * @param offset specifies by how much to offset all values
     * @return A new operation with the same attribute and operator, but the value with its index
     * offset
     */
    @Override
    public Expression copyWithOffset(int offset) {
        // The attribute and operator are shared. Only the value is rebuilt with the offset.
        return new Operation(attribute, operator, value.copyWithOffset(offset));
    }

    /**
     * Compares this operation to another by checking if they represent the same logical
     * calculation. The details of the value has to match exactly, but variable parts such as the
     * value of arguments required to fill in the placeholders does not.
     * i.e. "abc = 5" would not equal "abc = 7", but "abc = ?" would equal "abc = ?" but "abc = ?"
     * would not equal "def = ?"
     * @param o the object to compare this to
     * @return whether the object is equal to this operation without considering parameters
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Operation operation = (Operation) o;

        if (attribute != null ? !attribute.equals(operation.attribute) : operation.attribute != null)
            return false;
        if (operator != null ? !operator.equals(operation.operator) : operation.operator != null)
            return false;
        if (value != null ? !value.equals(operation.value) : operation.value != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals.
        int result = operator != null ? operator.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return attribute.getName() + " " + operator + " " + value;
    }
}
