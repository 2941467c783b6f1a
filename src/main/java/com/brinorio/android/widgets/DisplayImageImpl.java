/*
 * Inflates an image view and loads the item's source file from the application into it once, when
 * the view is built.
 */
package com.brinorio.android.widgets;

import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.DisplayImageItem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an image file of the application.
 */
public class DisplayImageImpl extends Widget<DisplayImageItem> {
	public DisplayImageImpl(WidgetEnvironment environment, DisplayImageItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		ImageView view = inflateFormComponent(parent, R.layout.form_image);
		// The view is set before loading, so a file that fails to load still leaves an empty image
		// in the layout.
		setView(view);
		String source = getItem().getSource();
		try {
			InputStream in = environment.getApplicationInstance().getApplication().openFile(source);
			try {
				view.setImageBitmap(BitmapFactory.decodeStream(in));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			devLog.error("Failed to load image " + source, e);
		}
	}
}
