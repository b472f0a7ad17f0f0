/*
 * Fetches a JSON notification description over HTTP and posts it as a system notification, at most
 * once per id. configure stores the URL and starts a background thread that calls
 * showWelcomeNotification. That method downloads the reply, compares its id with the one kept in
 * its own preferences file, posts the notification and only then records the id. Every failure in
 * that chain is caught and logged, so a bad reply or network error leaves the stored id unchanged
 * and a later call tries again.
 */
package norrolio.gameconsole.services.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import dalrodex.norrolio.gameconsole.com.R;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.StreamUtils;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the welcome notification and posts it, once per notification id.
 * <p>
 * Reply of welcomeNotificationUrl (GET), optionally wrapped as {"d": ...}; null or {} when there is none:
 * {"id":"welcome-1","title":"...","text":"...","icon":"gift_1","url":"market://details?id=..."}
 * where icon names a drawable notify_&lt;icon&gt; and url (optional) is opened on tap, else the app starts.
 */
public class WelcomeNotificationManager implements IWelcomeNotificationManager {

    private static final String PREFS_NAME = "norrolio.gameconsole.welcome";
    private static final String SHOWN_ID_KEY = "shown.id";
    private static final String CHANNEL_ID = "dalrodex_welcome";
    /**
     * A fixed id, so a newer welcome notification replaces the one already shown instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 0x57e1;

    private final Context mContext;
    private final IHttpClientFactory mHttpClientFactory;
    private final FilePref mPrefs;
    /**
     * volatile so the background thread sees the URL that configure set.
     */
    private volatile String mUrl;

    @Inject
    public WelcomeNotificationManager(Context context, IHttpClientFactory httpClientFactory) {
        mContext = context;
        mHttpClientFactory = httpClientFactory;
        mPrefs = new FilePref(context, PREFS_NAME);
    }

    /** Sets the download url and fetches the notification in the background. */
    public void configure(String welcomeNotificationUrl) {
        mUrl = welcomeNotificationUrl;
        // The URL is stored before this check, so an empty value still replaces an earlier one.
        if (mUrl == null || mUrl.length() == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                showWelcomeNotification();
            }
        }, "WelcomeNotification").start();
    }

    @Override
    public void showWelcomeNotification() {
        try {
            JSONObject notification = download();
            // A reply without an id, including {} or any reply that isn't an object, counts as no
            // notification.
            if (notification == null || !notification.has("id")) {
                Ln.d("No welcome notification");
                return;
            }
            String id = notification.getString("id");
            if (id.equals(mPrefs.getString(SHOWN_ID_KEY, null))) {
                return;
            }
            post(notification);
            // The id is saved only after posting succeeds, so if posting throws, the same
            // notification is tried again next time.
            mPrefs.edit().putString(SHOWN_ID_KEY, id).commit();
        } catch (Exception e) {
            // Catching Exception also covers runtime errors from the notification APIs, so nothing
            // escapes the background thread.
            Ln.w(e, "Can't show the welcome notification from %s", mUrl);
        }
    }

    private JSONObject download() throws IOException, JSONException {
        HttpURLConnection connection = mHttpClientFactory.openConnection(mUrl);
        try {
            // Any status other than 200 becomes an IOException, which showWelcomeNotification
            // logs.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                Object reply = ServerRetrivalStrategy.unwrap(StreamUtils.readToEnd(in));
                // unwrap strips an optional {"d": ...} envelope, and anything other than an object
                // yields null.
                return reply instanceof JSONObject ? (JSONObject) reply : null;
            } finally {
                // The stream and the connection are closed in nested finally blocks, so both are
                // released even when reading or parsing throws.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void post(JSONObject notification) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating one whose id already exists only
        // updates its name.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        // isNull treats a missing key and JSON null alike, so either way tapping opens the app
        // instead of a URL.
        String url = notification.isNull("url") ? null : notification.optString("url");
        Intent intent = url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // A missing icon maps to dalrodex, the same drawable iconFor falls back to.
        builder.setSmallIcon(iconFor(notification.optString("icon", "dalrodex")))
                .setContentTitle(notification.optString("title"))
                .setContentText(notification.optString("text"))
                .setAutoCancel(true);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // intent. FLAG_IMMUTABLE is required on recent Android versions.
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
        Ln.d("Posted welcome notification %s", notification.optString("id"));
    }

    private static int iconFor(String name) {
        try {
            // Looks up the drawable field by name through reflection, e.g. icon gift_1 reads
            // R.drawable.notify_gift_1. Any failure, including an unknown name, falls back to
            // notify_dalrodex.
            return R.drawable.class.getField("notify_" + name).getInt(null);
        } catch (Exception e) {
            return R.drawable.notify_dalrodex;
        }
    }
}
