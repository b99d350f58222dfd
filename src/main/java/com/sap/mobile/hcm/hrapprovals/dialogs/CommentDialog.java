package com.sap.mobile.hcm.hrapprovals.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sap.maf.uicontrols.view.MAFDialog;
import com.sap.maf.uicontrols.view.MAFEditText;
import com.sap.mobile.hcm.hrapprovals.R;

/**
 * Dialog for entering comment text and submit or cancel.
 */

public class CommentDialog extends MAFDialog implements DialogInterface.OnCancelListener {
	/**
	 * Callback interface for listeners
	 */
	public interface CommentDialogListener {
		/**
		 * @param accept indicates if the dialog was cancelled or accepted 
		 * @param comment the text entered at the time of dialog is closed; null if the dialog was cancelled
		 */
		public void onCommentDialogReturn(boolean accept, String comment);
	}

	/**
	 * Listener for this dialog
	 */
	private final CommentDialogListener listener;
	
	/**
	 * Hint text for the comment input 
	 */
	private String hint;

	/**
	 * Title text of the dialog
	 */
	private String title;

	/**
	 * Each close reports to the listener once: accept with the typed text from the commit button,
	 * or (false, null) through onCancel.
	 */
	public CommentDialog(Context context, final CommentDialogListener listener, String title, String commitLabel, String hint) {
		super(context);
		this.hint = hint;
		this.listener = listener;
		this.title = title;
		setPositiveButton(commitLabel, new View.OnClickListener() {
			public void onClick(View v) {
				// Looked up at click time because the content view only exists after onCreate.
				// Empty text is passed on as an empty string, not null.
				MAFEditText mafEditText = (MAFEditText)findViewById(R.id.comment_dialog_comment_editText);
				String comment = mafEditText.getText().toString();
				listener.onCommentDialogReturn(true, comment);
				// dismiss() does not fire onCancel, so an accepted comment is never followed by a
				// (false, null) call.
				CommentDialog.this.dismiss();
			}
		});
		setNegativeButton(R.string.comment_dialog_negative_button_text, new View.OnClickListener() {
			public void onClick(View v) {
				CommentDialog.this.cancel(); // cancel() causes OnCancel resulting into listener invocation.
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		// With cancelable set, the back key also goes through cancel() and reaches the listener
		// like the negative button.
		setOnCancelListener(this);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View commentDialogView = inflater.inflate(R.layout.comment_dialog_layout, null, false);
		// Padding values are raw pixels, not density-independent units.
		commentDialogView.setPadding(16, 0, 16, 0);
		commentDialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		MAFEditText mafEditText = (MAFEditText)commentDialogView.findViewById(R.id.comment_dialog_comment_editText);
		mafEditText.setHint(hint);
		setTitle(title);
		setContentView(commentDialogView);
	}

	/**
	 * Handles the cancellation of the dialog and calls the <code>listener</code>.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		listener.onCommentDialogReturn(false, null);
	}
}
