package com.sap.mobile.hcm.hrapprovals.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sap.maf.uicontrols.view.MAFTextView;
import com.sap.mobile.hcm.hrapprovals.R;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.util.Converter;
import com.sap.mobile.meps.core.util.CustomDateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Backing Adapter for the {@link android.widget.ListView}s responsible for displaying details about a specific daily
 * time sheet entry
 */
public class TimeSheetDetailsAdapter implements ListAdapter {

	private List<TimeSheetEntryDetailItem> backingList;
	private Context context;
	private Date calendarDay;

	/**
	 * Add the supplied label, value and display order to this adapter
	 * 
	 * @param label
	 *            - <code>String</code> label for the item
	 * @param value
	 *            - <code>String</code> item contents
	 * @param displayOrder
	 *            - <code>int</code> proposed zero-based display position on the list
	 */
	public void add(String label, String value, int displayOrder) {
		TimeSheetEntryDetailItem item = new TimeSheetEntryDetailItem(label, value, displayOrder);
		add(item);
	}

	/**
	 * Add the supplied TimeSheetEntryDetailItem to this adapter
	 * 
	 * @param item
	 *            - {@link TimeSheetEntryDetailItem} to be added
	 */
	private void add(TimeSheetEntryDetailItem item) {
		this.backingList.add(item);
	}

	/**
	 * Comparator used for sorting instances of {@link TimeSheetEntryDetailItem}s
	 */
	private static Comparator<TimeSheetEntryDetailItem> comparator = new Comparator<TimeSheetEntryDetailItem>() {
		@Override
		public int compare(TimeSheetEntryDetailItem object1, TimeSheetEntryDetailItem object2) {
			// Ascending by displayOrder. For orders 2 and 0 the result is 2, so the item with
			// order 0 comes first.
			return (object1.getDisplayOrder() - object2.getDisplayOrder());
		}
	};

	/**
	 * Sort the backing data structure based on actual comparator implementation
	 */
	public void sort() {
		// add() only appends, so this must be called after the last add and before the list is
		// shown. Collections.sort is stable, so items with equal displayOrder keep the order they
		// were added in.
		Collections.sort(this.backingList, comparator);
	}

	/**
	 * Constructor taking the selected {@link Date} and corresponding UI {@link Context} as arguments
	 * 
	 * @param calendarDay
	 *            - the <code>Date</code> for which there was a user tap on the calendar
	 * @param context
	 *            - {@link Context} on which this adapter will operate
	 */
	public TimeSheetDetailsAdapter(Date calendarDay, Context context) {
		this.context = context;
		this.calendarDay = calendarDay;
		this.backingList = new ArrayList<TimeSheetEntryDetailItem>();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		// The header row at position 0 is counted on top of the details, so an empty list still
		// gives a count of 1.
		return 1 + this.backingList.size();
	}

	@Override
	public Object getItem(int position) {
		// Position 0 is the header and has no item. Detail rows are shifted by one, so position 3
		// maps to backingList index 2.
		return position == 0 ? null : this.backingList.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, which is why hasStableIds() returns false.
		return -1l;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		LayoutInflater li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header row: shows an icon and calendarDay formatted with the day-spelled date format.
		if (position == 0) {
			if (convertView == null)
				itemView = li.inflate(R.layout.time_sheet_detail_header_item, null, false);
			else
				itemView = convertView;

			ImageView iconView = (ImageView) itemView.findViewById(R.id.time_sheet_detail_top_icon);
			// The bitmap is decoded again each time the header row is bound.
			Bitmap leftIcon = BitmapFactory.decodeResource(AppContext.getAppContext().getResources(),
					R.drawable.time_sheet_32);
			iconView.setImageBitmap(leftIcon);

			MAFTextView topLabel = (MAFTextView) itemView.findViewById(R.id.time_sheet_detail_top_label);
			topLabel.setText(Converter.toStringAsDate(this.calendarDay, CustomDateFormatter
					.getDefaultDaySpelledDateFormatter()));
		} else {
			if (convertView == null)
				itemView = li.inflate(R.layout.time_sheet_entry_detail_listitem, null, false);
			else
				itemView = convertView;

			TextView labelTextView = (TextView) itemView.findViewById(R.id.time_sheet_detail_listitem_label);
			TextView valueTextView = (TextView) itemView.findViewById(R.id.time_sheet_detail_listitem_value);
			// position is at least 1 here, so getItem returns a detail item and not the null
			// header placeholder.
			TimeSheetEntryDetailItem item = (TimeSheetEntryDetailItem) getItem(position);
			labelTextView.setText(item.getLabel());
			valueTextView.setText(item.getValue());
		}
		return itemView;
	}

	@Override
	public int getItemViewType(int position) {
		// The type must stay below getViewTypeCount(). Keeping the header (0) apart from the
		// details (1) means the ListView only passes a recycled header view back for position 0,
		// which the convertView reuse below relies on.
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEmpty() {
		// The header row always exists, so this adapter is never empty.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// No row can be selected or clicked, the header included. This must agree with
		// areAllItemsEnabled().
		return false;
	}

	/**
	 * Internal representation of a time sheet entry detail
	 */
	private class TimeSheetEntryDetailItem {
		/**
		 * List item label
		 */
		private String label;
		/**
		 * List item contents
		 */
		private String value;
		/**
		 * List item zero-based display position
		 */
		private int displayOrder;

		/**
		 * Constructor taking label, value and display order as arguments
		 * 
		 * @param label
		 *            - <code>String</code> label for the item
		 * @param value
		 *            - <code>String</code> item contents
		 * @param displayOrder
		 *            - <code>int</code> proposed zero-based display position on the list
		 */
		public TimeSheetEntryDetailItem(String label, String value, int displayOrder) {
			this.label = label;
			this.value = value;
			this.displayOrder = displayOrder;
		}

		/**
		 * Accessor for the <code>label</code> argument
		 * 
		 * @return <code>String</code> list item label
		 */
		public String getLabel() {
			return this.label;
		}

		/**
		 * Accessor for the <code>value</code> argument
		 * 
		 * @return <code>String</code> list item contents
		 */
		public String getValue() {
			return this.value;
		}

		/**
		 * Accessor for the <code>displayOrder</code> argument
		 * 
		 * @return <code>int</code> list item display position
		 */
		public int getDisplayOrder() {
			return this.displayOrder;
		}

	}

}
