/*
 * Reads one slot of the argument array by its index; copyWithOffset shifts that index, e.g. index
 * 1 with offset 3 then reads args[4].
 */
package com.brinorio.query;

/**
 * A "?" placeholder: the argument at its index.
 */
public class InterpolationValue extends Value {
    private final int index;

    public InterpolationValue(int index) {
        this.index = index;
    }

    @Override
    public int getParameterCount() {
        return 1;
    }

    @Override
    public Object getValue(Object[] args) {
        // An index beyond the array throws ArrayIndexOutOfBoundsException.
        return args[index];
    }

    @Override
    public Value copyWithOffset(int offset) {
        return new InterpolationValue(index + offset);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on the index.
        return o instanceof InterpolationValue && ((InterpolationValue) o).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public String toString() {
        return "?";
    }
}
