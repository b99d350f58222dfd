// Stand-in for the supportability library's logger interface (the app calls only these levels).
package com.sap.mobile.lib.supportability;

public interface ISDMLogger {
	void d(String tag, String message);

	void i(String tag, String message);

	void e(String tag, String message);

	/** Performance lines ("[PERFORMANCE] ..."). */
	void p(String tag, String message);
}
