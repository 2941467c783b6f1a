/*
 * Every sync request, from any instance, goes onto one static single-thread executor, so syncs run
 * one at a time in the order they were started. A full sync goes through four steps: it uploads
 * the message queue and attachment queue, asks for a newer application and installs it, then
 * applies the server's data updates. After each step it records a progress percentage and
 * broadcasts. The pending counter covers both queued and running syncs, and SyncState reads it.
 */
package com.brinorio.android.impl;

import android.content.Context;
import android.content.Intent;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.brinorio.android.ApplicationSync;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.data.SQLiteStore;
import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.remote.SyncInterface;
import com.brinorio.remote.SyncResult;
import com.brinorio.rhino.Application;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * Runs syncs one after another on a background thread. A full sync uploads the queues, installs
 * a newer application and applies the data updates; each step broadcasts PROGRESS_BROADCAST with
 * EXTRA_ACTION 0 (full sync), 1 (data), 2 (upload) or 4 (application) and EXTRA_STATE 1 (running)
 * or 2 (finished). A failed step ends the sync; the queues keep what was not uploaded.
 */
public class AndroidSyncImplementation extends SyncImplementation {
	private static final Logger log = Logger.get("Sync");

	public static final String PROGRESS_BROADCAST = "com.brinorio.sync.PROGRESS";
	public static final String EXTRA_ACTION = "com.brinorio.sync.action";
	public static final String EXTRA_STATE = "com.brinorio.sync.state";
	public static final String EXTRA_SYNCED = "com.brinorio.sync.synced";

	private static final int ACTION_FULL = 0;
	private static final int ACTION_DATA = 1;
	private static final int ACTION_UPLOAD = 2;
	private static final int ACTION_APPLICATION = 4;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_FINISHED = 2;

	/**
	 * The executor and counter are static, so a new instance made for another application context
	 * still shares the same queue and busy state.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final AtomicInteger pending = new AtomicInteger();
	private static final SyncState state = new SyncState();
	private static AndroidSyncImplementation instance;

	private final Context context;

	public static class SyncState {
		/** A sync is running or waiting to run. */
		public boolean isBusy() {
			return pending.get() > 0;
		}

		/** The progress of the running or last sync up to its last step that succeeded. */
		public SyncResult getLatestSuccessfulResult() {
			return latestResult;
		}

