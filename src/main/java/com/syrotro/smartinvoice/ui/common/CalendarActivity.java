/*
 * Shows a calendar popup that starts at the "time" extra. On a qualifying day change it returns
 * the chosen date and the caller's "sourcectrlid" through setResult, with the date formatted using
 * the caller's "format" pattern. init must run after injection, because it uses calendarView.
 */
package com.syrotro.smartinvoice.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrotro.smartinvoice.R;
import com.syrotro.xutils.ViewUtils;
import com.syrotro.xutils.util.DateUtils;
import com.syrotro.xutils.view.annotation.ViewInject;

import java.util.Calendar;
import java.util.Date;

import net.simonvt.calendarview.CalendarView;

public class CalendarActivity extends Activity {
	@ViewInject(R.id.calendar_view)
	private CalendarView calendarView;
	private int sourcectrlid;
	private String format;
	/**
	 * year and day are static, so they keep the values from an earlier popup when a later launch
	 * passes no "time" extra.
	 */
	public static int year;
	public static int day;
	public static String selectDate = "calendar_select";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popwindow_calender);
		getWindow().setWindowAnimations(R.style.CalendarTheme);
		ViewUtils.inject(this);
		init();

		calendarView.setOnDateChangeListener(new OnDateChangeListenerImpl());
	}

	private void init() {
		Intent i = getIntent();
		long time = i
				.getLongExtra("time", 580016675986866176L);
		// A "time" extra updates year and day only when it differs from the fixed sentinel
		// default, which marks that no time was passed.
		if(time != 580016675986866176L){
			Calendar cd = Calendar.getInstance();
			cd.setTime(new Date(time));
			year = cd.get(Calendar.YEAR);
			day = cd.get(Calendar.DAY_OF_MONTH);
		}
		sourcectrlid = i.getIntExtra("sourcectrlid", 1);
		format = i.getStringExtra("format");
		// When there is no "time" extra, the calendar is set to a second, different fixed default.
		calendarView.setDate(i
				.getLongExtra("time", 580015250057723904L));

	}

	class OnDateChangeListenerImpl implements CalendarView.OnDateChangeListener {
		@Override
		public void onSelectedDayChange(CalendarView view, int selectedYear, int month,
				int dayOfMonth) {
			// The result is returned only when the selected year equals the stored year or the day
			// of month differs from the stored day; in every other case the popup stays open.
			if (year == selectedYear || day != dayOfMonth) {
				Intent it = getIntent();
				// The date comes from view.getDate() and not from the year, month and day given to
				// the callback.
				Date date = new Date(view.getDate());
				long time = DateUtils.parseLong(date);
				String datestr = formatDate(time, format);
				it.putExtra(selectDate, datestr);
				it.putExtra("sourcectrlid", sourcectrlid);
				setResult(RESULT_OK, it);
				finish();
			}

		}
	}

	private String formatDate(long time, String format) {
		// A null or empty pattern falls back to year-month-day joined by hyphens.
		if (format == null || format.equals("")) {
			format = "yyyy-MM-dd";
		}
		return DateUtils.formatDate(time, format);
	}

}
