package com.brinorio.android;

import android.content.BroadcastReceiver;
import android.content.Context;

public class Util {
	/**
	 * Unregistering a receiver that is not registered is ignored.
	 */
	public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}
}
