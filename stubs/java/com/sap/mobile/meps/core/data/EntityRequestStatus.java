// Stand-in for the framework's data layer: why a request failed.
package com.sap.mobile.meps.core.data;

public enum EntityRequestStatus {
	/** The server refused the request (HTTP 4xx). */
	CLIENT_ERROR,
	/** The server failed (HTTP 5xx). */
	SERVER_ERROR,
	/** The server could not be reached. */
	NETWORK_ERROR,
	/** The answer could not be read. */
	PARSE_ERROR
}
