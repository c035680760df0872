/*
 * Static wrapper over android.util.Log whose methods log only while the shared enabled flag is
 * true; the flag starts false, so nothing is logged until setEnable(true) is called.
 */
package com.veldevo.googleplay.util;

import android.util.Log;

public class Logger {
	private static boolean enabled = false;

	public static void info(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}

	public static void warning(String tag, String msg) {
		if (enabled) {
			Log.w(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}

	public static void verbose(String tag, String msg) {
		if (enabled) {
			Log.v(tag, msg);
		}
	}

	/**
	 * Callers check this before building log strings, so that work is skipped while logging is
	 * off.
	 */
	public static boolean isEnable() {
		return enabled;
	}

	public static void setEnable(boolean enable) {
		Logger.enabled = enable;
	}
}
