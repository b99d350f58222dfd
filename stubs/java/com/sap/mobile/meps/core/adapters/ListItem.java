// Stand-in for the framework's list row model. A null or empty text or a null icon leaves its
// place in the row empty.
package com.sap.mobile.meps.core.adapters;

import android.content.Context;
import android.graphics.Bitmap;

public class ListItem implements IListItem {
	private String topLabelText;
	private String middleLabelText;
	private String bottomLeftLabelText;
	private String bottomRightLabelText;
	private Bitmap leftIcon;
	private Bitmap middleIcon;
	private Bitmap rightIcon;
	private boolean enabled = true;

	public ListItem() {
	}

	/** A row titled by the string resource, with the given middle text. */
	public ListItem(Context context, int topLabelTextId, String middleLabelText) {
		this.topLabelText = context.getString(topLabelTextId);
		this.middleLabelText = middleLabelText;
	}

	@Override
	public String getTopLabelText() {
		return topLabelText;
	}

	public void setTopLabelText(String text) {
		topLabelText = text;
	}

	@Override
	public String getMiddleLabelText() {
		return middleLabelText;
	}

	public void setMiddleLabelText(String text) {
		middleLabelText = text;
	}

	@Override
	public String getBottomLeftLabelText() {
		return bottomLeftLabelText;
	}

	public void setBottomLeftLabelText(String text) {
		bottomLeftLabelText = text;
	}

	@Override
	public String getBottomRightLabelText() {
		return bottomRightLabelText;
	}

	public void setBottomRightLabelText(String text) {
		bottomRightLabelText = text;
	}

	@Override
	public Bitmap getLeftIcon() {
		return leftIcon;
	}

	public void setLeftIcon(Bitmap icon) {
		leftIcon = icon;
	}

	@Override
	public Bitmap getMiddleIcon() {
		return middleIcon;
	}

	public void setMiddleIcon(Bitmap icon) {
		middleIcon = icon;
	}

	@Override
	public Bitmap getRightIcon() {
		return rightIcon;
	}

	public void setRightIcon(Bitmap icon) {
		rightIcon = icon;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/** A disabled row is shown dimmed and cannot be clicked. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
