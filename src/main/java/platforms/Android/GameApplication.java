/*
 * Application startup that opens file-backed preferences, starts analytics, caches the
 * AssetManager, builds the SDK settings from string resources, loads game data, installs an
 * exception handler and starts the SDK lifecycle, in that order. attachBaseContext runs before
 * onCreate and enables logging. The static fields give other code the assets, preferences and
 * version numbers, but they are only set during onCreate.
 */
package platforms.Android;

import LorlaTro.tools.Configuration;
import LorlaTro.tools.Log;
import LorlaTro.tools.Variables;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.L;
import norrolio.common.utils.Ln;

public class GameApplication extends Application {
	/**
	 * Preference key read by lastGameLaunchTime.
	 */
	public static final String LAST_LAUNCH_TIME_KEY = "platforms.Android.LorlaTro.LAST_LAUNCH_TIME_KEY";
	/**
	 * A new random id is made for each Application instance, so each process start gets a
	 * different value.
	 */
	private final String mAppSessionId = UUID.randomUUID().toString();
	public static FilePref sSharedPreferences = null;
	private static AssetManager mAssets;
	public static int sVersionMajor;
	public static int sVersionMinor;
	public static int sVersionBuild;
	
	public Handler mHandler;
	
	private DalrodexSdk.Settings mSettings;

	public static final InputStream openInputStream(String filename) throws IOException {
		// AssetManager paths are relative, so one leading slash is dropped: "/data/a.bin" opens
		// "data/a.bin". mAssets must already be set by onCreate.
		if (filename.startsWith("/")) {
			filename = filename.substring(1);
		}
		
		return mAssets.open(filename);
	}

	public static final long lastGameLaunchTime() {
		// Returns 0 when no launch time has been stored. sSharedPreferences must already be
		// created by onCreate.
		return sSharedPreferences.getLong(LAST_LAUNCH_TIME_KEY, 0);
	}

	@Override
	public void onCreate() {
		final long onCreateStartTimestamp = System.currentTimeMillis();
		
		// Created first because initSettings reads lastGameLaunchTime through these preferences.
		sSharedPreferences = new FilePref(this, "momins.game"); 
		
		initAnalytics();

		// Set before the settings and game data are loaded below, so openInputStream works from
		// here on.
		mAssets = getAssets();
		initSettings();
		initGameData();
		DalrodexSdk.setUncaughtExceptionHandler(new SimpleExceptionHandler());
		// Runs last because it hands the settings built by initSettings to the SDK listener.
		initDalrodex();

		final long timeSpentInOnCreate = System.currentTimeMillis() - onCreateStartTimestamp;
		L.d("GameApplication.onCreate() took: %dms", timeSpentInOnCreate);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		Ln.init(this);
		L.enable(AndroidUtils.getShortenedPackageName(getPackageName()));
	}

	private void initGameData() {
		int[] versions = AndroidUtils.getMyVersion(this);
		// AndroidUtils.getMyVersion must return at least three entries, or this throws
		// ArrayIndexOutOfBoundsException.
		sVersionMajor = versions[0];
		sVersionMinor = versions[1];
		sVersionBuild = versions[2];
		
		PersistenceStorage.setContext(this);
		
		Variables.loadArrays();
		
		// A configuration load failure is logged and startup continues without it.
		try {
			Configuration.loadConfiguration();
		} catch (Exception ex) {
			Log.e("Unable to load game configuration", ex, "");
		}
	}
	
	private void initDalrodex() {
		DalrodexSdk.LifecycleListener listener = DalrodexSdk.getLifecycleListener();
		// With no lifecycle listener, neither the debug flag is set nor the SDK started.
		if (listener != null) {
			DalrodexSdk.setDebug(AndroidUtils.isDebuggable(this));
			listener.onApplicationStart(this, mSettings);
		}
	}
	
