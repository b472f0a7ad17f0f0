package norrolio.common.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import norrolio.common.DalrodexSdk;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Ln;

/**
 * The app's two analytics trackers: the game's own ("Game") and the console's ("Dalrodex"). Page
 * views and custom variables are kept in memory (nothing is sent anywhere) and can be read back.
 */
public class GoogleAnalytics {

    public static final String GAME_TRACKER = "Game";
    public static final String DALRODEX_TRACKER = "Dalrodex";

    /** One reported page view */
    public static class PageView {
        public final String tracker;
        public final String page;
        public final long time;

        PageView(String tracker, String page) {
            this.tracker = tracker;
            this.page = page;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return tracker + ":" + page;
        }
    }

    private static Context sContext;
    private static String sTrackId;
    private static final List<PageView> sPageViews = new ArrayList<PageView>();
    private static final Map<Integer, String[]> sCustomVars = new TreeMap<Integer, String[]>();

    /**
     * @param dispatchSeconds how often a network tracker would send its hits (nothing is sent here)
     */
    public static synchronized void init(Context context, String trackId, int dispatchSeconds, boolean debug) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sTrackId = trackId;
        Ln.d("Analytics tracker %s started (dispatch every %d s, debug %b)", trackId, dispatchSeconds, debug);
    }

    public static void reportGameAnalyticsPageView(String page) {
        report(GAME_TRACKER, page);
    }

    public static void reportDalrodexAnalyticsPageView(String page) {
        report(DALRODEX_TRACKER, page);
    }

    private static synchronized void report(String tracker, String page) {
        sPageViews.add(new PageView(tracker, page));
        Ln.d("Analytics [%s] %s page view: %s", sTrackId, tracker, page);
    }

    /** Sets the custom variable of the slot; it goes with the page views that follow */
    public static synchronized void setCustomVar(int index, String name, String value) {
        sCustomVars.put(index, new String[] { name, value });
        Ln.d("Analytics custom var %d: %s = %s", index, name, value);
    }

    /** @return the install referrer the market handed over, or null */
    public static synchronized String getReferrer() {
        if (sContext == null) {
            return null;
        }
        return new FilePref(sContext, DalrodexSdk.INSTALLATION_PREFS_NAME).getString("market.referrer", null);
    }

    /** @return the page views reported so far, oldest first */
    public static synchronized List<PageView> getPageViews() {
        return new ArrayList<PageView>(sPageViews);
    }

    /** @return the custom variables by slot, each as {name, value} */
    public static synchronized Map<Integer, String[]> getCustomVars() {
        return new TreeMap<Integer, String[]>(sCustomVars);
    }
}
