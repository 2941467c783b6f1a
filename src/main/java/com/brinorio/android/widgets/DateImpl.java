/*
 * Opens a date picker on the bound date, binds the picked day, and formats values with a GMT
 * calendar.
 */
package com.brinorio.android.widgets;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.brinorio.TimeFormat;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.DateItem;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a day; the value is midnight GMT of that day.
 */
public class DateImpl extends ValueWidget<DateItem> {
	public DateImpl(WidgetEnvironment environment, DateItem item) {
		super(environment, item);
	}

	@Override
	protected int getHint() {
		return R.string.pick_date;
	}

	@Override
	protected void pick() {
		Date value = (Date) getScope().evaluate(getBinding());
		// An empty binding opens the picker on today in the device's zone. A set value is read in
		// GMT, so the picker shows the day that was stored.
		Calendar calendar = value == null ? Calendar.getInstance() : TimeFormat.getGMTCalendar(value);
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// The picker's month is zero-based, as Calendar's is; for example, March arrives
				// as 2.
				bind(TimeFormat.getDate(year, month, day).getTime());
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	protected String format(Object value) {
		// Reading the value in GMT makes a stored midnight-GMT date show the same day in every
		// zone.
		return TimeFormat.getFullDate(TimeFormat.getGMTCalendar((Date) value));
	}
}
