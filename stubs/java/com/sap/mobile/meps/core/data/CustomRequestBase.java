// Stand-in for the framework's data layer: a request whose URL and answer the app handles itself.
package com.sap.mobile.meps.core.data;

import org.apache.http.HttpResponse;

import java.util.HashMap;
import java.util.Map;

public abstract class CustomRequestBase extends RequestBase {
	public static final int GET = 1;
	public static final int POST = 2;
	public static final int PUT = 3;

	/** Extra HTTP headers of the request. */
	protected Map<String, String> headers = new HashMap<String, String>();
	private int requestMethod;

	protected CustomRequestBase(int requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setRequestMethod(int requestMethod) {
		this.requestMethod = requestMethod;
	}

	int getRequestMethod() {
		return requestMethod;
	}

	/** The URL of the request below the service root. */
	protected abstract String getRequestUrl(String serverUrl, String filter);

	/** Reads the server's answer; throwing marks the request as failed. */
	protected abstract Object parseResponse(HttpResponse response) throws Exception;

	/** The service root's URL with the given path appended. */
	protected String insertIntoUrl(String serverUrl, String path) {
		return serverUrl.endsWith("/") ? serverUrl + path : serverUrl + "/" + path;
	}

	/**
	 * Percent-encodes what may not stand in a URL (spaces, quotes, non-ASCII ...). '%' and the
	 * URL's own delimiters stay, so an already encoded value passes unchanged.
	 */
	protected String urlEncode(String text) {
		return encode(text);
	}

	static String encode(String text) {
		StringBuilder encoded = new StringBuilder();
		for (byte b : text.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-._~%?&=/:;,+$@!*()".indexOf(c) >= 0) {
				encoded.append(c);
			} else {
				encoded.append(String.format("%%%02X", b & 0xff));
			}
		}
		return encoded.toString();
	}
}
