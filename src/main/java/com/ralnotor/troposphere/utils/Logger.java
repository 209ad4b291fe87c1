package com.ralnotor.troposphere.utils;

import android.util.Log;

/**
 * Writes the app's log lines to the Android log under a tag ("troposphere" when none is given).
 */
public class Logger {
	private static final String TAG = "troposphere";

	public static void log(String msg) {
		log(msg, TAG);
	}

	public static void log(String msg, String tag) {
		Log.i(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void logf(String tag, String format, Object... args) {
		log(String.format(format, args), tag);
	}

	public static void error(String msg, Throwable e) {
		error(msg, e, TAG);
	}

	public static void error(String msg, Throwable e, String tag) {
		Log.e(tag == null ? TAG : tag, String.valueOf(msg), e);
	}
}
