package com.brinorio;

/**
 * An error a script can cause and see, such as writing a value of the wrong type.
 */
public class ScriptError extends Exception {
	public ScriptError(String message) {
		super(message);
	}

	public ScriptError(String message, Throwable cause) {
		super(message, cause);
	}
}
