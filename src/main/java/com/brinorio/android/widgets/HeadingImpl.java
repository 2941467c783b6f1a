/*
 * Inflates a text view and sets its text to the item's label on every refresh.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.HeadingItem;

/**
 * Shows its label as a heading.
 */
public class HeadingImpl extends Widget<HeadingItem> {
	public HeadingImpl(WidgetEnvironment environment, HeadingItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_heading));
	}

	@Override
	public void refresh(Evaluable scope) {
		// The label is evaluated against the current scope each time; a missing label shows as
		// empty text.
		super.refresh(scope);
		((TextView) getView()).setText(LabeledWidget.getLabel(getItem(), scope, ""));
	}
}
