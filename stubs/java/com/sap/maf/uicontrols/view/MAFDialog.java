// Stand-in for the UI library's dialog: a title, a message, an optional content view and up to
// two buttons. A button runs its listener, if any, and then closes the dialog.
package com.sap.maf.uicontrols.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sap.mobile.meps.core.R;

public class MAFDialog extends Dialog {
	private final View frame;

	public MAFDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		frame = getLayoutInflater().inflate(R.layout.sap_uex_alert_dialog, null);
		super.setContentView(frame);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView view = (TextView) frame.findViewById(R.id.alertTitle);
		view.setText(title);
		view.setVisibility(View.VISIBLE);
	}

	public void setMessage(String message) {
		TextView view = (TextView) frame.findViewById(R.id.message);
		view.setText(message);
		view.setVisibility(View.VISIBLE);
	}

	/** Shows the view in the dialog's content area, below the title and message. */
	@Override
	public void setContentView(View view) {
		ViewGroup custom = (ViewGroup) frame.findViewById(R.id.customPanel);
		custom.removeAllViews();
		custom.addView(view);
		custom.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(int textId, View.OnClickListener listener) {
		setPositiveButton(getContext().getString(textId), listener);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		setButton(R.id.button1, text, listener);
	}

	public void setNegativeButton(int textId, View.OnClickListener listener) {
		setNegativeButton(getContext().getString(textId), listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		setButton(R.id.button2, text, listener);
	}

	private void setButton(int id, String text, final View.OnClickListener listener) {
		Button button = (Button) frame.findViewById(id);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				dismiss();
			}
		});
	}
}
