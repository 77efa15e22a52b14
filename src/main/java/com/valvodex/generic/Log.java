package com.valvodex.generic;

/**
 * Logging shorthand with one tag for the whole app.
 */
public class Log {
	private static final String TAG = "Generic";

	public static void d(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void i(String format, Object... args) {
		android.util.Log.i(TAG, String.format(format, args));
	}
}
