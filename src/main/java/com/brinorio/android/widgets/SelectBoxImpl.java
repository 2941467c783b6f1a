/*
 * Shows a choice as a spinner below the label; position 0 is an empty entry and position n is
 * option n-1. show rebuilds the entries only when the labels change, then selects the value's
 * position. Selecting calls changed, and getValue maps a position back into values.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.ui.ValidationLinearLayout;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A dropdown of options; its first, empty entry stands for no value.
 */
public class SelectBoxImpl<I extends ViewItem> extends ChoiceWidget<I> {
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private List<String> shown = new ArrayList<String>();

	public SelectBoxImpl(WidgetEnvironment environment, I item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		ValidationLinearLayout frame = inflateFormComponent(parent, R.layout.form_dropdown);
		spinner = (Spinner) frame.findViewById(R.id.form_dropdown_spinner);
		spinner.setId(getId());
		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new ArrayList<String>());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The empty entry shown for a value that is not an option leaves the binding alone.
				if (position > 0 || indexOf(getScope().evaluate(getBinding())) >= 0) {
					changed();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		addValidatable(frame);
		setView(frame);
	}

	@Override
	protected void show(List<String> labels, Object value, boolean enabled) {
		if (!labels.equals(shown)) {
			shown = labels;
			adapter.clear();
			adapter.add("");
			adapter.addAll(labels);
		}
		// For example, a value at index 2 selects position 3, and index -1 selects the empty
		// entry.
		spinner.setSelection(indexOf(value) + 1);
		spinner.setEnabled(enabled);
	}

	@Override
	protected Object getValue() {
		int position = spinner.getSelectedItemPosition();
		// Position 3 gives values.get(2); position 0, or -1 when nothing is selected, gives null.
		return position < 1 ? null : values.get(position - 1);
	}
}
