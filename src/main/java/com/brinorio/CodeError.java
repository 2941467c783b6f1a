package com.brinorio;

/**
 * An error in an application's code, such as a view opened with the wrong number of arguments.
 */
public class CodeError extends Exception {
	public CodeError(String message) {
		super(message);
	}
}
