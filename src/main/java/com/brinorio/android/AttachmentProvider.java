/*
 * Serves cached attachment files through content URIs: getUri turns a cache file into a URI that
 * holds only its name, and openFile turns that name back into an id and extension through
 * AttachmentQueue and opens the matching file of AndroidAttachmentCache. Each other provider
 * operation does nothing and returns null or 0.
 */
package com.brinorio.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lets another app, such as the camera, write an attachment file of the cache: a file URI may
 * not leave the app. Only openFile is served.
 */
public class AttachmentProvider extends ContentProvider {
	public static final String AUTHORITY = "com.brinorio.android.attachments";

	public static Uri getUri(File attachment) {
		return Uri.parse("content://" + AUTHORITY + "/" + attachment.getName());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the name of the last path segment counts; getId and getExtension split it at its
		// first dot, so "ID.jpg" gives the id and "jpg".
		File name = new File(uri.getPath());
		File file;
		try {
			file = new AndroidAttachmentCache(getContext()).getCachedAttachment(AttachmentQueue.getId(name),
					AttachmentQueue.getExtension(name));
		} catch (IOException e) {
			// A cache dir that cannot be created is reported as a missing file, the one checked
			// exception openFile may throw.
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
