package com.brinorio.remote;

import com.brinorio.Message;
import com.google.protobuf.MessageLite;

import java.io.IOException;

public interface SyncInterface {
	/** Uploads the queues, then downloads the application and the data updates. */
	void fullSync();

	/** Uploads the queued messages and attachments. */
	void uploadData();

	/** Queues a message for upload; with upload true the upload starts at once. */
	void enqueue(Message.StfMessage.Type type, MessageLite message, boolean upload) throws IOException;
}
