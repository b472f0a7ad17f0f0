/*
 * Each public method logs at debug, error or warning level through android.util.Log, and the
 * message text always begins with the result of getScope(). Overloads with a trace string append
 * it to the tag. The two error overloads that take a Throwable pass it on only when it is
 * non-null. Otherwise they fall back to the plain two-argument call.
 */
package LorlaTro.tools;

import norrolio.common.utils.AndroidUtils;

/**
 * Wraps android.util.Log under the tag "LorlaTro" plus an optional suffix, prefixing each line
 * with the caller's "file:line - ".
 */
public class Log {
	private static final String DEFAULT_SIGNATURE = "LorlaTro";

	public static final void d(String line) {
		android.util.Log.d(DEFAULT_SIGNATURE, getScope() + line);
	}

	public static final void d(String line, String trace) {
		android.util.Log.d(DEFAULT_SIGNATURE + trace, getScope() + line);
	}

	public static final void d(String line, boolean isDebug) {
		// A true flag appends its text, giving the tag "LorlaTrotrue".
		final String signature = isDebug ? DEFAULT_SIGNATURE + isDebug : DEFAULT_SIGNATURE;
		android.util.Log.d(signature, getScope() + line);
	}

	public static final void e(String line) {
		android.util.Log.e(DEFAULT_SIGNATURE, getScope() + line);
	}

	public static final void e(String line, String trace) {
		android.util.Log.e(DEFAULT_SIGNATURE + trace, getScope() + line);
	}

	public static final void e(String line, Throwable e, String trace) {
		if (e != null)
			android.util.Log.e(DEFAULT_SIGNATURE + trace, getScope() + line, e);
		else
			android.util.Log.e(DEFAULT_SIGNATURE + trace, getScope() + line);
	}

	public static final void e(String line, Throwable e) {
		if (e != null)
			android.util.Log.e(DEFAULT_SIGNATURE, getScope() + line, e);
		else
			android.util.Log.e(DEFAULT_SIGNATURE, getScope() + line);
	}

	public static final void w(String line) {
		android.util.Log.w(DEFAULT_SIGNATURE, getScope() + line);
	}

	public static final void w(String line, String trace) {
		android.util.Log.w(DEFAULT_SIGNATURE + trace, getScope() + line);
	}

	private static final String getScope() {
		return getScope(1);
	}

	/**
	 * The frame is read at index level plus four of the current thread's stack. The reported file
	 * and line therefore depend on the exact depth of calls through getScope() and the public
	 * wrappers. Inserting or removing a wrapper layer shifts which frame gets reported.
	 */
	private static final String getScope(int level) {
		StackTraceElement trace = Thread.currentThread().getStackTrace()[level + 4];
		return AndroidUtils.usFormat("%s:%d - ", trace.getFileName(), trace.getLineNumber());
	}
}
