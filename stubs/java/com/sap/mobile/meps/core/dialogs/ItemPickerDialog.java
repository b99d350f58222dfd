// Stand-in for the framework's dialog that picks items of a list: one item (radio buttons; a tap
// returns it at once, or, when so set, the positive button confirms it) or several (check boxes,
// a select-all / deselect-all button, and the positive button returns every item's state).
package com.sap.mobile.meps.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sap.mobile.meps.core.R;

import java.util.List;

public class ItemPickerDialog<T> extends Dialog {

	public interface OnItemSelectedListener<T> {
		void onItemSelected(T selectedItem, int position);
	}

	public interface OnMultipleItemSelectedListener<T> {
		void onMultipleItemSelected(boolean[] selectedItems);
	}

	private final List<T> items;
	private final boolean[] checked;
	private String title;
	private String positiveText;
	private String negativeText;
	private String selectAllText;
	private String deselectAllText;
	private OnItemSelectedListener<T> singleListener;
	private boolean selectOnClick;
	private OnMultipleItemSelectedListener<T> multipleListener;

	public ItemPickerDialog(Context context, List<T> items) {
		super(context);
		this.items = items;
		this.checked = new boolean[items.size()];
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setButtons(String positiveText, String negativeText) {
		this.positiveText = positiveText;
		this.negativeText = negativeText;
	}

	public void setSelectionButtonText(String selectAllText, String deselectAllText) {
		this.selectAllText = selectAllText;
		this.deselectAllText = deselectAllText;
	}

	public void setCheckedAt(int position, boolean isChecked) {
		checked[position] = isChecked;
	}

	/** Single choice; with selectOnClick a tap returns the item, otherwise the positive button does. */
	public void setOnItemSelectedListener(OnItemSelectedListener<T> listener, boolean selectOnClick) {
		this.singleListener = listener;
		this.selectOnClick = selectOnClick;
	}

	public void setOnMultipleItemSelectedListener(OnMultipleItemSelectedListener<T> listener) {
		this.multipleListener = listener;
	}

	/** Shows the single-choice dialog with the item at the position chosen. */
	public void show(int selectedPosition) {
		checked[selectedPosition] = true;
		show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_itempicker);
		TextView titleView = (TextView) findViewById(R.id.alertTitle);
		titleView.setText(title);
		titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);

		ViewGroup container = (ViewGroup) findViewById(R.id.itemPickerDialog_ll_container);
		boolean multiple = multipleListener != null;
		for (int i = 0; i < items.size(); i++) {
			View row = getLayoutInflater().inflate(R.layout.dialog_itempicker_listitem, container, false);
			((TextView) row.findViewById(R.id.itemPickerDialogListItem_tv)).setText(String.valueOf(items.get(i)));
			row.findViewById(multiple ? R.id.itemPickerDialogListItem_rb : R.id.itemPickerDialogListItem_cb)
					.setVisibility(View.GONE);
			final CompoundButton mark = (CompoundButton) row
					.findViewById(multiple ? R.id.itemPickerDialogListItem_cb : R.id.itemPickerDialogListItem_rb);
			final int position = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClicked(position, !mark.isChecked());
				}
			});
			container.addView(row);
		}
		Button selection = (Button) findViewById(R.id.button3);
		selection.setVisibility(multiple && selectAllText != null ? View.VISIBLE : View.GONE);
		selection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean select = !allChecked();
				for (int i = 0; i < checked.length; i++) {
					checked[i] = select;
				}
				refreshMarks();
			}
		});
		setButton(R.id.button1, positiveText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (multipleListener != null) {
					multipleListener.onMultipleItemSelected(checked.clone());
				} else {
					returnChecked();
				}
				dismiss();
			}
		});
		setButton(R.id.button2, negativeText, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		refreshMarks();
	}

	private void onRowClicked(int position, boolean isChecked) {
		if (multipleListener != null) {
			checked[position] = isChecked;
		} else {
			for (int i = 0; i < checked.length; i++) {
				checked[i] = i == position;
			}
			if (selectOnClick || positiveText == null) {
				returnChecked();
				dismiss();
				return;
			}
		}
		refreshMarks();
	}

	private void returnChecked() {
		for (int i = 0; i < checked.length; i++) {
			if (checked[i] && singleListener != null) {
				singleListener.onItemSelected(items.get(i), i);
			}
		}
	}

	private void refreshMarks() {
		ViewGroup container = (ViewGroup) findViewById(R.id.itemPickerDialog_ll_container);
		int markId = multipleListener != null ? R.id.itemPickerDialogListItem_cb : R.id.itemPickerDialogListItem_rb;
		for (int i = 0; i < container.getChildCount(); i++) {
			((CompoundButton) container.getChildAt(i).findViewById(markId)).setChecked(checked[i]);
		}
		((Button) findViewById(R.id.button3)).setText(allChecked() ? deselectAllText : selectAllText);
	}

	private boolean allChecked() {
		for (boolean b : checked) {
			if (!b) {
				return false;
			}
		}
		return true;
	}

	private void setButton(int id, String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(id);
		button.setText(text);
		button.setVisibility(text == null ? View.GONE : View.VISIBLE);
		button.setOnClickListener(listener);
	}
}
