/*
 * Renders a query's objects as a table below the label. Each refresh empties the table and adds a
 * bold header row of column labels. It then adds one row per object from getObjects, evaluating
 * each column's value path on that object.
 */
package com.brinorio.android.widgets;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.data.Item;
import com.brinorio.rhino.ui.TableItem;
import com.brinorio.schema.Variable;

import org.w3c.dom.Element;

/**
 * The objects of a query as rows, one column per column element, under a row of column labels.
 */
public class TableImpl extends LabeledWidget<TableItem> {
	private TableLayout table;

	public TableImpl(WidgetEnvironment environment, TableItem item) {
		super(environment, item);
	}

	@Override
	public void constructView(ViewGroup parent) {
		super.constructView(parent);
		table = inflateFormComponent(parent, R.layout.form_table);
		setView(table);
	}

	@Override
	public void refresh(Evaluable scope) {
		super.refresh(scope);
		table.removeAllViews();
		TableRow header = new TableRow(getContext());
		for (Element column : getItem().getColumns()) {
			addCell(header, column.getAttribute("label")).setTypeface(null, Typeface.BOLD);
		}
		table.addView(header);
		for (Item object : ListStaticImpl.getObjects(this, getItem().getQuery(), scope)) {
			TableRow row = new TableRow(getContext());
			for (Element column : getItem().getColumns()) {
				String path = column.getAttribute("value");
				// Item.evaluate follows dotted paths, so a column can show an attribute of a
				// related item.
				Object value = object.evaluate(path);
				Variable variable = Evaluator.getVariable(object.getType(), path);
				// A path the schema knows is formatted by its variable's type; otherwise the raw
				// value's text is shown, which is "null" for a null value.
				addCell(row, variable == null ? String.valueOf(value) : variable.getType().format(value, null));
			}
			table.addView(row);
		}
	}

	private TextView addCell(TableRow row, String text) {
		TextView cell = new TextView(getContext());
		cell.setText(text);
		// A right padding of 16 pixels separates adjacent columns.
		cell.setPadding(0, 0, 16, 0);
		row.addView(cell);
		return cell;
	}
}
