// Stand-in for the framework's data layer: one OData entity. Every property is kept as the raw
// text of its JSON value; the typed readers parse it and fall back to the caller's default.
package com.sap.mobile.meps.core.data.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.sap.mobile.meps.core.util.Converter;
import com.sap.mobile.meps.core.util.CustomDateFormatter;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataCollectionItem extends EntityBase {
	private static final Pattern ODATA_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/");
	private static final Pattern ODATA_TIME = Pattern.compile("PT(\\d+)H(\\d+)M(\\d+)S");

	private String itemId;
	private final Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Fills the item from an OData v2 JSON entity. The item id is the entity's URI below the
	 * service root, e.g. "LeaveRequestCollection('0001')".
	 */
	public void readFrom(JSONObject entity) {
		String uri = entity.optJSONObject("__metadata").optString("uri");
		itemId = uri.substring(uri.lastIndexOf('/') + 1);
		Iterator<String> names = entity.keys();
		while (names.hasNext()) {
			String name = names.next();
			Object value = entity.opt(name);
			if (!name.startsWith("__") && value != null && value != JSONObject.NULL) {
				properties.put(name, value.toString());
			}
		}
	}

	public String getItemId() {
		return itemId;
	}

	public String getCollectionItemId() {
		return getItemId();
	}

	/** The raw text of a property, or null when the entity does not have it. */
	public String getPropertyValue(String name) {
		return properties.get(name);
	}

	protected String getPropAsString(String name, String defaultValue) {
		String value = properties.get(name);
		return value == null ? defaultValue : value;
	}

	protected int getPropAsInt(String name, int defaultValue) {
		try {
			return Integer.parseInt(properties.get(name).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	protected float getPropAsFloat(String name, float defaultValue) {
		try {
			return Float.parseFloat(properties.get(name).trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	protected boolean getPropAsBoolean(String name, boolean defaultValue) {
		String value = properties.get(name);
		return value == null ? defaultValue : "true".equalsIgnoreCase(value);
	}

	/**
	 * Edm.DateTime values ("/Date(ms)/") carry the server's wall-clock time as UTC; the Date
	 * returned shows the same wall-clock time in the device's time zone.
	 */
	protected Date getPropAsDate(String name, Date defaultValue) {
		String value = properties.get(name);
		Matcher m = value == null ? null : ODATA_DATE.matcher(value);
		if (m == null || !m.matches()) {
			return defaultValue;
		}
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(Long.parseLong(m.group(1)));
		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH),
				utc.get(Calendar.HOUR_OF_DAY), utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
		return local.getTime();
	}

	/** An Edm.Binary property holding an image; null when absent or not an image. */
	protected Bitmap getPropAsIcon(String name) {
		String value = properties.get(name);
		if (value == null) {
			return null;
		}
		byte[] bytes = Base64.decode(value, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The property as display text according to its Edm type; the default when it is absent. */
	public String getPorpAsDescribedInType(String name, String edmType, String defaultValue) {
		String value = properties.get(name);
		if (value == null) {
			return defaultValue;
		}
		if ("Edm.DateTime".equals(edmType)) {
			return Converter.toStringAsDate(getPropAsDate(name, null),
					CustomDateFormatter.getDefaultDaySpelledDateFormatter());
		}
		if ("Edm.Decimal".equals(edmType) || "Edm.Double".equals(edmType) || "Edm.Single".equals(edmType)) {
			return String.format(Locale.getDefault(), "%.2f", getPropAsFloat(name, 0));
		}
		if ("Edm.Time".equals(edmType)) {
			Matcher m = ODATA_TIME.matcher(value);
			return m.matches() ? m.group(1) + ":" + m.group(2) : value;
		}
		return value;
	}
}
