/*
 * Wraps a payload in a Message.Request tagged with its type, adding the enrollment id and key once
 * setAuthDetails has given them. It POSTs the request as protobuf bytes and unwraps the
 * Message.Reply payload. Transport failures surface as IOException, a non-200 status as
 * HttpException, and an error in the reply as RemoteException.
 */
package com.brinorio.android.impl;

import android.content.Context;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteException;
import com.brinorio.remote.RemoteService;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * POSTs one Message.Request to the base URL and reads one Message.Reply back.
 */
public class AndroidRemoteService implements RemoteService {
	private final String baseUrl;
	private UUID enrollmentId;
	private long key;

	public AndroidRemoteService(Context context, String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setAuthDetails(UUID enrollmentId, long key) {
		this.enrollmentId = enrollmentId;
		this.key = key;
	}

	public ByteString call(Message.Request.Type type, MessageLite message) throws IOException, RemoteException {
		Message.Request.Builder request = Message.Request.newBuilder();
		request.setType(type);
		// Until setAuthDetails is called with a non-null id, requests go out without enrollment id
		// or key.
		if (enrollmentId != null) {
			request.setEnrollmentId(ByteString.copyFrom(enrollmentId.getBytes()));
			request.setKey(key);
		}
		request.setPayload(message.toByteString());

		HttpPost post = new HttpPost(baseUrl);
		ByteArrayEntity entity = new ByteArrayEntity(request.build().toByteArray());
		entity.setContentType("application/x-protobuf");
		post.setEntity(entity);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response;
		byte[] body;
		// The body is read inside the try because the finally shuts the connection manager down. A
		// new client is made for each call, so each call ends by shutting its own client down,
		// whether it succeeds or fails.
		try {
			response = client.execute(post);
			body = EntityUtils.toByteArray(response.getEntity());
		} finally {
			client.getConnectionManager().shutdown();
		}
		int status = response.getStatusLine().getStatusCode();
		// The status is checked before parsing, so a non-200 body is never parsed as a reply.
		if (status != 200) {
			throw new HttpException(status, response.getStatusLine().getReasonPhrase());
		}
		Message.Reply reply = Message.Reply.parseFrom(body);
		if (reply.hasError()) {
			throw new RemoteException(reply.getError());
		}
		return reply.getPayload();
	}
}
