// Stand-in for the UI library's colour palette: the colours of the active skin style.
package com.sap.maf.uicontrols;

import android.graphics.Color;

public class MAFColorPalette {
	private static final MAFColorPalette instance = new MAFColorPalette();

	public static MAFColorPalette getInstance() {
		return instance;
	}

	/** The style's Background_Color; white when the style has none. */
	public int getBackground_Color() {
		String value = MAFSkinManager.getLoaded().getValue("Background_Color");
		return value == null ? Color.WHITE : Color.parseColor(value.trim());
	}
}
