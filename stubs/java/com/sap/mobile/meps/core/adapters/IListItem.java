// Stand-in for the framework's list row model: the texts and icons of one row.
package com.sap.mobile.meps.core.adapters;

import android.graphics.Bitmap;

public interface IListItem {
	String getTopLabelText();

	String getMiddleLabelText();

	String getBottomLeftLabelText();

	String getBottomRightLabelText();

	Bitmap getLeftIcon();

	Bitmap getMiddleIcon();

	Bitmap getRightIcon();

	boolean isEnabled();
}
