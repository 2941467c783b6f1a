/*
 * Builds a column of buttons below the label, one per entry element of the menu item. The buttons
 * are made once in constructView. Each click reads the entry's attributes at that moment to run a
 * function or follow a link.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.MenuItem;

import org.w3c.dom.Element;

/**
 * One button per entry: it runs the entry's on-press function or follows its link, validating
 * first when the entry says validate="true".
 */
public class MenuImpl extends LabeledWidget<MenuItem> {
	public MenuImpl(WidgetEnvironment environment, MenuItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		LinearLayout entries = inflateFormComponent(parent, R.layout.form_menu);
		for (final Element entry : getItem().getEntries()) {
			Button button = new Button(getContext());
			button.setText(entry.getAttribute("label"));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only the exact text "true" validates; a missing attribute reads as an empty
					// string under DOM, so it does not.
					boolean validate = "true".equals(entry.getAttribute("validate"));
					if (entry.hasAttribute("on-press")) {
						environment.performButtonAction(new FunctionCall(entry.getAttribute("on-press")), validate);
					} else {
						// An entry without on-press is treated as a link, and absent link, args or
						// on-complete attributes come through as empty strings.
						environment.performLink(new Link(entry.getAttribute("link"), entry.getAttribute("args"),
								entry.getAttribute("on-complete")), validate);
					}
				}
			});
			entries.addView(button);
		}
		setView(entries);
	}
}
