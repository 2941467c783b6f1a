package com.brinorio.android;

import android.content.Context;

import com.brinorio.UUID;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Attachments waiting for upload: copies named ID.ext in the folder "attachment-queue" under the
 * app's external files dir, which enrolling elsewhere purges. Sync uploads each file of list() and
 * then removes it.
 */
public class AttachmentQueue {
	private File dir;

	public AttachmentQueue(Context context) {
		dir = new File(StoragePath.getExternalStorageDir(context), "attachment-queue");
	}

	public void enqueueAttachment(UUID id, File file, String ext) throws IOException {
		FileUtils.copyFile(file, new File(dir, id + "." + ext));
	}

	/**
	 * The queued files, sorted by name.
	 */
	public List<File> list() {
		File[] files = dir.listFiles();
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	public void remove(File file) {
		file.delete();
	}

	public static UUID getId(File file) {
		String name = file.getName();
		return UUID.from(name.substring(0, name.indexOf('.')));
	}

	public static String getExtension(File file) {
		String name = file.getName();
		return name.substring(name.indexOf('.') + 1);
	}
}
