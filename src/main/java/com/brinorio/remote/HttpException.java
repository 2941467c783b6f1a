package com.brinorio.remote;

import java.io.IOException;

/**
 * A reply with a status other than 200.
 */
public class HttpException extends IOException {
	public HttpException(int status, String message) {
		super("HTTP " + status + ": " + message);
	}
}
