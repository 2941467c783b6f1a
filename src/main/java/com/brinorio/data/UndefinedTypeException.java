package com.brinorio.data;

/**
 * A type name that the schema does not define.
 */
public class UndefinedTypeException extends RuntimeException {
    public UndefinedTypeException(String message) {
        super(message);
    }
}
