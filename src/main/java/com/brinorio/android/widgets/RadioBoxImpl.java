/*
 * Shows a single choice as radio buttons below the label. show rebuilds the buttons only when the
 * labels change and checks the one at the value's index. Any check change calls changed, and
 * getValue maps the checked button's position back into values.
 */
package com.brinorio.android.widgets;

import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.rhino.ui.SingleChoiceRadioItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One radio button per option.
 */
public class RadioBoxImpl extends ChoiceWidget<SingleChoiceRadioItem> {
	private RadioGroup group;
	private List<String> shown = new ArrayList<String>();

	public RadioBoxImpl(WidgetEnvironment environment, SingleChoiceRadioItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		ValidationLinearLayout frame = inflateFormComponent(parent, R.layout.form_radio);
		group = (RadioGroup) frame.findViewById(R.id.form_radio_group);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				changed();
			}
		});
		addValidatable(frame);
		setView(frame);
	}

	@Override
	protected void show(List<String> labels, Object value, boolean enabled) {
		if (!labels.equals(shown)) {
			shown = labels;
			group.removeAllViews();
			// Buttons are added in label order, so a child's index equals the option's index.
			for (String label : labels) {
				RadioButton button = new RadioButton(getContext());
				button.setText(label);
				group.addView(button);
			}
		}
		int index = indexOf(value);
		if (index < 0) {
			group.clearCheck();
		} else {
			// RadioGroup gives each added button an id and check works by id, so the child's id is
			// passed.
			group.check(group.getChildAt(index).getId());
		}
		for (int i = 0; i < group.getChildCount(); i++) {
			group.getChildAt(i).setEnabled(enabled);
		}
	}

	@Override
	protected Object getValue() {
		// With nothing checked the id is -1, findViewById finds no view, and indexOfChild returns
		// -1, which gives null.
		int index = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
		return index < 0 ? null : values.get(index);
	}
}
