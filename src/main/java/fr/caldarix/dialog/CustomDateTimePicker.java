/*
 * Shows a date picker and a time picker in one alert dialog and reports the choice to a listener.
 * The constructor builds the whole dialog, so set24HourFormat and setDate can be called before
 * showDialog. OK calls sendSelection, which reads both pickers into a Calendar and passes it to
 * onSet with its parts and names. Cancel, back and a tap outside go to onCancel instead.
 */
package fr.caldarix.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import fr.caldarix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog to pick a day and an hour. The pickers exist as soon as the object is built, so callers
 * can adjust timePicker before showDialog.
 */
public class CustomDateTimePicker {

	/**
	 * monthNumber is zero-based, as Calendar.MONTH; sec is always 0.
	 */
	public interface ICustomDateTimeListener {
		void onSet(Dialog dialog, Calendar calendarSelected, Date dateSelected, int year,
				String monthFullName, String monthShortName, int monthNumber, int date,
				String weekDayFullName, String weekDayShortName, int hour24, int hour12,
				int min, int sec, String AM_PM);

		void onCancel();
	}

	public DatePicker datePicker;
	public TimePicker timePicker;

	private AlertDialog dialog;
	private ICustomDateTimeListener listener;

	public CustomDateTimePicker(Activity activity, ICustomDateTimeListener customDateTimeListener) {
		this.listener = customDateTimeListener;

		// Inflated with no parent, because the dialog gives the view its container through
		// setView.
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_date_time_picker, null);
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		timePicker = (TimePicker) view.findViewById(R.id.timePicker);

		dialog = new AlertDialog.Builder(activity)
				.setView(view)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						sendSelection();
					}
				})
				.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.cancel();
					}
				})
				.create();
		// Back key, tap outside and the cancel button all end here.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				listener.onCancel();
			}
		});
	}

	public void set24HourFormat(boolean is24HourFormat) {
		timePicker.setIs24HourView(is24HourFormat);
	}

	public void setDate(Calendar calendar) {
		// Calendar.MONTH and DatePicker both count months from 0, so no conversion is needed.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	public void showDialog() {
		dialog.show();
	}

	private void sendSelection() {
		// A value still being typed in a spinner is committed when it loses focus.
		datePicker.clearFocus();
		timePicker.clearFocus();

		Calendar cal = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, so two choices of the same minute
		// give equal dates.
		cal.clear();
		cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
		Date date = cal.getTime();

		// Calendar.HOUR runs from 0 to 11, and 0 is reported as 12. So 00:30 gives 12 AM, 12:15
		// gives 12 PM and 15:00 gives 3.
		int hour12 = cal.get(Calendar.HOUR);
		if (hour12 == 0) {
			hour12 = 12;
		}

		// The month and weekday names follow the default locale, because the formats are built
		// without one.
		listener.onSet(dialog, cal, date, cal.get(Calendar.YEAR),
				new SimpleDateFormat("MMMM").format(date), new SimpleDateFormat("MMM").format(date),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				new SimpleDateFormat("EEEE").format(date), new SimpleDateFormat("EEE").format(date),
				cal.get(Calendar.HOUR_OF_DAY), hour12, cal.get(Calendar.MINUTE), 0,
				cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
	}
}