		/** Whether the last full sync finished every step. */
		public boolean isComplete() {
			return complete;
		}
	}

	private AndroidSyncImplementation(Context context) {
		this.context = context;
	}

	/**
	 * Keeps a single instance bound to the application context. A call made with a different
	 * application context replaces it; the static executor keeps running syncs that were already
	 * queued.
	 */
	public static synchronized SyncInterface getSyncInterface(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new AndroidSyncImplementation(app);
		}
		return instance;
	}

	public static SyncState getState() {
		return state;
	}

	public void fullSync() {
		start(ACTION_FULL);
	}

	public void uploadData() {
		start(ACTION_UPLOAD);
	}

	/**
	 * The message is stored in the database queue before any upload. If the upload fails, or
	 * upload is false, the message waits there for the next sync.
	 */
	public void enqueue(Message.StfMessage.Type type, MessageLite message, boolean upload) throws IOException {
		Message.StfMessage stf = Message.StfMessage.newBuilder().setType(type).setPayload(message.toByteString()).build();
		DatabaseHelper.getInstance(context).enqueue(stf.toByteArray());
		if (upload) {
			uploadData();
		}
	}

	private void start(final int action) {
		// The counter is raised before the task is queued, so isBusy is already true while the
		// task waits behind another sync.
		pending.incrementAndGet();
		executor.execute(new Runnable() {
			public void run() {
				try {
					sync(action);
				} catch (Exception e) {
					log.warn("Sync failed", e);
				} finally {
					// The finally runs on success, on a thrown exception, and on an early return.
					// Every started sync therefore ends with one FINISHED broadcast for its
					// action, sent after the counter has dropped.
					pending.decrementAndGet();
					broadcast(action, STATE_FINISHED, false);
				}
			}
		});
	}

	private void sync(int action) throws Exception {
		RemoteService remote = Env.getRemote(context);
		// Without a remote service the sync does nothing, yet it still gets its FINISHED broadcast
		// from start.
		if (remote == null) {
			return;
		}
		if (action == ACTION_UPLOAD) {
			broadcast(action, STATE_RUNNING, false);
			upload(remote);
			return;
		}
		// complete stays false if any later step throws. latestResult then keeps the last
		// percentage reached; for example, a failure in syncData leaves 66.
		complete = false;
		progress(0);
		upload(remote);
		progress(33);
		boolean installed = syncApplication(remote);
		broadcast(ACTION_APPLICATION, STATE_FINISHED, installed);
		progress(66);
		syncData(remote);
		broadcast(ACTION_DATA, STATE_FINISHED, false);
		complete = true;
		progress(100);
	}

	private void progress(int percent) {
		latestResult = new SyncResult(percent);
		broadcast(ACTION_FULL, STATE_RUNNING, false);
	}

	private void upload(RemoteService remote) throws Exception {
		DatabaseHelper queue = DatabaseHelper.getInstance(context);
		byte[] data;
		// Each message is peeked and removed only after its upload call returns. A failed call
		// leaves that message at the head, and the next sync retries it first.
		while ((data = queue.peek()) != null) {
			remote.call(Message.Request.Type.UPLOAD, Message.StfMessage.parseFrom(data));
			queue.remove();
		}
		AttachmentQueue attachments = new AttachmentQueue(context);
		// Each attachment is read whole into memory, uploaded, and then removed. A failure leaves
		// the current attachment and all the ones after it queued.
		for (File file : attachments.list()) {
			Message.Attachment.Builder attachment = Message.Attachment.newBuilder();
			attachment.setId(ByteString.copyFrom(AttachmentQueue.getId(file).getBytes()));
			attachment.setExtension(AttachmentQueue.getExtension(file));
			attachment.setData(ByteString.copyFrom(FileUtils.readFileToByteArray(file)));
			remote.call(Message.Request.Type.UPLOAD_ATTACHMENT, attachment.build());
			attachments.remove(file);
		}
	}

	/** Sends the installed tag; a reply with a tag is a newer application, installed here. */
	private boolean syncApplication(RemoteService remote) throws Exception {
		Application current = Env.getApplication(context, null);
		Message.ApplicationPackage.Builder request = Message.ApplicationPackage.newBuilder();
		if (current != null) {
			request.setTag(current.getTag());
		}
		Message.ApplicationPackage reply = Message.ApplicationPackage.parseFrom(
				remote.call(Message.Request.Type.GET_APPLICATION, request.build()));
		// An empty tag in the reply means there is nothing newer to install.
		if (reply.getTag().length() == 0) {
			return false;
		}
		ApplicationSync.install(context, reply);
		return true;
	}

	/** Applies the objects changed since the last update id into the installed application's store. */
	private void syncData(RemoteService remote) throws Exception {
		SQLiteStore store = Env.getStore(context, Env.getApplication(context, null));
		if (store == null) {
			return;
		}
		Message.Updates updates = Message.Updates.parseFrom(remote.call(Message.Request.Type.GET_UPDATES,
				Message.Updates.newBuilder().setUpdateId(updateId).build()));
		// All items are written under one exclusive lock. The unlock in finally releases the lock
		// even when one update throws partway through.
		store.exclusiveLock();
		try {
			for (Message.Item item : updates.getItemList()) {
				store.update(item.getType(), UUID.from(item.getId().toByteArray()), item, updates.getUpdateId(),
						item.hashCode());
			}
		} finally {
			store.unlock();
		}
		// updateId moves forward only after every item has been applied. A failed apply therefore
		// asks for the same updates again on the next sync.
		updateId = updates.getUpdateId();
	}

	private void broadcast(int action, int syncState, boolean synced) {
		Intent intent = new Intent(PROGRESS_BROADCAST);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_ACTION, action);
		intent.putExtra(EXTRA_STATE, syncState);
		intent.putExtra(EXTRA_SYNCED, synced);
		context.sendBroadcast(intent);
	}
}
