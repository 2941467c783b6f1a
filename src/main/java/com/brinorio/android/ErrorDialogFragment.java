/*
 * create puts a message resource and the error's text into the fragment's arguments;
 * onCreateDialog builds an alert with an OK button from them, and onDismiss passes the close on to
 * the listener given to showDialog, which shows the fragment under a fixed tag.
 */
package com.brinorio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brinorio.rhino.DevLog;

import org.holoeverywhere.app.DialogFragment;

/**
 * Shows an error message and the exception's text. The listener hears when it is closed.
 */
public class ErrorDialogFragment extends DialogFragment {
	private DialogListener listener;

	public static ErrorDialogFragment create(int messageRes, Throwable error) {
		ErrorDialogFragment fragment = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt("message", messageRes);
		// A null error leaves the detail null, so the dialog shows only its title.
		args.putString("detail", error == null ? null : DevLog.getNicerException(error));
		fragment.setArguments(args);
		return fragment;
	}

	public void showDialog(FragmentActivity activity, DialogListener listener) {
		this.listener = listener;
		show(activity.getSupportFragmentManager(), "com.brinorio.error");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The stored value is a string resource id, resolved here against the activity's
		// resources.
		String message = getString(getArguments().getInt("message"));
		String detail = getArguments().getString("detail");
		return new AlertDialog.Builder(getActivity())
				.setTitle(message)
				.setMessage(detail)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null) {
			listener.dialogDismissed(this);
		}
	}
}
