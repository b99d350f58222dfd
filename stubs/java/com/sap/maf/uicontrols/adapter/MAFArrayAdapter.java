// Stand-in for the UI library's themed ArrayAdapter.
package com.sap.maf.uicontrols.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class MAFArrayAdapter<T> extends ArrayAdapter<T> {

	public MAFArrayAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
	}

	public MAFArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public MAFArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}
}
