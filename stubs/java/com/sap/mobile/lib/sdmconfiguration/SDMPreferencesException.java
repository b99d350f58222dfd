// Stand-in for the configuration library's preference exception.
package com.sap.mobile.lib.sdmconfiguration;

public class SDMPreferencesException extends Exception {
	private static final long serialVersionUID = 1L;

	public SDMPreferencesException(String message, Throwable cause) {
		super(message, cause);
	}
}
