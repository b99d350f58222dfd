// SKELETON (to be completed with the team calendar and time sheet screens): stand-in for the
// framework's dialog that picks one or several items of a list.
package com.sap.mobile.meps.core.dialogs;

import android.app.Dialog;
import android.content.Context;

import java.util.List;

public class ItemPickerDialog<T> extends Dialog {

	public interface OnItemSelectedListener<T> {
		void onItemSelected(T selectedItem, int position);
	}

	public interface OnMultipleItemSelectedListener<T> {
		void onMultipleItemSelected(boolean[] selectedItems);
	}

	private final List<T> items;

	public ItemPickerDialog(Context context, List<T> items) {
		super(context);
		this.items = items;
	}

	public void setTitle(String title) {
		super.setTitle(title);
	}

	public void setButtons(String positive, String negative) {
	}

	public void setSelectionButtonText(String selectAll, String deselectAll) {
	}

	public void setCheckedAt(int position, boolean checked) {
	}

	public void setOnItemSelectedListener(OnItemSelectedListener<T> listener, boolean unused) {
	}

	public void setOnMultipleItemSelectedListener(OnMultipleItemSelectedListener<T> listener) {
	}

	public void show(int selectedPosition) {
		show();
	}
}
