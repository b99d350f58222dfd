// Stand-in for the framework's month calendar screen: a title with the month, previous/next month
// buttons, a row of day names and six weeks of seven day cells (weeks start on Monday). The
// subclass draws each cell in onDisplayCalendarItem when contentChanged() is called and hears of
// taps on the days of the month in onCalendarItemClick.
package com.sap.mobile.meps.core.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sap.mobile.meps.core.ActivityBase;
import com.sap.mobile.meps.core.R;
import com.sap.mobile.meps.core.util.CustomDateFormatter;
import com.sap.mobile.meps.core.util.DateAndTime;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

public abstract class AbstractMonthlyCalendar<T> extends ActivityBase<T> implements View.OnClickListener {
	protected static String TAG = "AbstractMonthlyCalendar";

	private static final int[] ROW_IDS = { R.id.calendar_row1, R.id.calendar_row2, R.id.calendar_row3,
			R.id.calendar_row4, R.id.calendar_row5, R.id.calendar_row6 };
	private static final int[] ITEM_IDS = { R.id.calendar_item_1, R.id.calendar_item_2, R.id.calendar_item_3,
			R.id.calendar_item_4, R.id.calendar_item_5, R.id.calendar_item_6, R.id.calendar_item_7 };
	private static final int[] DAY_LABEL_IDS = { R.id.calendar_day_label1_item, R.id.calendar_day_label2_item,
			R.id.calendar_day_label3_item, R.id.calendar_day_label4_item, R.id.calendar_day_label5_item,
			R.id.calendar_day_label6_item, R.id.calendar_day_label7_item };

	private Date mainDate = DateAndTime.newDate();
	private boolean navigable = true;
	private final View[] cells = new View[ROW_IDS.length * ITEM_IDS.length];
	private final Date[] cellDates = new Date[cells.length];
	/** Whether the cells show the subclass's content (set by contentChanged, cleared by a month change). */
	private boolean contentShown;

	/** Draws one cell (a calendar_item) for its day; called for every cell by contentChanged(). */
	protected abstract void onDisplayCalendarItem(Date date, View view);

	/** A day of the shown month was tapped. */
	protected void onCalendarItemClick(Date date, View view) {
	}

	/** Called after the month was changed with the previous/next button. */
	public void onPostNavigation() {
	}

	@Override
	protected void onCreateOnAppConsistent(Bundle savedInstanceState) {
		super.onCreateOnAppConsistent(savedInstanceState);
		setContentView(R.layout.calendar_screen);
		findViewById(R.id.previous_month_button).setOnClickListener(this);
		findViewById(R.id.next_month_button).setOnClickListener(this);
		for (int row = 0; row < ROW_IDS.length; row++) {
			View rowView = findViewById(ROW_IDS[row]);
			for (int column = 0; column < ITEM_IDS.length; column++) {
				View cell = rowView.findViewById(ITEM_IDS[column]);
				cell.setOnClickListener(this);
				cells[row * ITEM_IDS.length + column] = cell;
			}
		}
	}

	/** Shows the day names, the navigation buttons and the month, its cells without content. */
	protected void setup() {
		Calendar day = DateAndTime.getDefaultCalendarInstance();
		String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
		for (int i = 0; i < DAY_LABEL_IDS.length; i++) {
			((TextView) findViewById(DAY_LABEL_IDS[i])).setText(names[(day.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
		}
		int visibility = navigable ? View.VISIBLE : View.INVISIBLE;
		findViewById(R.id.previous_month_button).setVisibility(visibility);
		findViewById(R.id.next_month_button).setVisibility(visibility);
		showMonth();
	}

	/** Redraws every cell through onDisplayCalendarItem. */
	protected void contentChanged() {
		for (int i = 0; i < cells.length; i++) {
			resetCell(i);
			onDisplayCalendarItem(cellDates[i], cells[i]);
		}
		contentShown = true;
	}

	/** The month buttons and the days of the month. */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.previous_month_button || id == R.id.next_month_button) {
			if (navigable) {
				Calendar month = DateAndTime.getDefaultCalendarInstance();
				month.setTime(mainDate);
				month.add(Calendar.MONTH, id == R.id.next_month_button ? 1 : -1);
				mainDate = month.getTime();
				showMonth();
				onPostNavigation();
			}
			return;
		}
		for (int i = 0; i < cells.length; i++) {
			if (cells[i] == view && contentShown && isDateInMonth(cellDates[i])) {
				onCalendarItemClick(cellDates[i], view);
			}
		}
	}

	/** The day whose month is shown. */
	public void setMainDate(long time) {
		mainDate = new Date(time);
	}

	public Date getMainDate() {
		return mainDate;
	}

	/** Whether the previous/next month buttons are shown. */
	public void setNavigable(boolean navigable) {
		this.navigable = navigable;
	}

	public Date getFirstMiliSecondOfMonth() {
		Calendar first = DateAndTime.getDefaultCalendarInstance();
		first.setTime(mainDate);
		first.set(Calendar.DAY_OF_MONTH, 1);
		DateAndTime.setToStartOfDay(first);
		return first.getTime();
	}

	public Date getLastMiliSecondOfMonth() {
		Calendar last = DateAndTime.getDefaultCalendarInstance();
		last.setTime(mainDate);
		last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		DateAndTime.setToEndOfDay(last);
		return last.getTime();
	}

	public boolean isDateInMonth(Date date) {
		return DateAndTime.isBetween(getFirstMiliSecondOfMonth(), date, getLastMiliSecondOfMonth());
	}

	/** Title and cell days of the month of the main date; the week of its first day comes first. */
	private void showMonth() {
		((TextView) findViewById(R.id.calendar_title)).setText(
				CustomDateFormatter.getDefaultMonthAndYearDateFormatter().format(mainDate));
		Calendar day = DateAndTime.getDefaultCalendarInstance();
		day.setTime(getFirstMiliSecondOfMonth());
		while (day.get(Calendar.DAY_OF_WEEK) != day.getFirstDayOfWeek()) {
			day.add(Calendar.DATE, -1);
		}
		for (int i = 0; i < cells.length; i++) {
			cellDates[i] = day.getTime();
			day.add(Calendar.DATE, 1);
			resetCell(i);
		}
		contentShown = false;
	}

	/** A cell with just its day number; days outside the month in grey. */
	private void resetCell(int i) {
		View cell = cells[i];
		Calendar day = DateAndTime.getDefaultCalendarInstance();
		day.setTime(cellDates[i]);
		TextView label = (TextView) cell.findViewById(R.id.calendar_item_label);
		label.setText(Integer.toString(day.get(Calendar.DAY_OF_MONTH)));
		label.setTextColor(isDateInMonth(cellDates[i]) ? Color.BLACK : Color.GRAY);
		cell.setBackgroundColor(Color.WHITE);
		cell.findViewById(R.id.calendar_item_icon).setVisibility(View.INVISIBLE);
		cell.findViewById(R.id.calendar_item_today_dot).setVisibility(View.INVISIBLE);
	}
}
