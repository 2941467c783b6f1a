package com.brinorio.android.diagnostics;

import android.content.Context;

import com.brinorio.log.Logger;

public class Diagnostic {
	private static final Logger log = Logger.get("Diagnostic");

	/**
	 * Logs the device's diagnostics, as after an enrollment.
	 */
	public static void refreshAll(Context context) {
		log.info("Queued for upload: " + StorageDiagnostic.getTotalQueueSize(context));
	}
}
