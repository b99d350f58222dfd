// Stand-in for the UI library's skin manager: a style is a set of "name=value" lines (colours as
// #RRGGBB) loaded under a name; one style is active and MAFColorPalette reads its colours.
package com.sap.maf.uicontrols;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MAFSkinManager {
	private static MAFSkinManager instance;
	private final Map<String, Properties> styles = new HashMap<String, Properties>();
	private Properties activeStyle = new Properties();

	public static synchronized MAFSkinManager getInstance(Context context) {
		if (instance == null) {
			instance = new MAFSkinManager();
		}
		return instance;
	}

	/** Reads and closes the stream; an unreadable style is kept empty. */
	public void loadStyle(String name, InputStream stream) {
		Properties style = new Properties();
		try {
			style.load(stream);
			stream.close();
		} catch (IOException e) {
			android.util.Log.e("MAFSkinManager", "cannot read style " + name, e);
		}
		styles.put(name, style);
	}

	public void setActiveStyle(String name) {
		if (styles.containsKey(name)) {
			activeStyle = styles.get(name);
		}
	}

	String getValue(String key) {
		return activeStyle.getProperty(key);
	}

	static synchronized MAFSkinManager getLoaded() {
		return instance == null ? new MAFSkinManager() : instance;
	}
}
