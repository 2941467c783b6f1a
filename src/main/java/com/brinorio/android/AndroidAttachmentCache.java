package com.brinorio.android;

import android.content.Context;

import com.brinorio.UUID;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Attachment files kept under the app's cache dir, named ID.ext.
 */
public class AndroidAttachmentCache {
	private static final long MAX_SIZE = 20 * 1024 * 1024;

	private File dir;

	public AndroidAttachmentCache(Context context) {
		dir = new File(context.getCacheDir(), "attachments");
	}

	public File getCachedAttachment(UUID id, String ext) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		return new File(dir, id + "." + ext);
	}

	/**
	 * Deletes the oldest files until the cache holds at most MAX_SIZE bytes.
	 */
	public void cleanCache() {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
			}
		});
		long size = 0;
		for (File file : files) {
			size += file.length();
			if (size > MAX_SIZE) {
				file.delete();
			}
		}
	}
}
