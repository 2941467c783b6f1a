/*
 * Scanning happens in another app that answers the scanner intent. Its result comes back to
 * onActivityResult, and the text it returns is bound as the value.
 */
package com.brinorio.android.widgets;

import android.app.Activity;
import android.content.Intent;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.BarcodeItem;

/**
 * Scans with an app answering the public scanner intent and binds the text it reads.
 */
public class BarcodeImpl extends ValueWidget<BarcodeItem> {
	public BarcodeImpl(WidgetEnvironment environment, BarcodeItem item) {
		super(environment, item);
	}

	@Override
	protected int getHint() {
		return R.string.scan;
	}

	@Override
	protected void pick() {
		// The widget is passed along with the intent, and the scan comes back through
		// onActivityResult below.
		environment.startActivity(this, new Intent("com.google.zxing.client.android.SCAN"), null);
	}

	@Override
	protected String format(Object value) {
		return value.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled scan, or a result without data, leaves the binding as it was.
		if (resultCode == Activity.RESULT_OK && data != null) {
			bind(data.getStringExtra("SCAN_RESULT"));
		}
	}
}
