/*
 * Base for inputs whose value is picked rather than typed. constructView inflates a label and a
 * button, and pressing the button calls the subclass's pick. pick passes its result to bind, which
 * writes the binding, validates and refreshes. refresh shows the value through the subclass's
 * format.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.rhino.ui.ViewItem;

/**
 * An input widget showing its label, and its value on a button that picks a new value.
 */
public abstract class ValueWidget<I extends ViewItem> extends InputWidget<I> {
	private TextView labelView;
	private Button button;

	public ValueWidget(WidgetEnvironment environment, I item) {
		super(environment, item);
	}

	protected abstract int getHint();

	protected abstract void pick();

	protected abstract String format(Object value);

	@Override
	public void constructView(ViewGroup parent) {
		// LabeledWidget.constructView is not called, so the label used is the one inside
		// form_value.
		ValidationLinearLayout view = inflateFormComponent(parent, R.layout.form_value);
		labelView = (TextView) view.findViewById(R.id.form_value_label);
		button = (Button) view.findViewById(R.id.form_value_button);
		button.setHint(getHint());
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pick();
			}
		});
		addValidatable(view);
		setView(view);
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		labelView.setText(getItem().getLabel(scope));
		Object value = scope.evaluate(getBinding());
		// A null value clears the text so the button shows the hint from getHint; format only ever
		// gets non-null values.
		button.setText(value == null ? null : format(value));
		button.setEnabled(canEdit());
	}

	@Override
	public boolean hasValue(Evaluable scope) {
		return scope.evaluate(getBinding()) != null;
	}

	/**
	 * Writes a picked value into the binding and shows it.
	 */
	protected void bind(Object value) {
		try {
			getScope().evaluate(getBinding(), value);
			// update is not overridden here, so nothing is written a second time; this validates
			// while errors are shown and calls nextTick.
			updateAndValidate();
		} catch (ScriptError e) {
			devLog.error("Failed to set " + getBinding(), e);
		}
		refresh(getScope());
	}
}
