package com.brinorio.query;

/**
 * The right-hand side of an operation, taken from the arguments.
 */
public abstract class Value {
    public abstract int getParameterCount();

    public abstract Object getValue(Object[] args);

    public abstract Value copyWithOffset(int offset);
}
