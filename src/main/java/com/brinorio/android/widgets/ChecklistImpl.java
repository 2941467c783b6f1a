/*
 * Keeps one check box per option inside a frame that shows validation state. Refresh sets each box
 * from the bound collection. A user tick goes through changed, which calls getValue to rebuild the
 * set of ticked option values and write it.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.rhino.ui.ChecklistItem;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * One check box per option; binds the set of checked values (a multiple-choice value), or null
 * when none is checked.
 */
public class ChecklistImpl extends ChoiceWidget<ChecklistItem> {
	private ValidationLinearLayout frame;

	public ChecklistImpl(WidgetEnvironment environment, ChecklistItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		frame = inflateFormComponent(parent, R.layout.form_checklist);
		addValidatable(frame);
		setView(frame);
	}

	@Override
	protected void show(List<String> labels, Object value, boolean enabled) {
		// Boxes are rebuilt only when the number of options changes; otherwise the existing boxes
		// and their listeners are relabelled in place.
		if (frame.getChildCount() != labels.size()) {
			frame.removeAllViews();
			for (int i = 0; i < labels.size(); i++) {
				CheckBox box = new CheckBox(getContext());
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						changed();
					}
				});
				frame.addView(box);
			}
		}
		// setChecked here fires the listeners, but ChoiceWidget calls show with its showing flag
		// set, so changed ignores those calls.
		for (int i = 0; i < labels.size(); i++) {
			CheckBox box = (CheckBox) frame.getChildAt(i);
			box.setText(labels.get(i));
			box.setChecked(value != null && ((Collection<?>) value).contains(values.get(i)));
			box.setEnabled(enabled);
		}
	}

	@Override
	protected Object getValue() {
		// A TreeSet keeps the values in natural order, not display order, so the option values
		// must be comparable with one another.
		Set<Object> checked = new TreeSet<Object>();
		for (int i = 0; i < values.size(); i++) {
			if (((CheckBox) frame.getChildAt(i)).isChecked()) {
				checked.add(values.get(i));
			}
		}
		// When no box is ticked the binding gets null rather than an empty set.
		return checked.isEmpty() ? null : checked;
	}
}
