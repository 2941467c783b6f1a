/*
 * Inflates the options menu resource for a ViewActivity and answers its Synchronize item; the
 * lifecycle hooks and createDialog do nothing.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The options menu of a view screen: Synchronize starts a full sync.
 */
public class OptionsMenu {
	private final ViewActivity activity;

	public OptionsMenu(ViewActivity activity) {
		this.activity = activity;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void createOptionsMenu(Menu menu) {
		activity.getSupportMenuInflater().inflate(R.menu.options, menu);
	}

	/**
	 * True marks the item as handled; any other item returns false so other handlers may take it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_synchronize) {
			Env.getSyncInterface(activity).fullSync();
			return true;
		}
		return false;
	}

	public Dialog createDialog(int id, Bundle args) {
		return null;
	}
}
