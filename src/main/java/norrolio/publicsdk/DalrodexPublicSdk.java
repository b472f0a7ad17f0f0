/*
 * Builds the settings for DalrodexSdk from fixed defaults, the host app's string resources and a
 * stored last-launch time, then forwards lifecycle events to DalrodexSdk's internal listener. One
 * DalrodexLifecycleListener is created lazily per process and reads its settings once, in its
 * constructor. onApplicationCreate starts analytics and then the internal listener.
 * onMainActivityCreate starts DalrodexSdk.init on its first call only and wraps the resulting
 * Future in a DalrodexInitTask, whose execute blocks until init finishes. onGameStart stores the
 * launch time, which is read back when settings are next built.
 */
package norrolio.publicsdk;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Ln;

public class DalrodexPublicSdk {

    private static final String EXTERNAL_APP_COMPILER_VERSION = "external";

    private static DalrodexLifecycleListener sLifeCycleListener;

    /**
     * Synchronized so that concurrent first calls create only one listener. The first caller's
     * context decides the Application, and contexts passed later are ignored.
     */
    public static synchronized DalrodexLifecycleListener getLifecycleListener(Context context) {
        if (sLifeCycleListener == null) {
            sLifeCycleListener = new DalrodexLifecycleListener((Application) context.getApplicationContext());
        }
        return sLifeCycleListener;
    }

    private static final String MOB_PARTNER_CAMPAIGN_ID = "558";
    private static final String PREF_NAME = "DalrodexPublicSdk";

    /**
     * Given to init in milliseconds through onMainActivityCreate, so 6 becomes 6000.
     */
    private static final int DEFAULT_INIT_TIMEOUT_SECONDS = 6;

    /**
     * Holds the value of System.currentTimeMillis() written by onGameStart, which is in
     * milliseconds since the epoch.
     */
    private static final String PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME = "last.game.launch.time.unixtime";

    public static class DalrodexLifecycleListener {
        private final DalrodexSdk.LifecycleListener mInternalListener;
        private final Application mApp;
        private final DalrodexSdk.Settings mSettings;
        /**
         * Stays null until onMainActivityCreate first runs, and is then shared by every
         * DalrodexInitTask that the listener returns.
         */
        private Future<DalrodexSdk.DalrodexInitResult> mInitResult;

        /**
         * Settings are read only here, so later resource changes or newly stored launch times are
         * not seen by this instance.
         */
        protected DalrodexLifecycleListener(Application application) {
            mInternalListener = DalrodexSdk.getLifecycleListener();
            mApp = application;
            mSettings = readSettings();
        }

        public void onApplicationCreate() {
            // Analytics is initialized with the track id that configureAnalytics wrote into
            // mSettings, before the internal listener receives onApplicationStart.
            GoogleAnalytics.init(mApp, mSettings.analyticsTrackId, 20, DalrodexSdk.isDebug());
            mInternalListener.onApplicationStart(mApp, mSettings);
        }

        private static final String TEST_MARKET_REFERRER = "utm_campaign=campaign_alpha_final&utm_source=source_alpha_final&utm_medium=medium_alpha_final&utm_term=term_alpha_final&utm_content=content_alpha_final";

        private void configureAnalytics(DalrodexSdk.Settings settings) {
            // The referrer comes from the installation prefs under "market.referrer". When nothing
            // is stored there, the fixed test referrer is sent instead.
            String referrer = new FilePref(mApp, DalrodexSdk.INSTALLATION_PREFS_NAME).getString(
                    "market.referrer", null);
            settings.analyticsTrackId = "UA-00000000-0";

            settings.analyticsReferrer = referrer == null ? TEST_MARKET_REFERRER : referrer;
            settings.useAnalyticsUUID = false;
        }

