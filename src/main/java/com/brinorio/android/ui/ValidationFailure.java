package com.brinorio.android.ui;

import com.brinorio.android.widgets.Widget;
import com.brinorio.data.ValidationError;

/**
 * A validation error of one widget. A missing value is told with the widget's own message.
 */
public class ValidationFailure {
	private final Widget widget;
	private final ValidationError error;

	public ValidationFailure(Widget widget, ValidationError error) {
		this.widget = widget;
		this.error = error;
	}

	public Widget getWidget() {
		return widget;
	}

	public String getError() {
		if (error.getType() == ValidationError.ValidationType.NOT_PRESENT) {
			return widget.getContext().getString(widget.getRequiredValidationMessage());
		}
		return error.getMessage();
	}
}
