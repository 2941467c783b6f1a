package com.brinorio.remote;

/**
 * The error text of a server reply.
 */
public class RemoteException extends Exception {
	public RemoteException(String message) {
		super(message);
	}
}
