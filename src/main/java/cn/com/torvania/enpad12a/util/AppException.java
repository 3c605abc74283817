/*
 * An exception built only through two factories: one for an HTTP status code with no cause, and
 * one wrapping a network failure.
 */
package cn.com.torvania.enpad12a.util;

public class AppException extends Exception {

	private AppException(String message, Exception cause) {
		super(message, cause);
	}

	public static AppException http(int code) {
		return new AppException("HTTP status " + code, null);
	}

	public static AppException network(Exception e) {
		return new AppException("network error", e);
	}
}
