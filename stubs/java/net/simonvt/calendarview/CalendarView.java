/*
 * Stand-in for the simonvt CalendarView library (net.simonvt.calendarview.CalendarView): a month
 * grid a person picks a day on. A header shows "yyyy年MM月" (tag "calendar_title") between the
 * buttons "<" (tag "calendar_prev") and ">" (tag "calendar_next"); below are the weekday names and
 * the days of the month, each a TextView with the day number as text (tag "calendar_day_<day>").
 * Tapping a day selects it and calls OnDateChangeListener.onSelectedDayChange(view, year, month,
 * dayOfMonth), month counted from 0 as in android.widget.CalendarView.
 */
package net.simonvt.calendarview;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This stub pages one month at a time with its "<" and ">" buttons and writes fixed Chinese
 * weekday letters, unlike the library's view, which scrolls through weeks in a list, takes weekday
 * names from the locale, and also offers minimum and maximum dates.
 */
public class CalendarView extends LinearLayout {
	public interface OnDateChangeListener {
		void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth);
	}

	private static final String WEEKDAY_NAMES = "日一二三四五六";
	private static final int SELECTED_COLOR = 0xFF3A8EE6;

	/** The selected date, at the time of day it was set with. */
	private final Calendar selected = Calendar.getInstance();
	/** First day of the month shown. */
	private final Calendar shownMonth = Calendar.getInstance();
	private final TextView tvTitle;
	private final TextView[] dayCells = new TextView[6 * 7];
	/** Day of the month each cell shows, 0 for a blank cell. */
	private final int[] cellDays = new int[6 * 7];
	private OnDateChangeListener listener;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int cellHeight = (int) (40 * context.getResources().getDisplayMetrics().density);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		Button btnPrev = new Button(context);
		btnPrev.setText("<");
		btnPrev.setTag("calendar_prev");
		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shownMonth.add(Calendar.MONTH, -1);
				showMonth();
			}
		});
		tvTitle = new TextView(context);
		tvTitle.setTag("calendar_title");
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setTextSize(18);
		Button btnNext = new Button(context);
		btnNext.setText(">");
		btnNext.setTag("calendar_next");
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shownMonth.add(Calendar.MONTH, 1);
				showMonth();
			}
		});
		header.addView(btnPrev, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		header.addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(btnNext, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		int firstDayOfWeek = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
		LinearLayout weekdays = new LinearLayout(context);
		weekdays.setOrientation(HORIZONTAL);
		for (int i = 0; i < 7; i++) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setText(String.valueOf(WEEKDAY_NAMES.charAt((firstDayOfWeek - 1 + i) % 7)));
			weekdays.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(weekdays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		View.OnClickListener dayClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < dayCells.length; i++) {
					if (dayCells[i] == v && cellDays[i] > 0)
						onDayTapped(cellDays[i]);
				}
			}
		};
		for (int row = 0; row < 6; row++) {
			LinearLayout week = new LinearLayout(context);
			week.setOrientation(HORIZONTAL);
			for (int col = 0; col < 7; col++) {
				TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				cell.setOnClickListener(dayClick);
				dayCells[row * 7 + col] = cell;
				week.addView(cell, new LayoutParams(0, cellHeight, 1));
			}
			addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		setDate(selected.getTimeInMillis());
	}

	public void setOnDateChangeListener(OnDateChangeListener listener) {
		this.listener = listener;
	}

	/** Selects the day of date (milliseconds since 1970) and shows its month. */
	public void setDate(long date) {
		selected.setTimeInMillis(date);
		shownMonth.setTimeInMillis(date);
		shownMonth.set(Calendar.DAY_OF_MONTH, 1);
		showMonth();
	}

	/** The selected date in milliseconds since 1970. */
	public long getDate() {
		return selected.getTimeInMillis();
	}

	private void onDayTapped(int day) {
		selected.clear();
		selected.set(shownMonth.get(Calendar.YEAR), shownMonth.get(Calendar.MONTH), day);
		showMonth();
		if (listener != null)
			listener.onSelectedDayChange(this, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
					selected.get(Calendar.DAY_OF_MONTH));
	}

	private void showMonth() {
		SimpleDateFormat titleFormat = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
		titleFormat.setTimeZone(shownMonth.getTimeZone());
		tvTitle.setText(titleFormat.format(shownMonth.getTime()));
		int year = shownMonth.get(Calendar.YEAR);
		int month = shownMonth.get(Calendar.MONTH);
		boolean selectedInMonth = selected.get(Calendar.YEAR) == year && selected.get(Calendar.MONTH) == month;
		int daysInMonth = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		int offset = (shownMonth.get(Calendar.DAY_OF_WEEK) - shownMonth.getFirstDayOfWeek() + 7) % 7;
		for (int i = 0; i < dayCells.length; i++) {
			TextView cell = dayCells[i];
			int day = i - offset + 1;
			if (day < 1 || day > daysInMonth) {
				cell.setText("");
				cell.setTag(null);
				cellDays[i] = 0;
				cell.setClickable(false);
				cell.setBackgroundColor(Color.TRANSPARENT);
				continue;
			}
			cell.setText(String.valueOf(day));
			cell.setTag("calendar_day_" + day);
			cellDays[i] = day;
			cell.setClickable(true);
			if (selectedInMonth && selected.get(Calendar.DAY_OF_MONTH) == day) {
				cell.setBackgroundColor(SELECTED_COLOR);
				cell.setTextColor(Color.WHITE);
			} else {
				cell.setBackgroundColor(Color.TRANSPARENT);
				cell.setTextColor(Color.BLACK);
			}
		}
	}
}
