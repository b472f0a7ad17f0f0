package norrolio.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import java.util.Locale;

/**
 * Static helpers around the Android framework.
 */
public class AndroidUtils {
    /** Longest tag android.util.Log accepts. */
    private static final int MAX_TAG_LENGTH = 23;

    public static String usFormat(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /** The active network's type name, e.g. "WIFI" or "MOBILE", or "NONE" with no network. */
    public static String getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null ? info.getTypeName() : "NONE";
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /** The IMSI, or null when it is unknown or the app may not read it. */
    public static String getSubscriberId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getSubscriberId() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The trailing dot-separated parts of a package name that fit a log tag (23 characters), e.g.
     * "Generic_Android.repka" for "norrolio.Generic_Android.repka".
     */
    public static String getShortenedPackageName(String packageName) {
        if (packageName.length() <= MAX_TAG_LENGTH) {
            return packageName;
        }
        String shortened = packageName.substring(packageName.lastIndexOf('.') + 1);
        if (shortened.length() > MAX_TAG_LENGTH) {
            return shortened.substring(shortened.length() - MAX_TAG_LENGTH);
        }
        int end = packageName.length() - shortened.length() - 1;
        while (end > 0) {
            int start = packageName.lastIndexOf('.', end - 1) + 1;
            String candidate = packageName.substring(start, end) + '.' + shortened;
            if (candidate.length() > MAX_TAG_LENGTH) {
                break;
            }
            shortened = candidate;
            end = start - 1;
        }
        return shortened;
    }

    /** A string resource of the app looked up by name, or null when there is none. */
    public static String getResStringByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    /** The numbers of the app's versionName ("1.2.3" gives {1, 2, 3}); missing ones are 0. */
    public static int[] getMyVersion(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Ln.e(e, "Cannot read own package info");
        }
        String[] parts = versionName != null ? versionName.split("[^0-9]+") : new String[0];
        int[] version = new int[Math.max(3, parts.length)];
        int count = 0;
        for (String part : parts) {
            if (part.length() > 0) {
                version[count++] = Integer.parseInt(part);
            }
        }
        return version;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Lets a web view show what lies behind it: a transparent background, drawn in software. */
    public static void fixWebViewTransparency(View webView) {
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public static float abs(float value) {
        return Math.abs(value);
    }
}
