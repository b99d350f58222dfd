// Stand-in for the performance library's interval kinds.
package com.sap.performance.android.lib.intervals;

public enum IntervalsType {
	EndToEnd
}
