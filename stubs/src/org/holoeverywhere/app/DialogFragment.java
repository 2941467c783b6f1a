// Stand-in for HoloEverywhere's DialogFragment, which no registry serves: a bare subclass of
// ActionBarSherlock's SherlockDialogFragment, which has every member the project calls.
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DialogFragment extends SherlockDialogFragment {
}
