// Stand-in for the UI library's themed Button.
package com.sap.maf.uicontrols.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MAFButton extends Button {

	public MAFButton(Context context) {
		super(context);
	}

	public MAFButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
