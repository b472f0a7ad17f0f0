/*
 * Turns console events into page-view paths joined with slashes and sends each through a static
 * GoogleAnalytics call. configure puts the referrer in custom-variable slot 1 and, when asked, a
 * per-install UUID in slot 2. The UUID is created once and kept in the installation preferences,
 * so later configure calls reuse it. Every event method builds its path from its arguments and
 * passes it to the private report helper; most also shorten package names through a shared Android
 * helper.
 */
package norrolio.gameconsole.services.impl;

import java.util.UUID;

import android.content.Context;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.IAnalyticsManager;

/**
 * Reports the console's events as Dalrodex page views ("Launch/Home/MoreGames/repka", ...) through
 * GoogleAnalytics, with the install referrer (and optionally an install UUID) as custom variables.
 */
public class DalrodexAnalytics implements IAnalyticsManager {

    /**
     * Custom-variable slots used by configure: the referrer in slot 1, the install UUID in slot 2.
     */
    private static final int REFERRER_VAR_INDEX = 1;
    private static final int UUID_VAR_INDEX = 2;
    private static final String UUID_KEY = "analytics.uuid";

    private final Context mContext;

    @Inject
    public DalrodexAnalytics(Context context) {
        mContext = context;
    }

    @Override
    public void configure(String trackId, String referrer, boolean useUUID) {
        Ln.d("Analytics configured: track id %s, referrer %s, uuid %b", trackId, referrer, useUUID);
        // A null referrer leaves slot 1 untouched rather than setting it.
        if (referrer != null) {
            GoogleAnalytics.setCustomVar(REFERRER_VAR_INDEX, "Referrer", referrer);
        }
        if (useUUID) {
            FilePref prefs = new FilePref(mContext, DalrodexSdk.INSTALLATION_PREFS_NAME);
            // The UUID is generated and committed only when none is stored yet, so it stays the
            // same across configure calls and launches.
            String uuid = prefs.getString(UUID_KEY, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString(UUID_KEY, uuid).commit();
            }
            GoogleAnalytics.setCustomVar(UUID_VAR_INDEX, "UUID", uuid);
        }
    }

    @Override
    public void launched(String screen, String source, String packageName) {
        // The package segment is added only when a package is given, e.g. screen Home, source
        // MoreGames and no package give Launch/Home/MoreGames.
        report("Launch/" + screen + "/" + source + (packageName != null ? "/" + shortName(packageName) : ""));
    }

    @Override
    public void MissionWallView() {
        report("MissionWall");
    }

    @Override
    public void MissionSelected(Mission mission, MissionSelectionSource source) {
        // source contributes its string form, so the reported path depends on how that value
        // renders as text.
        report("MissionWall/Select/" + source + "/" + mission.getGameId() + "/" + mission.getBadgeId());
    }

    @Override
    public void levelUpMoreMissions(Application app, int rank) {
        report("LevelUp/MoreMissions/" + shortName(app.getPackage()) + "/" + rank);
    }

    @Override
    public void levelUpShare(Application app, int rank) {
        report("LevelUp/Share/" + shortName(app.getPackage()) + "/" + rank);
    }

    @Override
    public void MissionCompleted(Application app, Mission mission) {
        report("Mission/Completed/" + shortName(app.getPackage()) + "/" + mission.getBadgeId());
    }

    @Override
    public void RankAchieved(ExperienceLevel level, String shortPackage) {
        // Unlike the other events, the caller passes the package already shortened.
        report("Rank/" + level.getRank() + "/" + shortPackage);
    }

    private static String shortName(String packageName) {
        return AndroidUtils.getShortenedPackageName(packageName);
    }

    private static void report(String page) {
        GoogleAnalytics.reportDalrodexAnalyticsPageView(page);
    }
}
