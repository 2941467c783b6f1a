package com.brinorio.android.widgets;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.rhino.ui.TextInputItem;

/**
 * A text field bound to a value: each change is written to the binding, and an empty field
 * writes null.
 */
public class TextInputImpl extends InputWidget<TextInputItem> {
	private EditText field;
	private boolean refreshing;

	public TextInputImpl(WidgetEnvironment environment, TextInputItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		ValidationLinearLayout frame = inflateFormComponent(parent, R.layout.form_text_input);
		field = (EditText) frame.findViewById(R.id.form_text_input_field);
		// A distinct id lets the window keep each field's text across recreation.
		field.setId(getId());
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!refreshing) {
					try {
						updateAndValidate();
					} catch (Exception e) {
						environment.toastValidation(e.getMessage());
					}
				}
			}
		});
		addValidatable(frame);
		setView(frame);
	}

	/**
	 * The text is replaced only when the value differs, so typing keeps its cursor.
	 */
	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		Object value = scope.evaluate(getBinding());
		String text = value == null ? "" : value.toString();
		if (!text.equals(field.getText().toString())) {
			refreshing = true;
			field.setText(text);
			refreshing = false;
		}
		field.setEnabled(canEdit());
	}

	@Override
	public boolean update(Evaluable scope) throws ScriptError {
		String text = field.getText().toString();
		scope.evaluate(getBinding(), text.length() == 0 ? null : text);
		return true;
	}

	@Override
	public boolean hasValue(Evaluable scope) {
		Object value = scope.evaluate(getBinding());
		return value != null && value.toString().length() > 0;
	}
}
