/*
 * Shows a read-only value below the item's label: refresh updates the label first, then writes the
 * item's value for the scope into the inflated TextView, with null shown as empty text.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.InfoItem;

/**
 * Shows a label and a text filled in from the view's values.
 */
public class InfoImpl extends LabeledWidget<InfoItem> {
	public InfoImpl(WidgetEnvironment environment, InfoItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		// The label goes into the parent first, so it stands above the text.
		super.constructView(parent);
		setView(inflateFormComponent(parent, R.layout.form_info));
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		String value = getItem().getValue(scope);
		((TextView) getView()).setText(value == null ? "" : value);
	}
}
