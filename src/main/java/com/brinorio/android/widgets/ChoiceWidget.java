package com.brinorio.android.widgets;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.ScriptError;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.Item;
import com.brinorio.rhino.ui.ViewItem;
import com.brinorio.schema.ChoiceType;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * An input widget whose value is picked from options: those of the bound variable's choice type,
 * or else the item's option children (value attribute, label text). A pick is written at once.
 */
public abstract class ChoiceWidget<I extends ViewItem> extends InputWidget<I> {
	/** The option values, in the order shown. */
	protected List<Object> values = new ArrayList<Object>();
	private boolean showing;

	public ChoiceWidget(WidgetEnvironment environment, I item) {
		super(environment, item);
	}

	/** Shows the labels with the given value picked, without reporting a change. */
	protected abstract void show(List<String> labels, Object value, boolean enabled);

	/** The value picked on screen, or null. */
	protected abstract Object getValue();

	/** Value to label. */
	protected Map<?, String> getOptions(Evaluable scope) {
		Variable variable = Evaluator.getVariable(scope.getType(), getBinding());
		if (variable != null && variable.getType() instanceof ChoiceType) {
			return ((ChoiceType) variable.getType()).getOptions();
		}
		Map<String, String> options = new LinkedHashMap<String, String>();
		for (Element option : getItem().getChildElements()) {
			options.put(option.getAttribute("value"), option.getTextContent());
		}
		return options;
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		Map<?, String> options = getOptions(scope);
		values = new ArrayList<Object>(options.keySet());
		showing = true;
		show(new ArrayList<String>(options.values()), scope.evaluate(getBinding()), canEdit());
		showing = false;
	}

	/** Called by the views' listeners. */
	protected void changed() {
		if (!showing) {
			try {
				updateAndValidate();
			} catch (ScriptError e) {
				environment.toastValidation(e.getMessage());
			}
		}
	}

	protected int indexOf(Object value) {
		for (int i = 0; i < values.size(); i++) {
			if (same(values.get(i), value)) {
				return i;
			}
		}
		return -1;
	}

	/** Objects are the same when their ids are. */
	private static boolean same(Object a, Object b) {
		if (a instanceof Item && b instanceof Item) {
			return ((Item) a).getId().equals(((Item) b).getId());
		}
		return a == null ? b == null : a.equals(b);
	}

	/** Writes the picked value, unless the binding already holds it. */
	@Override
	public boolean update(Evaluable scope) throws ScriptError {
		Object value = getValue();
		if (!same(value, scope.evaluate(getBinding()))) {
			scope.evaluate(getBinding(), value);
		}
		return true;
	}

	@Override
	public boolean hasValue(Evaluable scope) {
		Object value = scope.evaluate(getBinding());
		return value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty());
	}
}
