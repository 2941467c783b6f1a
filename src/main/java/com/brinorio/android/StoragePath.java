/*
 * Returns the app's external cache and external files directories, taking both from the given
 * context.
 */
package com.brinorio.android;

import android.content.Context;

import java.io.File;

public class StoragePath {
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	public static File getExternalStorageDir(Context context) {
		return context.getExternalFilesDir(null);
	}
}
