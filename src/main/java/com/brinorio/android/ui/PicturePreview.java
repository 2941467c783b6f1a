package com.brinorio.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brinorio.UUID;
import com.brinorio.android.AndroidAttachmentCache;

import java.io.IOException;

/**
 * Shows a picture attachment from the attachment cache, decoded at most about 1024 pixels wide.
 */
public class PicturePreview extends ImageView {
	public static final String EXTENSION = "jpg";
	private static final int MAX_SIZE = 1024;

	public PicturePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A null id, or a picture that is not cached, shows nothing.
	 */
	public void setPictureId(UUID id) {
		Bitmap bitmap = null;
		if (id != null) {
			try {
				String path = new AndroidAttachmentCache(getContext()).getCachedAttachment(id, EXTENSION).getPath();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIZE);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, options);
			} catch (IOException e) {
				// shown as no picture
			}
		}
		if (bitmap == null) {
			setImageDrawable(null);
		} else {
			setImageBitmap(bitmap);
		}
	}
}
