/*
 * Lists a query's objects as tappable text rows below the label. getObjects, which the dropdown
 * and table widgets also call, picks the objects. Each refresh discards all rows and builds one
 * per object, and each row's click handler passes that row's object to the item's on-press
 * function.
 */
package com.brinorio.android.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.Item;
import com.brinorio.data.Query;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ui.ListItem;
import com.brinorio.schema.ObjectType;

import java.util.Collections;

/**
 * The objects of a query as rows (list-type 2 or 3); pressing a row runs on-press with its object.
 */
public class ListStaticImpl extends LabeledWidget<ListItem> {
	private LinearLayout rows;

	public ListStaticImpl(WidgetEnvironment environment, ListItem item) {
		super(environment, item);
	}

	/**
	 * The objects of the query at the path, run afresh; without a path, all stored objects of the
	 * bound variable's type.
	 */
	static Iterable<Item> getObjects(Widget<?> widget, String query, Evaluable scope) {
		if (query == null) {
			// The binding's variable, looked up in the scope's type, must be of an object type;
			// its name selects the stored objects.
			ObjectType type = (ObjectType) Evaluator.getVariable(scope.getType(), widget.getBinding()).getType();
			return widget.environment.getApplicationInstance().getStore().getAll(type.getName());
		}
		Object value = scope.evaluate(query);
		// Any other result of the path, null included, yields no objects and so no rows.
		return value instanceof Query ? new Query((Query) value) : Collections.<Item>emptyList();
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		rows = inflateFormComponent(parent, R.layout.form_list);
		setView(rows);
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		rows.removeAllViews();
		for (final Item object : getObjects(this, getItem().getQuery(), scope)) {
			// Inflated against rows without attaching, so the row gets that container's layout
			// parameters and is added explicitly below.
			TextView row = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, rows, false);
			row.setText(object.getDisplay());
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// On-press is read when the row is pressed, and false runs it without
					// validating first.
					if (getItem().getOnPress() != null) {
						environment.performButtonAction(new FunctionCall(getItem().getOnPress(), object), false);
					}
				}
			});
			rows.addView(row);
		}
	}
}
