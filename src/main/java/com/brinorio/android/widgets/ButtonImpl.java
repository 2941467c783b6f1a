/*
 * Inflates a button whose click goes through press to the environment, and sets the label again on
 * each refresh.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brinorio.Evaluable;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.Link;

/**
 * A button that follows its link or runs its on-press function, validating first when its item
 * asks for it.
 */
public class ButtonImpl extends Widget<ButtonItem> {
	public ButtonImpl(WidgetEnvironment environment, ButtonItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		Button button = inflateFormComponent(parent, R.layout.form_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				press();
			}
		});
		setView(button);
	}

	private void press() {
		ButtonItem item = getItem();
		Link link = item.getLink();
		// A link takes precedence over onPress. If the item has neither, a press does nothing.
		if (link != null) {
			environment.performLink(link, item.isValidate());
		} else if (item.getOnPress() != null) {
			environment.performButtonAction(new FunctionCall(item.getOnPress()), item.isValidate());
		}
	}

	@Override
	public void refresh(Evaluable scope) {
		// The label is evaluated against the current scope each time, so a computed label follows
		// the data. A missing label shows as an empty string.
		super.refresh(scope);
		((Button) getView()).setText(LabeledWidget.getLabel(getItem(), scope, ""));
	}
}
