// Stand-in for the UI library's themed TextView.
package com.sap.maf.uicontrols.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MAFTextView extends TextView {

	public MAFTextView(Context context) {
		super(context);
	}

	public MAFTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
