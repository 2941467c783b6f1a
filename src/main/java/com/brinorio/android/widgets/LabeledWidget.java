package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.ViewItem;

/**
 * A widget with its item's label above it. constructView adds the label to the parent; the
 * subclass then builds its own view, which the group adds after the label.
 */
public class LabeledWidget<I extends ViewItem> extends Widget<I> {
	private TextView labelView;

	public LabeledWidget(WidgetEnvironment environment, I item) {
		super(environment, item);
	}

	public static String getLabel(ViewItem item, Evaluable scope, String defaultLabel) {
		String label = item.getLabel(scope);
		return label == null ? defaultLabel : label;
	}

	@Override
	public void constructView(ViewGroup parent) {
		labelView = inflateFormComponent(parent, R.layout.form_label);
		parent.addView(labelView);
	}

	/**
	 * An empty label, or a hidden widget, hides the label.
	 */
	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		if (labelView != null) {
			String label = getLabel(item, scope, "");
			labelView.setText(label);
			boolean visible = label.length() > 0 && getView().getVisibility() == View.VISIBLE;
			labelView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
}