        private DalrodexSdk.Settings readSettings() {
            FilePref prefs = new FilePref(mApp, PREF_NAME);
            DalrodexSdk.Settings settings = new DalrodexSdk.Settings();
            // Falls back to 0 when onGameStart has never stored a time.
            settings.lastGameLaunchTime = prefs.getLong(PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME, 0L);
            settings.catalogCategory="Featured";
            settings.predefinedBadgesAssetsFile="predefined_badges.json";

            // The failure delay, random delay and sync interval values are passed unchanged to
            // DalrodexSdk, which interprets them.
            settings.initialFailureDelayMin=2;
            settings.failureRecedeFactor=1.5f;
            settings.maxFailureDelayMin=300;
            settings.minRandomDelaySec=0;
            settings.maxRandomDelaySec=60;
            settings.minMinutesBetweenSyncs=2;
            settings.periodicSyncMinutes=1500;
            // Evaluates to 10080 minutes.
            settings.maxMinutesFromLastLaunch = 7*24*60;    // stop synching after one week of inactivation
            settings.initDelaySeconds = DEFAULT_INIT_TIMEOUT_SECONDS;
            settings.mobPartnerCampaignId = MOB_PARTNER_CAMPAIGN_ID;
            configureAnalytics(settings);

            settings.welcomeNotificationUrl = "http://cdn.example/dalrodex_launch/getNotification";

            // getIdentifier returns 0 when the host app defines no string resource with this exact
            // name, and then the built-in default is used. The same pattern applies to each of the
            // six URLs below, so an app can override any of them by declaring a string of that
            // name.
            if (mApp.getResources().getIdentifier("UserDataUpdateUrl", "string", mApp.getPackageName())!= 0) {
                settings.userDataUpdateUrl = AndroidUtils.getResStringByName(mApp, "UserDataUpdateUrl");
            }
            else {
                settings.userDataUpdateUrl = "https://server.example/Services/ClientAccountService/json/UpdateUserData";
            }

            if (mApp.getResources().getIdentifier("UserDataLoginUrl", "string", mApp.getPackageName())!= 0) {
                settings.userDataLoginUrl = AndroidUtils.getResStringByName(mApp, "UserDataLoginUrl");
            }
            else {
                // The {clientUserId} and {idType} tokens stay in the string unfilled.
                settings.userDataLoginUrl = "https://server.example/Services/ClientAccountService/json/GetServerUserId?clientUserId={clientUserId}&idType={idType}";
            }

            if (mApp.getResources().getIdentifier("SyncCategoriesUrl", "string", mApp.getPackageName())!= 0) {
                settings.syncCategoriesUrl = AndroidUtils.getResStringByName(mApp, "SyncCategoriesUrl");
            }
            else {
                settings.syncCategoriesUrl = "https://server.example/services/CompressedCatalogService/json/GetCompressedTags?catalogName=Dalrodex_Launch";
            }

            if (mApp.getResources().getIdentifier("SyncResolutionsUrl", "string", mApp.getPackageName())!= 0) {
                settings.syncResolutionsUrl = AndroidUtils.getResStringByName(mApp, "SyncResolutionsUrl");
            }
            else {
                settings.syncResolutionsUrl = "http://cdn.example/dalrodex_launch/getallresolutions";
            }

            if (mApp.getResources().getIdentifier("SyncCatalogUrl", "string", mApp.getPackageName())!= 0) {
                settings.syncCatalogUrl = AndroidUtils.getResStringByName(mApp, "SyncCatalogUrl");
            }
            else {
                // The default keeps the positional %1$d and %2$d placeholders in the width and
                // height query values.
                settings.syncCatalogUrl = "https://server.example/services/CompressedCatalogService/json/GetCompressedApps?catalogName=Dalrodex_Launch&width=%1$d&height=%2$d&supportDiff=true";
            }

            if (mApp.getResources().getIdentifier("SyncMissionsUrl", "string", mApp.getPackageName())!= 0) {
                settings.syncMissionsUrl = AndroidUtils.getResStringByName(mApp, "SyncMissionsUrl");
            }
            else {
                settings.syncMissionsUrl = "https://server.example/services/CompressedCatalogService/json/GetCompressedMissions?catalogName=Dalrodex_Launch&supportDiff=true";
            }

            settings.remoteLoggerEnabled = true;
            settings.remoteLoggerUploadUrl = "https://server.example/services/LoggingService/WriteToLog";
            settings.remoteLoggerDumpSizeThresholdBytes = RemoteLogger.DEFAULT_LOG_DUMP_SIZE_THRESHOLD_BYTES;
            settings.remoteLoggerDumpTimeThresholdMs = RemoteLogger.DEFAULT_LOG_DUMP_TIME_THRESHOLD_MS;
            settings.remoteLoggerFileSizeLimitBytes = RemoteLogger.DEFAULT_LOG_FILE_SIZE_LIMIT_BYTES;
            // Evaluates to 4096 bytes.
            settings.remoteLoggerLogEntrySizeLimitBytes = 4*1024;
            settings.remoteLoggerCampaignId = "externalgame_log";
            settings.remoteLoggerCompilerVersion = EXTERNAL_APP_COMPILER_VERSION;

            return settings;
        }

        public void onGameExit() {
            mInternalListener.onGameExit();
        }

        public void onGameStart() {
            mInternalListener.onGameStart();
            FilePref prefs = new FilePref(mApp, PREF_NAME);
            // commit writes synchronously. The stored time only affects settings built by a
            // listener created after this point.
            prefs.edit().putLong(PREF_LAST_GAME_LAUNCH_TIME_UNIXTIME, System.currentTimeMillis()).commit();
        }

        public void onGamePause() {
            mInternalListener.onGamePause();

        }

        public DalrodexInitTask onMainActivityCreate() {
            //Set-up the service and get notifications.
            if(mInitResult == null){
                if(mApp == null || mSettings == null) throw new IllegalStateException("DalrodexSdk: onMainActivityCreate() was called before onApplicationCreate()");
                List<SyncAdapterProvider.SyncAdapterCategory> categoriesToUnblockAfterInit = Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.Notifications, SyncAdapterProvider.SyncAdapterCategory.Promotions);
                // init runs only while mInitResult is null, so repeated activity creations reuse
                // the same Future. The delay is converted from seconds to milliseconds, and
                // Notifications and Promotions are the categories to unblock once init completes.
                mInitResult = DalrodexSdk.init(mApp, mSettings.initDelaySeconds * 1000, categoriesToUnblockAfterInit);
            }

            // Every call returns a new wrapper, but all wrappers share one Future, so execute
            // returns the same result from any of them.
            return new DalrodexInitTask(mInitResult);
        }

    }

    public static class DalrodexInitTask {

        private final Future<DalrodexSdk.DalrodexInitResult> mInitResult;

        private DalrodexInitTask(Future<DalrodexSdk.DalrodexInitResult> initResult) {
            mInitResult = initResult;
        }

        /**
         * Blocks the calling thread until the init result is available.
         * Returns null if waiting for the result failed.
         */
        public DalrodexSdk.DalrodexInitResult execute() {
            try {
                // get has no timeout, so the calling thread waits as long as init takes.
                return mInitResult.get();
            }
            catch(InterruptedException e) {
                Ln.e(e, "DalrodexInitTask getResult exception");
            }
            catch(ExecutionException ee) {
                Ln.e(ee, "DalrodexInitTask getResult exception");
            }
            // Reached after an interrupt or after init threw, so callers must handle null.
            return null;
        }
    }

}
