/*
 * Sends debug, info and error messages to android.util.Log at the matching level under one tag, so
 * the engine's output can be filtered together.
 */
package valrarix._engine30;

import android.util.Log;

/**
 * The engine's log: every message goes to Android's log under the tag "Engine".
 */
public final class Log2 {
	private static final String TAG = "Engine";

	public static void debug(String message) {
		Log.d(TAG, message);
	}

	public static void info(String message) {
		Log.i(TAG, message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}
}
