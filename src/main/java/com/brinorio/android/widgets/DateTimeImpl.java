/*
 * Chains a date dialog into a time dialog on one shared calendar in the device's zone. The value
 * is bound only after both picks, and it is formatted in the local zone.
 */
package com.brinorio.android.widgets;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brinorio.TimeFormat;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.DateTimeItem;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a day and then a time of day, in the device's zone.
 */
public class DateTimeImpl extends ValueWidget<DateTimeItem> {
	public DateTimeImpl(WidgetEnvironment environment, DateTimeItem item) {
		super(environment, item);
	}

	@Override
	protected int getHint() {
		return R.string.pick_date_time;
	}

	@Override
	protected void pick() {
		Date value = (Date) getScope().evaluate(getBinding());
		// The calendar is final because both listeners capture it and change it between the two
		// dialogs.
		final Calendar calendar = value == null ? Calendar.getInstance() : TimeFormat.getLocalCalendar(value);
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// Setting only year, month and day keeps the old hour and minute, so the time
				// dialog opens at the previous time.
				calendar.set(year, month, day);
				new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker picker, int hour, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						// Seconds and milliseconds are cleared, so the bound value is a whole
						// minute. For example, 14:05 picked over a value of 09:30:17.250 gives
						// 14:05:00.000.
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						// Nothing is bound if the time dialog is cancelled, even when a day has
						// already been picked.
						bind(calendar.getTime());
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	protected String format(Object value) {
		return TimeFormat.getFullDateTime(TimeFormat.getLocalCalendar((Date) value));
	}
}
