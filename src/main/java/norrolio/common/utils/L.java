package norrolio.common.utils;

import android.util.Log;

/**
 * Plain static logcat logger used by the low-level services (remote logger, sync). It logs
 * nothing until enable(tag) is called. Arguments without a placeholder are ignored.
 */
public class L {
    private static String sTag = null;

    public static void enable(String tag) {
        sTag = tag;
    }

    public static boolean isEnabled() {
        return sTag != null;
    }

    public static void d(String fmt, Object... args) {
        if (sTag != null) {
            Log.d(sTag, format(fmt, args));
        }
    }

    public static void w(String fmt, Object... args) {
        if (sTag != null) {
            Log.w(sTag, format(fmt, args));
        }
    }

    public static void e(String fmt, Object... args) {
        if (sTag != null) {
            Log.e(sTag, format(fmt, args));
        }
    }

    public static void e(Throwable t, String fmt, Object... args) {
        if (sTag != null) {
            Log.e(sTag, format(fmt, args), t);
        }
    }

    private static String format(String fmt, Object[] args) {
        return args.length > 0 ? String.format(fmt, args) : String.valueOf(fmt);
    }
}
