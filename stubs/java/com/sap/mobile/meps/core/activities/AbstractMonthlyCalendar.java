// SKELETON (to be completed with the month calendar screen): stand-in for the framework's month
// calendar screen.
package com.sap.mobile.meps.core.activities;

import android.view.View;

import com.sap.mobile.meps.core.ActivityBase;

import java.util.Date;

public abstract class AbstractMonthlyCalendar<T> extends ActivityBase<T> implements View.OnClickListener {
	protected static String TAG = "AbstractMonthlyCalendar";
	private Date mainDate = new Date();

	protected abstract void onDisplayCalendarItem(Date date, View view);

	protected void onCalendarItemClick(Date date, View view) {
	}

	@Override
	public void onClick(View view) {
	}

	public void onPostNavigation() {
	}

	protected void setup() {
	}

	protected void contentChanged() {
	}

	public void setMainDate(long time) {
		mainDate = new Date(time);
	}

	public Date getMainDate() {
		return mainDate;
	}

	public void setNavigable(boolean navigable) {
	}

	public Date getFirstMiliSecondOfMonth() {
		return mainDate;
	}

	public Date getLastMiliSecondOfMonth() {
		return mainDate;
	}

	public boolean isDateInMonth(Date date) {
		return false;
	}
}
