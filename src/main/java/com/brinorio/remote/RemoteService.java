package com.brinorio.remote;

import com.brinorio.Message;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.IOException;

public interface RemoteService {
	/**
	 * Sends one request with the message as its payload and returns the reply's payload.
	 */
	ByteString call(Message.Request.Type type, MessageLite message) throws IOException, RemoteException;
}
