/*
 * Told when a dialog fragment is dismissed, with that fragment.
 */
package com.brinorio.android;

import org.holoeverywhere.app.DialogFragment;

public interface DialogListener {
	void dialogDismissed(DialogFragment dialog);
}
