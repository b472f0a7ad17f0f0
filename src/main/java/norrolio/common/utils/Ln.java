package norrolio.common.utils;

import android.content.Context;
import android.util.Log;

/**
 * Static logger with String.format style messages. A throwable, when given, comes first and its
 * stack trace is appended. Lines go to a Print, which init obtains through MoDi.
 */
public class Ln {
    private static String sTag = "Ln";
    /** Lines below this Android priority are dropped. init sets it from the debuggable flag. */
    private static int sMinimumLogLevel = Log.INFO;
    private static Print sPrint = new Print();

    /**
     * Writes one line to logcat under Ln's tag.
     */
    public static class Print {
        public int println(int priority, String msg) {
            return Log.println(priority, getTag(), msg);
        }

        protected String getTag() {
            return sTag;
        }
    }

    public static void init(Context context) {
        sTag = AndroidUtils.getShortenedPackageName(context.getPackageName());
        sMinimumLogLevel = AndroidUtils.isDebuggable(context) ? Log.VERBOSE : Log.INFO;
        Print print = MoDi.getInjector(context).getInstance(Print.class);
        if (print != null) {
            sPrint = print;
        }
    }

    public static boolean isDebugEnabled() {
        return sMinimumLogLevel <= Log.DEBUG;
    }

    public static boolean isVerboseEnabled() {
        return sMinimumLogLevel <= Log.VERBOSE;
    }

    public static void v(Object msg, Object... args) {
        print(Log.VERBOSE, null, msg, args);
    }

    public static void v(Throwable t, Object msg, Object... args) {
        print(Log.VERBOSE, t, msg, args);
    }

    public static void d(Object msg, Object... args) {
        print(Log.DEBUG, null, msg, args);
    }

    public static void d(Throwable t, Object msg, Object... args) {
        print(Log.DEBUG, t, msg, args);
    }

    public static void w(Object msg, Object... args) {
        print(Log.WARN, null, msg, args);
    }

    public static void w(Throwable t, Object msg, Object... args) {
        print(Log.WARN, t, msg, args);
    }

    public static void e(Throwable t) {
        print(Log.ERROR, t, "", new Object[0]);
    }

    public static void e(Object msg, Object... args) {
        print(Log.ERROR, null, msg, args);
    }

    public static void e(Throwable t, Object msg, Object... args) {
        print(Log.ERROR, t, msg, args);
    }

    private static void print(int priority, Throwable t, Object msg, Object[] args) {
        if (priority < sMinimumLogLevel) {
            return;
        }
        String text = String.valueOf(msg);
        if (args.length > 0) {
            text = String.format(text, args);
        }
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        sPrint.println(priority, text);
    }
}
