package com.brinorio.rhino;

/**
 * A call of a view script function by name with its arguments.
 */
public class FunctionCall {
    private String name;
    private Object[] arguments;

    public FunctionCall(String name, Object... arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
