// Stand-in for the UI library's themed EditText.
package com.sap.maf.uicontrols.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MAFEditText extends EditText {

	public MAFEditText(Context context) {
		super(context);
	}

	public MAFEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
