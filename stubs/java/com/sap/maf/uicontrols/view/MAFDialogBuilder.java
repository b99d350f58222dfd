// Stand-in for the UI library's themed alert dialog builder.
package com.sap.maf.uicontrols.view;

import android.app.AlertDialog;
import android.content.Context;

public class MAFDialogBuilder extends AlertDialog.Builder {

	public MAFDialogBuilder(Context context) {
		super(context);
	}
}
