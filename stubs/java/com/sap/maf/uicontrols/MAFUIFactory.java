// Stand-in for the UI library's factory of themed controls.
package com.sap.maf.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.sap.maf.uicontrols.view.MAFDialogBuilder;

public class MAFUIFactory {
	private static final MAFUIFactory instance = new MAFUIFactory();

	public static MAFUIFactory getInstance() {
		return instance;
	}

	public MAFDialogBuilder getDialogBuilder(Context context) {
		return new MAFDialogBuilder(context);
	}

	/** Themes an inflated options menu; the stand-in keeps the platform's menu look. */
	public void customizeOptionMenu(Activity activity, Resources resources) {
	}
}
