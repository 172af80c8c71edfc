/*
 * Holds the debug switches and wraps stack-trace printing and android.util.Log calls so they emit
 * nothing unless DEBUG is set. The static block fixes both flags once at class load; they are
 * public and non-final, so other code can still change them later. Every LOG method checks DEBUG
 * on each call, then formats only when arguments were supplied.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.util.Log;

public class DebugUtil {

	public static boolean	DEBUG_ALLOW_HTTP	= false;
	public static boolean	DEBUG				= false;

	static {
		// build type: 3 and 4 enable debug output
		switch (1) {
		// The switch selector is the constant 1, so this case is the one that runs and both flags
		// start false.
		case 1:
		case 2:
			DEBUG_ALLOW_HTTP	= false;
			DEBUG				= false;
			break;

		case 3:
		case 4:
			DEBUG_ALLOW_HTTP	= true;
			DEBUG				= true;
			break;

		default:
			DEBUG_ALLOW_HTTP	= false;
			DEBUG				= false;
			break;
		}
	}

	/**
	 * Silently drops the throwable when DEBUG is off, so errors swallowed by callers leave no
	 * trace in that mode.
	 */
	public static void printStackTrace(Throwable e) {
		if (DEBUG) {
			e.printStackTrace();
		}
	}

	public static class LOG {

		/**
		 * With no args the format text is logged as is, so a literal '%' needs no escaping; with
		 * args it goes through String.format, which throws on a mismatched pattern.
		 */
		public static void d(Throwable throwable, String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.d(tag, String.format(format, args), throwable);
				} else {
					Log.d(tag, format, throwable);
				}
			}
		}

		public static void d(String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.d(tag, String.format(format, args));
				} else {
					Log.d(tag, format);
				}
			}
		}

		public static void e(String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.e(tag, String.format(format, args));
				} else {
					Log.e(tag, format);
				}
			}
		}

		public static void e(Throwable throwable, String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.e(tag, String.format(format, args), throwable);
				} else {
					Log.e(tag, format, throwable);
				}
			}
		}

		public static void i(Throwable throwable, String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.i(tag, String.format(format, args), throwable);
				} else {
					Log.i(tag, format, throwable);
				}
			}
		}

		public static void i(String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.i(tag, String.format(format, args));
				} else {
					Log.i(tag, format);
				}
			}
		}

		public static void v(Throwable throwable, String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.v(tag, String.format(format, args), throwable);
				} else {
					Log.v(tag, format, throwable);
				}
			}
		}

		public static void v(String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.v(tag, String.format(format, args));
				} else {
					Log.v(tag, format);
				}
			}
		}

		public static void w(String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.w(tag, String.format(format, args));
				} else {
					Log.w(tag, format);
				}
			}
		}

		/**
		 * Logs only the throwable, with no message text.
		 */
		public static void w(Throwable throwable, String tag) {
			if (DEBUG) {
				Log.w(tag, throwable);
			}
		}

		public static void w(Throwable throwable, String tag, String format, Object... args) {
			if (DEBUG) {
				if (args.length > 0) {
					Log.w(tag, String.format(format, args), throwable);
				} else {
					Log.w(tag, format, throwable);
				}
			}
		}

	}

}
