/*
 * Pairs a validation outcome kind with an optional message; the one-argument constructor leaves
 * the message null.
 */
package com.brinorio.data;

/**
 * Why a value failed validation; NOT_PRESENT is a missing required value.
 */
public class ValidationError {
    public enum ValidationType {
        NOT_PRESENT, INVALID
    }

    private final ValidationType type;
    private final String message;

    public ValidationError(ValidationType type) {
        this(type, null);
    }

    public ValidationError(ValidationType type, String message) {
        this.type = type;
        this.message = message;
    }

    public ValidationType getType() {
        return type;
    }

    /**
     * May return null, so callers need a fallback text.
     */
    public String getMessage() {
        return message;
    }
}
