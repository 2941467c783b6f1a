/*
 * Lays the group out as a horizontal row and gives each child container its own vertical column.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ColumnGroup;

/**
 * A group whose widgets stand side by side, each in a column of equal width.
 */
public class ColumnGroupImpl extends WidgetGroup<ColumnGroup> {
	public ColumnGroupImpl(WidgetEnvironment environment, ColumnGroup item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_columns));
	}

	@Override
	protected ViewGroup getChildContainer() {
		// Before constructView has run there is no row to add a column to.
		if (getView() == null) {
			return null;
		}
		// A width of 0 with weight 1 splits the row evenly. For example, three columns each get a
		// third of the width.
		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		((ViewGroup) getView()).addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return column;
	}
}
