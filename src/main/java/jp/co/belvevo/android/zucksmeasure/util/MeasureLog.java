/*
 * Thin wrappers over android.util.Log that return 0 without logging when the given priority is
 * below level. All three methods test against the INFO priority, the error ones included, so a
 * single threshold governs every message.
 */
package jp.co.belvevo.android.zucksmeasure.util;

public final class MeasureLog {
	// above every Log priority, so nothing is logged
	private static int level = 8;

	public static int info(String tag, String msg) {
		if (!isLoggable(android.util.Log.INFO)) {
			return 0;
		}
		return android.util.Log.i(tag, msg);
	}

	public static int error(String tag, String msg) {
		if (!isLoggable(android.util.Log.INFO)) {
			return 0;
		}
		return android.util.Log.e(tag, msg);
	}

	public static int errorWithThrowable(String tag, String msg, Throwable tr) {
		if (!isLoggable(android.util.Log.INFO)) {
			return 0;
		}
		return android.util.Log.e(tag, msg, tr);
	}

	private static boolean isLoggable(int priority) {
		return level <= priority;
	}
}