	private void initSettings() {
		mSettings = new DalrodexSdk.Settings();
		// Integer.parseInt and Float.parseFloat below throw NumberFormatException on a non-numeric
		// resource string, which aborts onCreate. Boolean.parseBoolean yields false for anything
		// but "true", case-insensitively.
		mSettings.lastGameLaunchTime = GameApplication.lastGameLaunchTime();
		mSettings.catalogCategory = AndroidUtils.getResStringByName(this, "CatalogMainCategoryName");
		mSettings.remoteLoggerEnabled = Boolean.parseBoolean(AndroidUtils.getResStringByName(this, "RemoteLoggerEnabled"));
		mSettings.remoteLoggerUploadUrl = AndroidUtils.getResStringByName(this, "RemoteLoggerUrl");
		mSettings.remoteLoggerDumpSizeThresholdBytes = Integer.parseInt(AndroidUtils.getResStringByName(this, "RemoteLoggerDumpSizeThresholdBytes"));
		mSettings.remoteLoggerDumpTimeThresholdMs = Integer.parseInt(AndroidUtils.getResStringByName(this, "RemoteLoggerDumpTimeThresholdMs"));
		mSettings.remoteLoggerFileSizeLimitBytes = Integer.parseInt(AndroidUtils.getResStringByName(this, "RemoteLoggerFileSizeLimitBytes"));
		mSettings.remoteLoggerLogEntrySizeLimitBytes = Integer.parseInt(AndroidUtils.getResStringByName(this, "RemoteLoggerEntrySizeLimitBytes"));
		mSettings.remoteLoggerCampaignId = AndroidUtils.getResStringByName(this, "RemoteLoggerCampaignId");
		mSettings.remoteLoggerCompilerVersion = AndroidUtils.getResStringByName(this, "RemoteLoggerCompilerVersion");
		mSettings.remotelyControlledVarsEnabled = Boolean.valueOf(AndroidUtils.getResStringByName(this, "RemotelyControlledVarsEnabled"));
		mSettings.gameId = AndroidUtils.getResStringByName(this, "RemoteVariablesGameId");
		mSettings.remotelyControlledVarsDownloadUri = AndroidUtils.getResStringByName(this, "RemoteVariablesUrl");
		mSettings.predefinedBadgesAssetsFile = "predefined_badges.json"; 
		mSettings.initialFailureDelayMin = Integer.parseInt(AndroidUtils.getResStringByName(this, "SyncInitialFailureDelayMin"));
		mSettings.failureRecedeFactor = Float.parseFloat(AndroidUtils.getResStringByName(this, "SyncFailureRecedeFactor"));
		mSettings.maxFailureDelayMin = Integer.parseInt(AndroidUtils.getResStringByName(this, "SyncMaxFailureDelayMin"));
		mSettings.minRandomDelaySec = Integer.parseInt(AndroidUtils.getResStringByName(this, "SyncMinRandomDelaySec"));
		mSettings.maxRandomDelaySec = Integer.parseInt(AndroidUtils.getResStringByName(this, "SyncMaxRandomDelaySec"));
		mSettings.minMinutesBetweenSyncs = Integer.parseInt(AndroidUtils.getResStringByName(this, "SyncMinMinutesBetweenSyncs"));
		mSettings.periodicSyncMinutes = Integer.parseInt(AndroidUtils.getResStringByName(this, "SyncPeriodicSyncMinutes"));
		mSettings.maxMinutesFromLastLaunch = Integer.parseInt(AndroidUtils.getResStringByName(this, "SyncMaxMinutesFromLastLaunch"));
		mSettings.initDelaySeconds = 0;
		mSettings.mobPartnerCampaignId = AndroidUtils.getResStringByName(this, "MobPartnerCampaignId");
		
		// Fills the analytics fields of the same settings object before the remaining URLs are
		// read.
		configureAnalytics(mSettings);
		
		mSettings.welcomeNotificationUrl = AndroidUtils.getResStringByName(this, "WelcomeNotificationsDownloadUrl");
		mSettings.userDataUpdateUrl = AndroidUtils.getResStringByName(this, "UserDataUpdateUrl");
		mSettings.userDataLoginUrl = AndroidUtils.getResStringByName(this, "UserDataLoginUrl");
		mSettings.syncCategoriesUrl = AndroidUtils.getResStringByName(this, "SyncCategoriesUrl");
		mSettings.syncResolutionsUrl = AndroidUtils.getResStringByName(this, "SyncResolutionsUrl");
		mSettings.syncCatalogUrl = AndroidUtils.getResStringByName(this, "SyncCatalogUrl");
		mSettings.syncMissionsUrl = AndroidUtils.getResStringByName(this, "SyncMissionsUrl");
		mSettings.gameId = AndroidUtils.getResStringByName(this, "RemoteVariablesGameId");
		mSettings.remotelyControlledVarsDownloadUri = AndroidUtils.getResStringByName(this, "RemoteVariablesUrl");
	}
	
	private void configureAnalytics(DalrodexSdk.Settings settings) {
		FilePref installationData = new FilePref(this, DalrodexSdk.INSTALLATION_PREFS_NAME);
		// The stored install referrer is used when present. Otherwise a fixed organic campaign
		// string stands in.
		String referrer = installationData.getString("market.referrer", null);
		
		settings.analyticsTrackId = "UA-XXXXXXXX-X";
		settings.analyticsReferrer = referrer == null ? "utm_campaign=organic&utm_source=organic&utm_medium=organic&utm_term=organic&utm_content=organic" : referrer;
		
		settings.useAnalyticsUUID = false;
	}

	private void initAnalytics() {
		final String appUrl = "UA-XXXXXXXX-X"; 
		final int dispatchInterval = 20;
		boolean debug = true;
		// Runs at the start of onCreate, before the settings and game data are loaded.
		GoogleAnalytics.init(this, appUrl, dispatchInterval, debug );
	}
}
