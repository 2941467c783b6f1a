package com.brinorio.android.diagnostics;

import android.content.Context;

import com.brinorio.android.AttachmentQueue;
import com.brinorio.data.DatabaseHelper;

/**
 * What waits on the device for upload.
 */
public class StorageDiagnostic {
	/**
	 * Queued messages plus queued attachments.
	 */
	public static int getTotalQueueSize(Context context) {
		return DatabaseHelper.getInstance(context).count() + new AttachmentQueue(context).list().size();
	}
}
