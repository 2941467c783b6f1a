/*
 * Binds a picture attachment id. A press starts the camera app, which writes into a cache file
 * named by a new id, and the id travels in the extra bundle. When the result comes back, the same
 * file is found again by that id, queued and uploaded. The id is then bound before the view is
 * refreshed.
 */
package com.brinorio.android.widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.android.AndroidAttachmentCache;
import com.brinorio.android.AttachmentProvider;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.PicturePreview;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.rhino.ui.PictureItem;

import java.io.File;

/**
 * Takes a picture with the camera app into a cached attachment file, then queues it for upload
 * and binds its id.
 */
public class PictureImpl extends InputWidget<PictureItem> {
	private TextView labelView;
	private PicturePreview preview;

	public PictureImpl(WidgetEnvironment environment, PictureItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		// LabeledWidget.constructView is not called, so no label is added above; the label sits
		// inside form_picture, and LabeledWidget.refresh skips its own.
		ValidationLinearLayout view = inflateFormComponent(parent, R.layout.form_picture);
		labelView = (TextView) view.findViewById(R.id.form_picture_label);
		preview = (PicturePreview) view.findViewById(R.id.form_picture_preview);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePicture();
			}
		});
		addValidatable(view);
		setView(view);
	}

	private void takePicture() {
		try {
			UUID id = UUID.create();
			File file = new AndroidAttachmentCache(activity).getCachedAttachment(id, PicturePreview.EXTENSION);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, AttachmentProvider.getUri(file));
			// The camera app gets write access to the content URI it saves the picture to.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// The id comes back with the result, even if this activity was recreated meanwhile.
			Bundle extra = new Bundle();
			extra.putString("id", id.toString());
			environment.startActivity(this, intent, extra);
		} catch (Exception e) {
			devLog.error("Picture failed", e);
			environment.toastValidation(getContext().getString(R.string.attachment_failed));
		}
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		labelView.setText(getItem().getLabel(scope));
		getView().setEnabled(canEdit());
		preview.setPictureId((UUID) scope.evaluate(getBinding()));
	}

	@Override
	public boolean hasValue(Evaluable scope) {
		return scope.evaluate(getBinding()) != null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data, Bundle savedData) {
		// A cancelled capture, or one without the saved id, changes nothing.
		if (resultCode != Activity.RESULT_OK || savedData == null) {
			return;
		}
		try {
			UUID id = UUID.from(savedData.getString("id"));
			File file = new AndroidAttachmentCache(activity).getCachedAttachment(id, PicturePreview.EXTENSION);
			// The file is queued before the id is bound, so when queuing throws, the binding is
			// skipped and a toast is shown instead.
			new AttachmentQueue(activity).enqueueAttachment(id, file, PicturePreview.EXTENSION);
			Env.getSyncInterface(activity).uploadData();
			getScope().evaluate(getBinding(), id);
			// update writes nothing in this class, so this validates while errors are shown and
			// schedules the next tick.
			updateAndValidate();
		} catch (Exception e) {
			devLog.error("Picture failed", e);
			environment.toastValidation(getContext().getString(R.string.attachment_failed));
		}
		// Runs after failures too, so the preview shows whatever id is bound.
		refresh(getScope());
	}
}
