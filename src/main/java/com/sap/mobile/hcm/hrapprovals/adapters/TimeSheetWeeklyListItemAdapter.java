package com.sap.mobile.hcm.hrapprovals.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.sap.maf.uicontrols.view.MAFTextView;
import com.sap.mobile.hcm.hrapprovals.R;
import com.sap.mobile.hcm.hrapprovals.entities.TimeSheetCalendar;
import com.sap.mobile.meps.core.adapters.IListItem;
import com.sap.mobile.meps.core.adapters.ListItemAdapter;

import java.util.List;

/**
 * <code>ListItemAdapter</code> specific for the weekly time sheet items
 */
public class TimeSheetWeeklyListItemAdapter extends ListItemAdapter {

	/**
	 * Grey numerical value
	 */
	private static int c999999 = Color.parseColor("#999999");
	/**
	 * Light grey numerical value
	 */
	private static int cf7f7f7 = Color.parseColor("#f7f7f7");
	/**
	 * Green status color
	 */
	private static int c008a3b = Color.parseColor("#008a3b");
	/**
	 * White color value
	 */
	private static int cffffff = Color.parseColor("#ffffff");
	/**
	 * Mid-tone grey value
	 */
	private static int c666666 = Color.parseColor("#666666");
	/**
	 * Blue status color
	 */
	private static int c00a1e4 = Color.parseColor("#00a1e4");
	/**
	 * Dark grey color value
	 */
	private static int c333333 = Color.parseColor("#333333");

	/**
	 * {@link Context} within which this adapter will operate
	 */
	Context context;

	/**
	 * Constructor; takes the specified {@link Context} and list items
	 * 
	 * @param context
	 *            - {@link Context} as the application or activity context
	 * @param listItems
	 *            - initial items of this adapter
	 */
	public TimeSheetWeeklyListItemAdapter(Context context, List<IListItem> listItems) {
		super(context, listItems, R.layout.time_sheet_weekly_list_item);
		this.context = context;
	}

	/**
	 * Constructor; takes the specified {@link Context}
	 * 
	 * @param context
	 *            - {@link Context} as the application or activity context
	 */
	public TimeSheetWeeklyListItemAdapter(Context context) {
		super(context, R.layout.time_sheet_weekly_list_item);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every item in this adapter must implement ITimeSheetCalendarListItem.
		ITimeSheetCalendarListItem item = (ITimeSheetCalendarListItem) getItem(position);

		// The parent inflates or reuses time_sheet_weekly_list_item, and the cast requires its
		// root to be a ViewGroup.
		ViewGroup result = (ViewGroup) super.getView(position, convertView, parent);
		// The holder stored in the tag avoids repeating findViewById on reused rows. A null tag
		// means a newly inflated row.
		ViewHolder vh = (ViewHolder) result.getTag();

		if (vh == null) {
			vh = new ViewHolder();
			vh.dayNumLabel = (MAFTextView) result.findViewById(R.id.time_sheet_weekly_day_number);
			vh.dayNameLabel = (MAFTextView) result.findViewById(R.id.top_label);
			vh.statusMsgLabel = (MAFTextView) result.findViewById(R.id.middle_label);
			result.setTag(vh);
		}

		String dayNumber = item.getDayNumber();
		MAFTextView dayNumLabel = vh.dayNumLabel;
		MAFTextView dayNameLabel = vh.dayNameLabel;
		// A null day number is shown as an empty string.
		dayNumLabel.setText(dayNumber == null ? "" : dayNumber);

		// The drawable is fetched on every bind, mutated so that its color is its own, then colored
		// and set as the day number background.
		GradientDrawable weekDayBorder = (GradientDrawable) this.context.getResources().getDrawable(
				R.drawable.week_day_border).mutate();
		/*
		 * Alter the display for non working days
		 */
		if (item.isNonWorkingDay()) {
			// Non-working days get grey text, a light grey row and a grey border.
			dayNumLabel.setTextColor(c999999);
			dayNameLabel.setTextColor(c999999);
			result.setBackgroundColor(cf7f7f7);
			weekDayBorder.setColor(cf7f7f7);
			// The stroke width is in pixels.
			weekDayBorder.setStroke(3, c999999);
			// The padding values are in pixels. Left and right padding are kept.
			dayNameLabel.setPadding(dayNameLabel.getPaddingLeft(), 16, dayNameLabel.getPaddingRight(), 16);

		} else {
			// Rows are reused, so working days set the text and border colors, the row background
			// and the padding again.
			dayNumLabel.setTextColor(c333333);
			dayNameLabel.setTextColor(c333333);
			result.setBackgroundDrawable(null);
			dayNameLabel.setPadding(dayNameLabel.getPaddingLeft(), 0, dayNameLabel.getPaddingRight(), 0);
			weekDayBorder.setColor(cffffff);
			weekDayBorder.setStroke(3, c666666);

		}
		/*
		 * Set the colors depending on the status attached to the working day
		 */
		MAFTextView statusMsgLabel = vh.statusMsgLabel;
		// Status 0 and 2 share blue, 1 uses #cb4d2c and 3 uses green. Any other value sets no
		// color, and the label keeps whatever color it already had.
		switch (item.getDailyStatus()) {
		case TimeSheetCalendar.NOT_RECORDED:
		case TimeSheetCalendar.LESS_TIME_RECORDED:
			statusMsgLabel.setTextColor(c00a1e4);
			break;
		case TimeSheetCalendar.MORE_TIME_RECORDED:
			statusMsgLabel.setTextColor(Color.parseColor("#cb4d2c"));
			break;
		case TimeSheetCalendar.EXACT_TIME_RECORDED:
			statusMsgLabel.setTextColor(c008a3b);
			break;
		}
		dayNumLabel.setBackgroundDrawable(weekDayBorder);
		return result;
	}

	/**
	 * Internal class to store the references to the list item views; created for performance reasons
	 */
	private static class ViewHolder {
		/**
		 * Holds the reference to the {@link MAFTextView} as the day number
		 */
		public MAFTextView dayNumLabel;
		/**
		 * Holds the reference to the {@link MAFTextView} as the day name
		 */
		public MAFTextView dayNameLabel;
		/**
		 * Holds the reference to the {@link MAFTextView} as the day status
		 */
		public MAFTextView statusMsgLabel;
	}

}
