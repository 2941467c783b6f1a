package com.brinorio.android.widgets;

import com.brinorio.Evaluable;
import com.brinorio.ScriptError;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled widget that writes a value into its binding. Its validatable layouts turn red while
 * it fails validation.
 */
public class InputWidget<I extends ViewItem> extends LabeledWidget<I> {
	private List<ValidationLinearLayout> validatables = new ArrayList<ValidationLinearLayout>();

	public InputWidget(WidgetEnvironment environment, I item) {
		super(environment, item);
	}

	/**
	 * Writes the widget's value into scope. Subclasses with a value override it; this one has none
	 * to write.
	 */
	public boolean update(Evaluable scope) throws ScriptError {
		return true;
	}

	/**
	 * Writes the widget's value; a value the binding refuses is logged.
	 */
	@Override
	public void submitData(Evaluable scope) {
		try {
			update(scope);
		} catch (ScriptError e) {
			devLog.error("Failed to submit " + getBinding(), e);
		}
	}

	/**
	 * Whether the user may change the value: the item is editable and its binding writable.
	 */
	protected boolean canEdit() {
		return isEditable() && isWritable();
	}

	public void addValidatable(ValidationLinearLayout validatable) {
		validatables.add(validatable);
	}

	/**
	 * Called when the user changed the value: writes it, validates again while errors are shown,
	 * and refreshes the screen.
	 */
	public void updateAndValidate() throws ScriptError {
		update(getScope());
		if (environment.showValidationErrors()) {
			validate();
		}
		environment.nextTick();
	}

	@Override
	public void onValidation(List<ValidationFailure> errors) {
		for (ValidationLinearLayout validatable : validatables) {
			validatable.setInvalid(!errors.isEmpty());
		}
	}
}
