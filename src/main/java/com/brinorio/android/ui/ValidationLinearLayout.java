package com.brinorio.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that turns red while its widget fails validation.
 */
public class ValidationLinearLayout extends LinearLayout {
	public ValidationLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInvalid(boolean invalid) {
		setBackgroundColor(invalid ? 0x40FF0000 : 0);
	}
}
