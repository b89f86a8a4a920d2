package no.syromex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

import no.syromex.R;

/**
 * A date picker above a time picker, for DateTimeDialog. Starts at the current date and time.
 */
public class DateTimePicker extends LinearLayout {
	private DatePicker datePicker_;
	private TimePicker timePicker_;

	public DateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.date_time_picker, this, true);
		datePicker_ = (DatePicker) findViewById(R.id.date_time_picker_date);
		timePicker_ = (TimePicker) findViewById(R.id.date_time_picker_time);
		reset();
	}

	/**
	 * A new Calendar with the chosen date and time, seconds 0, so the caller may change it.
	 */
	public Calendar getCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(datePicker_.getYear(), datePicker_.getMonth(), datePicker_.getDayOfMonth(),
				timePicker_.getCurrentHour(), timePicker_.getCurrentMinute(), 0);
		return cal;
	}

	/**
	 * Back to the current date and time.
	 */
	public void reset() {
		Calendar now = Calendar.getInstance();
		updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	public void setIs24HourView(boolean is24HourView) {
		timePicker_.setIs24HourView(is24HourView);
	}

	/**
	 * month is 0-based, as Calendar.MONTH.
	 */
	public void updateDate(int year, int month, int day) {
		datePicker_.updateDate(year, month, day);
	}

	public void updateTime(int hour, int minute) {
		timePicker_.setCurrentHour(hour);
		timePicker_.setCurrentMinute(minute);
	}
}
