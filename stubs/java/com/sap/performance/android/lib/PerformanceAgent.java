// Stand-in for the performance library's agent: it measures interaction steps and named intervals
// and writes their durations to the log. Unbalanced starts and stops are tolerated.
package com.sap.performance.android.lib;

import android.os.SystemClock;
import android.util.Log;

import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.HashMap;
import java.util.Map;

public class PerformanceAgent {
	private static final String TAG = "Performance";
	private final Map<String, Long> intervals = new HashMap<String, Long>();
	private String step;
	private long stepStart;

	public void startInteractionStep(String name) {
		step = name;
		stepStart = SystemClock.elapsedRealtime();
	}

	public void stopInteractionStep() {
		if (step != null) {
			Log.i(TAG, step + ": " + (SystemClock.elapsedRealtime() - stepStart) + " ms");
			step = null;
		}
	}

	public void startInterval(String name, IntervalsType type) {
		intervals.put(name, SystemClock.elapsedRealtime());
	}

	public void stopInterval(String name) {
		Long start = intervals.remove(name);
		if (start != null) {
			Log.i(TAG, name + ": " + (SystemClock.elapsedRealtime() - start) + " ms");
		}
	}
}
