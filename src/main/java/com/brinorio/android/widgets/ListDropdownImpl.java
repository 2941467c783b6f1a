/*
 * Fills the dropdown with the objects getObjects returns, each keyed by the Item itself, so
 * choosing an entry binds that object.
 */
package com.brinorio.android.widgets;

import com.brinorio.Evaluable;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.Item;
import com.brinorio.rhino.ui.ListItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dropdown of the objects of a query (list-type 1); the chosen object is bound.
 */
public class ListDropdownImpl extends SelectBoxImpl<ListItem> {
	public ListDropdownImpl(WidgetEnvironment environment, ListItem item) {
		super(environment, item);
	}

	@Override
	protected Map<?, String> getOptions(Evaluable scope) {
		// Insertion order keeps the query's order, and Item keeps Object's identity equality, so
		// two objects with the same display text stay separate entries.
		Map<Item, String> options = new LinkedHashMap<Item, String>();
		for (Item object : ListStaticImpl.getObjects(this, getItem().getQuery(), scope)) {
			options.put(object, object.getDisplay());
		}
		return options;
	}
}
