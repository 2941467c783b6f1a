package com.brinorio.android.widgets;

import android.view.ViewGroup;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ItemGroup;

/**
 * A group whose widgets stand one below the other; the view's content is one.
 */
public class LinearForm extends WidgetGroup<ItemGroup> {
	public LinearForm(WidgetEnvironment environment, ItemGroup item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		setView(inflateFormComponent(parent, R.layout.form_group));
	}
}
