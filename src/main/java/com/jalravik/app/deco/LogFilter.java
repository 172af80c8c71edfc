package com.jalravik.app.deco;

import android.util.Log;

/**
 * Debug and error log output of the editor, written through android.util.Log.
 */
public class LogFilter {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
