/*
 * Holds the SDK's static state and runs its startup and user-data sync flow. A host calls
 * getLifecycleListener().onApplicationStart first. That call stores services, registers views,
 * sync adapters and bootstrappers, and builds the migration task. Only then may init be called,
 * since init and the preference helpers read what onApplicationStart stored. init runs bootstrap,
 * the old-data migration, billing setup and a user-data-down sync on a worker thread, and reports
 * the worse outcome through a Future. requestUserSync is the common path for user-data syncs,
 * which the pause, exit and crash callbacks and updateUserDataIfNeeded drive around game sessions,
 * and migration and init share mTriedToSync and mSyncTimeout so that a sync requested during
 * migration is re-issued when migration ends.
 */
package norrolio.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Exchanger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import mobpartner.ad.sdk.MobPartnerSDK;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.billing.GooglePlayBilling;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.logger.faults.SimpleExceptionHandler;
import norrolio.common.mvc.INavigationManager;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.CollectionUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.common.utils.StrictModeDisabler;
import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.BadgeUnlockedMessage;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.MissionUpdatedMessage;
import norrolio.gameconsole.core.models.messages.NewMissionMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.BootstrapService;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGameSocialService;
import norrolio.gameconsole.services.IWelcomeNotificationManager;
import norrolio.gameconsole.services.NoServiceInstalledException;
import norrolio.gameconsole.services.SocialService2;
import norrolio.gameconsole.services.SocialServiceFactory;
import norrolio.gameconsole.services.impl.WelcomeNotificationManager;
import norrolio.gameconsole.sync.CatalogSyncAdapter;
import norrolio.gameconsole.sync.MissionsSyncAdapter;
import norrolio.gameconsole.sync.RemotelyControlledVarsSyncAdapter;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.gameconsole.sync.UserDataUpSyncAdapter;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.MissionWallDrawerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds Dalrodex SDK global settings and utility methods
 */
public class DalrodexSdk {
	/**
	 * Extra value for a pending intent, to let the game know from what scenario was it launched
	 */
	public static final String GAME_LAUNCH_SOURCE_EXTRA = "game.launch.source";

	/**
	 * Launch from game launcher activity
	 */
	public static final String LAUNCH_EVENT_GAME_LAUNCHER = "launchEvent_gameFromLauncher";

	/**
	 * Launch from the notification
	 */
	public static final String LAUNCH_EVENT_GAME_NOTIFICATION = "launchEvent_gameNotification";

	/**
	 * Launch from More Games activity in dashboard
	 */
	public static final String LAUNCH_EVENT_MORE_GAMES = "launchEvent_moreGames";

    /**
     * Launch from a mission page
     */
    public static final String LAUNCH_EVENT_MISSION_PAGE = "launchEvent_gameMissionPage";

	/**
	 * Launch from the "Exit" dialog
	 */
	public static final String LAUNCH_EVENT_EXIT_GAME = "launchEvent_exitGame";

    public static final String SHOW_GAME_PAGE_ACTION = "norrolio.common.DalrodexSdk.SHOW_GAME_PAGE_ACTION";

	public static final String BUNDLED_LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";
	public static final String BUNDLED_PACKAGE_NAME_KEY = "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY";
	/**
	 * Flag to determine if current running game is running in dalrodex
	 */
	public static boolean mGameRunning = false;
	/**
	 * Single shared instance handed out by getLifecycleListener; its onApplicationStart fills most
	 * of the static fields below, so the host must call it before anything else here.
	 */
	private static LifecycleListener myLifecycleListener = new SdkLifecycleListener();

	/**
	 * Compared by isStandalone, and looked up by the migration task to read the installed
	 * standalone app's version code.
	 */
	public static final String DALRODEX_STANDALONE_PACKAGE_NAME = "dalrodex.norrolio.gameconsole.com";

	public static final String EXTERNAL_DIRECTORY = ".norrolio_dalrodex";

	/**
	 * Preference key for the last time the SDK has been launched
	 */
	private static final String PREF_LAST_TIME_SDK_LAUNCHED = "DalrodexSDK.LastTimeSDKLaunched";

    /**
     * Set on game exit; when true, {@link #updateUserDataIfNeeded()} performs a user data sync.
     */
	private static final String PREF_SHOULD_UPDATE_USER_DATA = "DalrodexSDK.ShouldUpdateUserData";

	/**
	 * Stored in the general prefs; importOldUserData runs its full migration step only once this
	 * is true.
	 */
	private static final String KEY_FULL_SYNC_PERFORMED = "FullSyncPerformed";

    public static final String GENERAL_PREFS_NAME = "momins.game";

    public static final String INSTALLATION_PREFS_NAME = "installation";

    /**
     * Names of shared cloud variables; importOldUserData treats a value of exactly 1 as that step
     * being done and writes 1 after finishing it.
     */
    protected static final String CLOUD_VAR_BASIC_DATA_MIGRATED = "##BasicDataMigrated##";
	protected static final String CLOUD_VAR_ALL_DATA_MIGRATED = "##AllDataMigrated##";

	/**
	 * Highest version code of the standalone Dalrodex app whose user data gets migrated
	 */
	private static final int MAX_OLD_PS_VERSION_CODE = 37;

	/**
	 * Set at the start of onApplicationStart; the analytics runnables read the connection type
	 * from it, so they rely on that call having happened.
	 */
	private static Application sApp;
	/**
	 * Created in onApplicationStart or lazily by setFullSyncPerformed; the other preference
	 * helpers read it without a null check.
	 */
	private static FilePref mAppPrefs;
	private static SyncService mSyncService;
    /**
     * Copied from Settings.initDelaySeconds in onApplicationStart and stays 0 until then.
     */
    public static int DEFAULT_SYNC_INIT_TIMEOUT_SECONDS;
	/**
	 * Filled with the injected default by initRemoteLogger only while still null, so a host
	 * handler must be set before onApplicationStart to take effect.
	 */
	private static Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;
	private static ICatalogService mCatalogService;
	private static IAccountService mAccountService;
	private static String sBillingPublicKey;
	private static GooglePlayBilling sGooglePlayBilling;
	private static BootstrapService sBootstrapService;
	/**
	 * Created once by getPackageStateChangedObserver and returned again on later calls.
	 */
	private static IObserver<PackageStateEventArgs> mPackageStateChangedObserver;
	/**
	 * Set by init's sync step and cleared by lockSync; unlockSync re-issues a sync with
	 * mSyncTimeout only while this is true.
	 */
	private static boolean mTriedToSync = false;
	private static long mSyncTimeout = 0;
    /**
     * Set when init's wait for the sync result expires and reset at the start of each init sync;
     * read through isInitTimedOut.
     */
    private static final AtomicBoolean sInitTimedOut = new AtomicBoolean(false);
	/**
	 * Passed to the remote logger in initRemoteLogger, so setDebug must be called before
	 * onApplicationStart to reach it.
	 */
	private static boolean sDebug;
    /**
     * Set by the migration's connection callback and used there for the coin balance, game UID and
     * badge queries.
     */
    private static IGameSocialService mSocialService;
	/**
	 * Built in onApplicationStart and run by init's bootstrap step; it is null until
	 * onApplicationStart runs.
	 */
	private static Runnable sMigrationTask;

    public static final int MAX_ALLOWED_AWARD_VALUE = 745000;

    public static FilePref getAppPref() {
        return mAppPrefs;
    }

    /**
     * Creates the general prefs on demand, so this also works when it is called before
     * onApplicationStart has created them.
     */
    public static void setFullSyncPerformed(Context context, boolean status) {
        if(mAppPrefs == null) {
            mAppPrefs = new FilePref(context, GENERAL_PREFS_NAME);
        }
        mAppPrefs.edit().putBoolean(KEY_FULL_SYNC_PERFORMED, status).commit();
    }

    /**
     * Read by importOldUserData before its full step; it is false when never written.
     */
    private static boolean getFullSyncPerformed() {
        return mAppPrefs.getBoolean(KEY_FULL_SYNC_PERFORMED, false);
    }

    /**
     * Sets {@link Thread.UncaughtExceptionHandler} for the whole Dalrodex SDK.
     * If not provided, a {@link SimpleExceptionHandler} is used when the remote logger is enabled.
     *
     * A convenient place to set this handler is in {@link Application}, in {@link Application#onCreate()}
     */
    public static void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        mUncaughtExceptionHandler = handler;
    }

	public static final IAccountService getAccountService() {
		return mAccountService;
	}

	public static final ICatalogService getCatalogService() {
		return mCatalogService;
	}

	public static final SyncService getSyncService() {
		return mSyncService;
	}

	/**
	 * Get lifecycle observer for the DalrodexSDK
	 * 
	 * @return lifecycle observer
	 */
	public static final LifecycleListener getLifecycleListener() {
		return myLifecycleListener;
	}

	/**
	 * Clears any earlier record of an init sync request and calls allowSyncOf with an empty
	 * category list; unlockSync later reopens UserDataDown.
	 */
	private static void lockSync() {
		mTriedToSync = false;
		mSyncTimeout = 0;
		mSyncService.allowSyncOf();
	}

	/**
	 * Reopens UserDataDown and, if init requested a sync after lockSync, runs one now with id 0
	 * and the timeout init recorded. importOldUserData reaches this after its connected callback,
	 * on disconnect, or straight away when no connection will be made.
	 */
	private static void unlockSync() {
		mSyncService.allowSyncOf(SyncAdapterCategory.UserDataDown);
		if (mTriedToSync) {
			mSyncService.syncNow(0, true, mSyncTimeout);
		}
	}

	/**
	 * Copies data from the older standalone app while sync is held back: lockSync runs first and
	 * each exit path calls unlockSync. Inside the connection callback, two shared cloud variables
	 * tell whether the basic step (coins and experience) and the full step were already done.
	 * Badges from the asset mapping are migrated whenever either step runs in this pass.
	 */
	private static void importOldUserData(final Application app, final String badgesFilename) {
		lockSync();

        final SocialService2 socialService2 = new SocialService2(app);
		final MoDi injector = MoDi.getInjector(app);
		final IAwardsManager awardsManager = injector.getInstance(IAwardsManager.class);
		final IAppManager appManager = injector.getInstance(IAppManager.class);
		final IResourceHelper resourceHelper = injector.getInstance(IResourceHelper.class);
		final IMissionRepository missionRepository = injector.getInstance(IMissionRepository.class);
		// Held in an AtomicBoolean because the anonymous callback has to change it; it only picks
		// the Basic or Full label for the analytics page view.
		final AtomicBoolean isDoingBasicMigration = new AtomicBoolean(true);
 		// A false result means no connection will be made and the callback never runs, so the
 		// check after this call releases sync instead.
 		boolean isSuccessful = SocialServiceFactory.getSocialService(app,
                new SocialServiceFactory.IConnectionCallback() {
			@Override
			public void onServiceConnected(IGameSocialService socialService) {
				// Kept in the static field so the rest of the callback uses the connected service
				// for coin, game UID and badge calls.
				mSocialService = socialService;
				try {

					boolean shouldMigrateBadges = false;

                    boolean basicMigration;
					try {
                        // Only an exact value of 1 counts as done; a missing service counts as not
                        // done, so the step is attempted.
                        basicMigration = socialService2.getSharedCloudVariable(CLOUD_VAR_BASIC_DATA_MIGRATED) == 1;
                        if(Ln.isDebugEnabled()){
                            Ln.d("Performed basic migration ? %b", basicMigration);
                        }
					} catch ( NoServiceInstalledException e ) {
						basicMigration = false;
					}

                    boolean fullMigration;
					try {
                        fullMigration = socialService2.getSharedCloudVariable(CLOUD_VAR_ALL_DATA_MIGRATED) == 1;
                        if(Ln.isDebugEnabled()){
                            Ln.d("Performed full migration ? %b", fullMigration);
                        }
					} catch ( NoServiceInstalledException e ) {
						fullMigration = false;
					}

					// Basic migration if basic data wasn't migrated.
					if (!basicMigration) {
                        if(Ln.isDebugEnabled()){
                            Ln.d("Doing basic migration");
                        }
						// Takes the old coin balance from the connected service and the old
						// experience points from SocialService2 and hands both to the awards
						// manager. The basic flag is written only after these calls, so an
						// exception here leaves the step to run again on a later pass.
						int oldCoins = mSocialService.queryCoinBalance();
						awardsManager.setCoinBalance(IAwardsManager.CoinType.Regular, oldCoins);
						int oldXp = socialService2.getPlayerXp();
						awardsManager.setExperiencePoints(oldXp);
						HashMap<String, Float> cloudVars = new HashMap<String, Float>();
						cloudVars.put(CLOUD_VAR_BASIC_DATA_MIGRATED, 1f);

                        socialService2.setAllCloudVariables(cloudVars, true);

						shouldMigrateBadges = true;
					}

					// Full migration once a full sync has been performed.
					if (!fullMigration) {
						// The full step waits until setFullSyncPerformed(true) has been stored,
						// and until then each pass skips it. For example, with the basic flag at 0
						// and a full sync done, both steps run in this pass and the page view is
						// labelled Full.
						if ( getFullSyncPerformed() ) {
                            if(Ln.isDebugEnabled()){
                                Ln.d("Doing full migration");
                            }
							shouldMigrateBadges = true;
							HashMap<String, Float> cloudVars = new HashMap<String, Float>();
							cloudVars.put(CLOUD_VAR_ALL_DATA_MIGRATED, new Float(1));

                            socialService2.setAllCloudVariables(cloudVars, true);

							isDoingBasicMigration.set(false);
						}
					}

					if (shouldMigrateBadges) {

						// The asset is a JSON object whose keys are game package names and whose
						// values are arrays of badge names; a parse error drops to the outer catch
						// and is reported as a failure.
						JSONObject object = loadPredefinedBadgeMapping(resourceHelper, badgesFilename);

						Iterator<String> iter = object.keys();
						while (iter.hasNext()) {
							String appName = iter.next();
							JSONArray badges = object.getJSONArray(appName);

							norrolio.gameconsole.core.models.Application gameApp;
							try {
								// A game that fails to load or is not in the local repository is
								// skipped, and the remaining games still migrate.
								gameApp = appManager.getLocalRepository().getByPackage(appName);
							} catch ( IOException e ) {
								Ln.e(e, "Data Migration: Cannot load app %s from repository", appName);
								continue;
							}

							if (gameApp == null) {
                                if(Ln.isDebugEnabled()){
                                    Ln.d("Migration - App %s not found in local repository - can't continue", appName);
                                }
								continue;
							}

							// Switches the connected service to this game so the isBadgeUnlocked
							// calls below answer for it.
							mSocialService.setGameUID(appName);
                            if(Ln.isDebugEnabled()){
                                Ln.d("Migration - number of badges to unlock: %d",badges.length());
                            }
							// Each completed mission is handed to this adapter as well as saved in
							// the mission repository.
							UserDataDownSyncAdapter userDataDownSyncAdapter = injector
									.getInstance(UserDataDownSyncAdapter.class);
							for ( int i = 0; i < badges.length(); i++ ) {
								final String badgeName = badges.getString(i);

								// Only badges unlocked in the old app change anything; locked ones
								// are left as they are.
								boolean isUnlocked = mSocialService.isBadgeUnlocked(badgeName);

                                if(Ln.isDebugEnabled()) {
                                    Ln.d("Migration - badge %s unlock state in PS1: %b", badgeName, isUnlocked);
                                }

								if (isUnlocked) {
									// A badge is matched to a mission of this game; when no such
									// mission is available now, the badge is skipped and only
									// logged.
									final Mission missionToComplete = awardsManager.getMission(gameApp,
											badgeName);

									if(missionToComplete != null){
										missionToComplete.setCompleted(true);
										missionRepository.update(missionToComplete);
										userDataDownSyncAdapter.addCompletedMission(missionToComplete);
                                        if(Ln.isDebugEnabled()){
                                            Ln.d("Migration - badge %s is now unlocked in PS2", badgeName);
                                        }
									} else if(Ln.isDebugEnabled()) {
                                        Ln.d("Migration - badge %s is NOT unlocked in PS2 because it's mission is not available at the moment.", badgeName);
									}
								}

							}

						}
						// Success is reported only when badges were processed; a pass where both
						// flags were already set reports nothing.
						GoogleAnalytics.reportDalrodexAnalyticsPageView("Migration/"
								+ ( isDoingBasicMigration.get() ? "Basic" : "Full" ) + "/Success");
					}

				} catch ( Exception exc ) {
					// Exceptions from cloud variables, the asset, JSON parsing or the repositories
					// land here; flags written before the failure stay written.
					GoogleAnalytics.reportDalrodexAnalyticsPageView("Migration/"
							+ ( isDoingBasicMigration.get() ? "Basic" : "Full" ) + "/Failure");
					Ln.e(exc, "Migration error");
				}

				// Runs after both success and caught failure, so the init sync recorded during
				// migration gets re-issued.
				unlockSync();
			}

			@Override
			public void onServiceDisconnected() {
				// A dropped connection also releases sync so it does not stay held back.
				unlockSync();
			}
		});

		if (!isSuccessful) {
			unlockSync();
		}
	}

	/**
	 * Reads the asset as text through the resource helper and parses it; malformed content throws
	 * JSONException to the caller.
	 */
	private static JSONObject loadPredefinedBadgeMapping(IResourceHelper resourceHelper, String filename)
			throws JSONException {
		String content = resourceHelper.readAsset(filename);
		return new JSONObject(content);
	}

	/**
	 * Initializes Dalrodex SDK. <br/>
	 * <br/>
	 * This initialization includes bootstrap and a synchronization with the
	 * server.
	 * 
	 * @param app
	 *            the application
	 * @param timeoutMilliseconds
	 *            timeout in milliseconds for the synchronization
	 * @param categoriesToUnblockAfterSync
	 *            list of sync categories that should be unblocked after the
	 *            synchronization is completed
	 * @return future of the {@link DalrodexInitResult}
	 */
	public static Future<DalrodexInitResult> init(final Application app, final int timeoutMilliseconds,
			final List<SyncAdapterCategory> categoriesToUnblockAfterSync) throws IllegalStateException {

		// Requires onApplicationStart to have run: setLastDalrodexSDKLaunched uses mAppPrefs and
		// the bootstrap step runs sMigrationTask, and both are set there.
		final MoDi injector = MoDi.getInjector(app);

		// Stamps the launch time on the calling thread before any background work starts.
		setLastDalrodexSDKLaunched();

		// A new single-thread executor per call; shutting it down right after submit lets its
		// thread end once the task finishes, while the returned Future still delivers the result.
		final ExecutorService service = Executors.newSingleThreadExecutor();
		Future<DalrodexInitResult> result = service.submit(new Callable<DalrodexInitResult>() {
			@Override
			public DalrodexInitResult call() throws Exception {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				DalrodexInitResult currentResult;
				// Integer.MAX_VALUE is passed as the bootstrap timeout, about 24.8 days if read as
				// milliseconds.
				if ( bootstrap(Integer.MAX_VALUE) ) {
					currentResult = DalrodexInitResult.SUCCESS;
				} else {
					currentResult = DalrodexInitResult.FAILURE;
				}

				// init google play billing
				if ( sBillingPublicKey != null ) {
					// Billing is created and initialised only when onApplicationStart stored a
					// public key; otherwise getGooglePlayBilling keeps returning null.
					sGooglePlayBilling = MoDi.getInjector(app).getInstance(GooglePlayBilling.class);
					sGooglePlayBilling.init(sBillingPublicKey);
				}

				// The sync runs even when bootstrap failed, so both outcomes are known before one
				// is chosen.
				DalrodexInitResult syncResult = sync();

				// yield the worse of the bootstrap and sync results
				if(syncResult.compareTo(currentResult) < 0) {
					// The enum order is INTERRUPTED, FAILURE, TIMEOUT, SUCCESS, so a lower ordinal
					// is worse. Example: bootstrap SUCCESS with sync TIMEOUT gives TIMEOUT, while
					// bootstrap FAILURE with sync TIMEOUT keeps FAILURE.
					currentResult = syncResult;
				}

				return currentResult;
			}

			// Bootstraps only when not already done, then runs the migration task on this worker
			// thread. A bootstrap IOException returns false before migration. A migration that
			// runs leaves the bootstrap counted as a success.
			private boolean bootstrap(long timeout) {
				BootstrapService bootstrapService = injector.getInstance(BootstrapService.class);
				if ( !bootstrapService.isBootstrapped() ) {
					try {
						if (Ln.isVerboseEnabled()) Ln.v("Bootstrapping");

						bootstrapService.bootstrap(timeout);
					} catch ( IOException e ) {
						Ln.e(e, "Bootstrap activate failed with exception");
						return false;
					}
				} else {
					if (Ln.isVerboseEnabled()) Ln.v("Already bootstrapped");
				}

				// migrate old user data
				sMigrationTask.run();

				return true;
			}

			// Requests a user-data-down sync and blocks this worker until the sync's callback
			// hands over its result or the timeout passes.
			private DalrodexInitResult sync() {

				final int initSyncId = new Random(System.currentTimeMillis()).nextInt();
				// Each callback below exchanges its result against this thread's exchange(null),
				// so this thread receives the result and the callback thread receives null.
				final Exchanger<DalrodexInitResult> exchanger;
				exchanger = new Exchanger<DalrodexInitResult>();
				// Each path through the try below assigns this again; this value is only the
				// initial assignment.
				DalrodexInitResult result = DalrodexInitResult.SUCCESS;

                if(Ln.isDebugEnabled()){
                    Ln.d("Dalrodex init sync id: %d", initSyncId);
                }

				// Each of the three callbacks reports the outcome with the connection type, then
				// blocks in exchange until the init thread or the late waiter takes its value.
				Runnable onSuccess = new Runnable() {
					@Override
					public void run() {
						GoogleAnalytics
								.reportDalrodexAnalyticsPageView("Sync/Preroll/Success/conn="
										+ AndroidUtils.getConnectionType(sApp.getApplicationContext()));
						try {
							exchanger.exchange(DalrodexInitResult.SUCCESS);
						} catch ( InterruptedException e ) {
							if (Ln.isDebugEnabled()) Ln.d(e, "Interrupted!");
						}
					}
				};
				Runnable onFailure = new Runnable() {
					@Override
					public void run() {
						GoogleAnalytics
								.reportDalrodexAnalyticsPageView("Sync/Preroll/Failure/conn="
										+ AndroidUtils.getConnectionType(sApp.getApplicationContext()));
						try {
							exchanger.exchange(DalrodexInitResult.FAILURE);
						} catch ( InterruptedException e ) {
							if (Ln.isDebugEnabled()) Ln.d(e, "Interrupted!");
						}
					}
				};
				Runnable onTimeout = new Runnable() {
					@Override
					public void run() {
						GoogleAnalytics
								.reportDalrodexAnalyticsPageView("Sync/Preroll/Timeout/conn="
										+ AndroidUtils.getConnectionType(sApp.getApplicationContext()));
						try {
							exchanger.exchange(DalrodexInitResult.TIMEOUT);
						} catch ( InterruptedException e ) {
							if (Ln.isDebugEnabled()) Ln.d(e, "Interrupted!");
						}
					}
				};

				if (Ln.isVerboseEnabled()) Ln.v("Syncing user data from Dalrodex init...");

				// Reset before each request so a timeout from an earlier init does not stay
				// visible.
				sInitTimedOut.set(false);
				// Recorded so that, if migration is holding sync back, unlockSync re-issues the
				// sync with the same timeout.
				mTriedToSync = true;
				mSyncTimeout = timeoutMilliseconds;

				// categoriesToUnblockAfterSync is passed on as the list that is reopened when this
				// sync ends with the blocked set unchanged.
				requestUserSync(false, categoriesToUnblockAfterSync, onSuccess, onFailure, onTimeout,
						timeoutMilliseconds);

				try {
					if (Ln.isDebugEnabled()) Ln.d("Waiting for exchange...");
					// Waits at most mSyncTimeout milliseconds, the same value handed to the sync.
					// Example: with 5000, a callback arriving after five seconds misses this
					// exchange.
					result = exchanger.exchange(null, mSyncTimeout, TimeUnit.MILLISECONDS);
				} catch ( InterruptedException e ) {
					// An interrupted worker yields INTERRUPTED, the lowest result, so call()
					// returns it whatever bootstrap gave.
					result = DalrodexInitResult.INTERRUPTED;
				} catch ( TimeoutException e ) {
					// On timeout the result is TIMEOUT, and a one-off background thread waits for
					// the late callback so that the callback's exchange finds a partner instead of
					// blocking its thread.
					result = DalrodexInitResult.TIMEOUT;
                    sInitTimedOut.set(true);
					// keep waiting in the background so the late sync callback can complete its exchange
					ExecutorService lateExchangeExecutor = Executors.newSingleThreadExecutor();
					lateExchangeExecutor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								DalrodexInitResult lateResult = exchanger.exchange(null);
								if (Ln.isDebugEnabled()) Ln.d("Dalrodex sync has finished later, probably due to late catalog sync with result: %s", lateResult);
							} catch ( InterruptedException e ) {
							}
						}
					});
					// Shutdown only stops new tasks; the waiter already submitted still runs to
					// completion.
					lateExchangeExecutor.shutdown();
				} finally {
					if (Ln.isDebugEnabled()) Ln.d("Exchange completed with result: %s", result);
				}

				return result;
			}
		});
		service.shutdown();
		return result;
	}

	/**
	 * Builds the observer only once: it keeps the appManager from the first call, and later calls
	 * return the stored observer.
	 */
	private static IObserver<PackageStateEventArgs> getPackageStateChangedObserver(Application applicationContext) {
		final IAppManager appManager = MoDi.getInjector(applicationContext).getInstance(IAppManager.class);
		final IAnalyticsManager analyticsManager = MoDi.getInjector(applicationContext).getInstance(IAnalyticsManager.class);
		if ( mPackageStateChangedObserver == null ) {
			mPackageStateChangedObserver = new IObserver<PackageStateEventArgs>() {
				@Override
				public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs eventArgs) {
					norrolio.gameconsole.core.models.Application app = null;

					try {
						// Looks the package up in the local repository; a lookup error is logged
						// and handled like an unknown package.
						app = appManager.getLocalRepository().getByPackage(eventArgs.getPackageName());
					} catch (IOException e) {
						Ln.e(e);
					}

					if ( app != null ) {
						try {
                            if(Ln.isDebugEnabled()){
                                Ln.d("Updating app installed state of app %s", app.toString());
                            }

                            // Only packages found in the local repository get their app state
                            // updated; others are ignored.
                            appManager.updateAppState(app);
						} catch (IOException e) {
							Ln.e(e, "Failed to update the app [%s] state after installation", app.toString());
						}
					}
				}
			};
		}
		return mPackageStateChangedObserver;
	}


	/**
	 * Installs the exception handler as the default for all threads, then activates the remote
	 * logger with the thresholds from settings and an uploader bound to the upload URL.
	 */
	private static void initRemoteLogger(Application app, Settings settings) {
		// A handler set earlier by the host wins; the injected default is used only when none was
		// given.
		if ( mUncaughtExceptionHandler == null ) {
			MoDi injector = MoDi.getInjector(app);
			mUncaughtExceptionHandler = injector.getInstance(SimpleExceptionHandler.class);
		}
		Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);

		// setDebug must run before this call for its mode to reach the logger.
		RemoteLogger.setDebug(sDebug);
		RemoteLogger remoteLogger = RemoteLogger.getInstance();
		remoteLogger.activate(app, settings.remoteLoggerCampaignId, settings.remoteLoggerCompilerVersion,
				settings.remoteLoggerDumpSizeThresholdBytes, settings.remoteLoggerDumpTimeThresholdMs,
				settings.remoteLoggerFileSizeLimitBytes, settings.remoteLoggerLogEntrySizeLimitBytes,
				new SSLAcceptAllLogSyncUploader(app, settings.remoteLoggerUploadUrl));
	}

	/**
	 * Registers the sync adapters by category, passes the periodic sync policy to the
	 * configurator, and schedules periodic sync last, after all registration is done.
	 */
	private static void initSync(Application app, Settings settings) {
		MoDi injector = MoDi.getInjector(app);

		SyncAdapterProvider provider = injector.getInstance(SyncAdapterProvider.class);

		// Register catalog and missions sync adapters
		CatalogSyncAdapter catalogAdapter = injector.getInstance(CatalogSyncAdapter.class);
		// The catalog and missions adapters get the same four URLs, and both are registered under
		// the Catalog category.
		catalogAdapter.configure(settings.syncCategoriesUrl, settings.syncResolutionsUrl,
				settings.syncCatalogUrl, settings.syncMissionsUrl);
		MissionsSyncAdapter missionsAdapter = injector.getInstance(MissionsSyncAdapter.class);
		missionsAdapter.configure(settings.syncCategoriesUrl, settings.syncResolutionsUrl,
				settings.syncCatalogUrl, settings.syncMissionsUrl);
		provider.registerSyncAdapter(catalogAdapter, SyncAdapterCategory.Catalog);
		provider.registerSyncAdapter(injector.getInstance(MissionsSyncAdapter.class),
				SyncAdapterCategory.Catalog);

		// The remotely controlled variables adapter is registered under Catalog only when settings
		// enable it.
		if ( settings.remotelyControlledVarsEnabled ) {
			RemotelyControlledVarsSyncAdapter remotelyControlledVarsSyncAdapter = injector.getInstance(RemotelyControlledVarsSyncAdapter.class);
			remotelyControlledVarsSyncAdapter.setDownloadUri(settings.remotelyControlledVarsDownloadUri);
			remotelyControlledVarsSyncAdapter.setGameId(settings.gameId);
			provider.registerSyncAdapter(remotelyControlledVarsSyncAdapter, SyncAdapterCategory.Catalog);
		}

		// The down and up adapters share the update and login URLs but sit in separate categories,
		// which is what lets requestUserSync reopen one direction at a time.
		UserDataDownSyncAdapter userDataAdapter = injector.getInstance(UserDataDownSyncAdapter.class);
		userDataAdapter.setSyncUri(settings.userDataUpdateUrl);
		userDataAdapter.setGetServerIDUri(settings.userDataLoginUrl);
		provider.registerSyncAdapter(userDataAdapter, SyncAdapterCategory.UserDataDown);

		UserDataUpSyncAdapter userUpSyncAdapter = injector.getInstance(UserDataUpSyncAdapter.class);
		userUpSyncAdapter.setSyncUri(settings.userDataUpdateUrl);
		userUpSyncAdapter.setGetServerIDUri(settings.userDataLoginUrl);
		provider.registerSyncAdapter(userUpSyncAdapter, SyncAdapterCategory.UserDataUp);

		// Configure periodic sync
		final float failureRecedeFactor = settings.failureRecedeFactor;
		final int initialFailureDelayMin = settings.initialFailureDelayMin;
		final int maxFailureDelayMin = settings.maxFailureDelayMin;
		final int minRandomDelaySec = settings.minRandomDelaySec;
		final int maxRandomDelaySec = settings.maxRandomDelaySec;
		final int minMinutesBetweenSyncs = settings.minMinutesBetweenSyncs;
		final int periodicSyncMinutes = settings.periodicSyncMinutes;
		final long maxMinutesFromLastLaunch = settings.maxMinutesFromLastLaunch;

		SyncIntentService.Configurator serviceConfigurator = injector
				.getInstance(SyncIntentService.Configurator.class);
		// The last argument is twice initDelaySeconds; for example, 30 becomes 60.
		serviceConfigurator.setConfiguration(initialFailureDelayMin, failureRecedeFactor, maxFailureDelayMin,
				minRandomDelaySec, maxRandomDelaySec, minMinutesBetweenSyncs, periodicSyncMinutes,
				maxMinutesFromLastLaunch, settings.initDelaySeconds * 2);
		schedulePeriodicSync(app);
	}

	/**
	 * Calls each message type's static init; onApplicationStart runs this after the bootstrappers
	 * are added.
	 */
	private static void initMailslot() {
		BadgeUnlockedMessage.init();
		LevelUpMessage.init();
		MissionCompletedMessage.init();
		MissionUpdatedMessage.init();
		NewMissionMessage.init();
		ShowRateUsMessage.init();
	}

	/**
     * Performs a user data sync if one was requested on the last game exit.
	 */
	public static void updateUserDataIfNeeded() {
        // Reads the flag onGameExit stores. Clearing it before requesting the sync means a failed
        // or timed-out sync is not retried by the next call.
        if(mAppPrefs.getBoolean(PREF_SHOULD_UPDATE_USER_DATA, false)){
            Ln.d("User up sync is needed, performing...");
            mAppPrefs.edit().putBoolean(PREF_SHOULD_UPDATE_USER_DATA, false).commit();
            Runnable onSuccess = new Runnable() {
                @Override
                public void run() {
                    GoogleAnalytics
                            .reportDalrodexAnalyticsPageView("Sync/Exit/Success/conn="
                                    + AndroidUtils.getConnectionType(sApp));
                }
            };
            Runnable onFailure = new Runnable() {
                @Override
                public void run() {
                    GoogleAnalytics
                            .reportDalrodexAnalyticsPageView("Sync/Exit/Failure/conn="
                                    + AndroidUtils.getConnectionType(sApp));
                }
            };
            Runnable onTimeout = new Runnable() {
                @Override
                public void run() {
                    GoogleAnalytics
                            .reportDalrodexAnalyticsPageView("Sync/Exit/Timeout/conn="
                                    + AndroidUtils.getConnectionType(sApp));
                }
            };

            // Unblocks notifications and promotions once the user data sync is done
            List<SyncAdapterCategory> adaptersToKeepBlocked = Arrays.asList(SyncAdapterCategory.Notifications,
                    SyncAdapterCategory.Promotions);
            // Syncs user data down with a timeout of Integer.MAX_VALUE milliseconds, about 24.8
            // days.
            requestUserSync(false, adaptersToKeepBlocked, onSuccess, onFailure, onTimeout, Integer.MAX_VALUE);
        } else {
            Ln.d("User up sync is not needed.");
        }
	}

	/**
	 * Saves current time milliseconds to preferences as the last time the
	 * Dalrodex SDK has been launched.
	 */
	public static void setLastDalrodexSDKLaunched() {
		// init also calls this, so each init refreshes the timestamp; mAppPrefs must already
		// exist.
		mAppPrefs.edit().putLong(PREF_LAST_TIME_SDK_LAUNCHED, System.currentTimeMillis()).commit();
	}

	/**
	 * Returns the time value of the last time Dalrodex SDK has been launched
	 * or the epoch, if it was never launched
	 * 
	 * @return time in milliseconds or value `0` if it never happened
	 */
	public static long getLastDalrodexSDKLaunched() {
		return mAppPrefs.getLong(PREF_LAST_TIME_SDK_LAUNCHED, 0);
	}

	/**
	 * Issues a user data sync.
	 * 
	 * @param isUserDataUp 
	 *            true, if sending user data up, false if sending down  
	 * @param adaptersToUnblockAfter
	 *            optional. A list of synchronization categories that will get unblocked after the user data sync is finished,
	 *            unless the blocked categories changed during the sync.<br/>
	 *            If null - nothing will get unblocked.
     * @param onSuccess
	 *            runnable to be performed when sync is performed successfully.
	 *            If null - nothing will be executed.
     * @param onFailure
	 *            runnable to be performed when an error has occured during the sync.
	 *            If null - nothing will be executed.
	 * @param onTimeout runnable to be performed when the sync request times out
	 * @param timeout
	 *            synchronization timeout, in milliseconds
	 */
	public static void requestUserSync(boolean isUserDataUp, final List<SyncAdapterCategory> adaptersToUnblockAfter,
			Runnable onSuccess, Runnable onFailure, Runnable onTimeout, final long timeout) {

		// Only the chosen direction is reopened; the other user-data category keeps whatever state
		// it had.
		if (isUserDataUp) {
			mSyncService.allowSyncOf(SyncAdapterCategory.UserDataUp);
		} else {
			mSyncService.allowSyncOf(SyncAdapterCategory.UserDataDown);
		}

		// The snapshot is taken after that category was reopened, so the later comparison does not
		// count this method's own change.
		final List<SyncAdapterCategory> categoriesBlockedBeforeSync = mSyncService.getBlockedCategories();
		// A random id seeded with the current time; the listener ignores events with any other id,
		// so separate requests do not run each other's runnables.
		final int userDataSyncId = new Random(System.currentTimeMillis()).nextInt();
		mSyncService.addListener(new SyncListener() {
			private void unblockAdapters(){
				// Reopens the requested categories only if the blocked set is the same as when the
				// sync started; a null list reopens nothing.
				if (CollectionUtils.collectionsEqual(mSyncService.getBlockedCategories(), categoriesBlockedBeforeSync)) {
					if ( adaptersToUnblockAfter != null ) {
						final SyncAdapterCategory[] categoriesArray = new SyncAdapterCategory[adaptersToUnblockAfter.size()];
						mSyncService.allowSyncOf(adaptersToUnblockAfter.toArray(categoriesArray));
					}
				} else if ( Ln.isDebugEnabled() ) {
					Ln.d("UserDataSync won't unblock categories because blocked categories were changed during sync.");
				}

			}

			@Override
			public void onSyncSuccess(int syncId) {
				// Each terminal callback removes the listener, runs unblockAdapters, then runs the
				// caller's runnable if one was given.
				if ( syncId != userDataSyncId ) {
					return;
				}
                if(Ln.isDebugEnabled()){
                    Ln.d("onSyncSuccess");
                }
				mSyncService.removeListener(this);
                unblockAdapters();
				mSyncService.removeListener(this);
				if ( onSuccess != null ) {
					onSuccess.run();
				}
			}

			@Override
			public void onSyncFailure(int syncId) {
				if ( syncId != userDataSyncId ) {
					return;
				}
                if(Ln.isDebugEnabled()){
                    Ln.d("onSyncFailure");
                }
				mSyncService.removeListener(this);
                unblockAdapters();
				mSyncService.removeListener(this);
				if ( onFailure != null ) {
					onFailure.run();
				}
			}

			@Override
			public void onSyncTimeout(int syncId) {
				if ( syncId != userDataSyncId ) {
					return;
				}
				mSyncService.removeListener(this);
                unblockAdapters();
				mSyncService.removeListener(this);
				if ( onTimeout != null ) {
					onTimeout.run();
				}
			}

			@Override
			public void onAdapterSuccess(int syncId, Class<?> adapterClass) {}

			@Override
			public void onAdapterStart(int syncId, Class<?> adapterClass) {}

			@Override
			public void onAdapterFailure(int syncId, Class<?> adapterClass) {}

            @Override
            public void onSyncStarted(int syncId) {
                if(syncId != userDataSyncId){
                    return;
                }

                if(Ln.isDebugEnabled()){
                    Ln.d("Started user data sync " + (isUserDataUp?" UP " :" DOWN ") + " syncId = " + syncId);
                }
            }
        });

		// The listener is registered before syncNow, so even an immediate result reaches it.
		mSyncService.syncNow(userDataSyncId, true, timeout);
	}

    /**
     * True only when this code runs inside the standalone app's own package.
     */
    public static boolean isStandalone(Context context){
        return DALRODEX_STANDALONE_PACKAGE_NAME.equals(context.getPackageName());
    }

    /**
     * Uses the injected SyncService rather than the stored field, so it does not depend on
     * mSyncService having been set.
     */
    public static void schedulePeriodicSync(Context context){
        MoDi injector = MoDi.getInjector(context);

        SyncService syncService = injector.getInstance(SyncService.class);
        syncService.schedulePeriodicSync();
    }

	/**
	 * Configuration passed to {@link LifecycleListener#onApplicationStart(Application, Settings)}.
	 */
	public static class Settings {
		/**
		 * The four catalog URLs go to both the catalog and the missions adapters in initSync.
		 */
		public String syncCategoriesUrl;
		public String syncResolutionsUrl;
		public String syncCatalogUrl;
		public String syncMissionsUrl;

		/**
		 * Used by both user-data adapters: the update URL as the sync URI, the login URL for
		 * fetching the server ID.
		 */
		public String userDataUpdateUrl;
		public String userDataLoginUrl;

		/**
		 * Handed to the welcome notification manager in onApplicationStart.
		 */
		public String welcomeNotificationUrl;

		/**
		 * Passed to the sync service configurator together with the other periodic sync values.
		 */
		public int minRandomDelaySec;
		public int maxRandomDelaySec;

        /**
         * Default init sync timeout, in seconds.
         */
        public int initDelaySeconds;

		/**
		 * Time to wait before retrying a subsequent sync, in minutes.
		 */
		public int initialFailureDelayMin;

		/**
		 * Factor by which subsequent failures will increase the retrying delay.
		 */
		public float failureRecedeFactor;

		/**
		 * Maximal retry delay after failed syncs, in minutes.
		 */
		public int maxFailureDelayMin;
		/**
		 * minMinutesBetweenSyncs, periodicSyncMinutes and maxMinutesFromLastLaunch also go to the
		 * sync service configurator in initSync.
		 */
		public int minMinutesBetweenSyncs;
		public int periodicSyncMinutes;
        public long lastGameLaunchTime;
		public long maxMinutesFromLastLaunch;

		/**
		 * When false, the remotely controlled variables adapter is not registered, and the URI and
		 * gameId are not read.
		 */
		public boolean remotelyControlledVarsEnabled;
		public String remotelyControlledVarsDownloadUri;

		/**
		 * When false, initRemoteLogger is skipped, so the logger fields below are not read and no
		 * default exception handler is installed.
		 */
		public boolean remoteLoggerEnabled;
		public String remoteLoggerCampaignId;
		public String remoteLoggerCompilerVersion;
		public String remoteLoggerUploadUrl;
		public int remoteLoggerDumpTimeThresholdMs;
		public int remoteLoggerDumpSizeThresholdBytes;
		public int remoteLoggerFileSizeLimitBytes;
		public int remoteLoggerLogEntrySizeLimitBytes;

		/**
		 * Passed to the ad SDK only when it is not empty.
		 */
		public String mobPartnerCampaignId;

		/**
		 * Stored in onApplicationStart; init sets up billing only when it is non-null.
		 */
		public String billingPublicKey;

		/**
		 * Catalog category passed to the {@link CatalogController}
		 */
		public String catalogCategory;

		public String googleAnalyticsTrackId;

		/**
		 * Passed to the analytics manager; whether analytics uses a UUID.
		 */
		public boolean useAnalyticsUUID;
		/**
		 * The track ID, the referrer and useAnalyticsUUID are passed together to
		 * IAnalyticsManager.configure.
		 */
		public String analyticsTrackId;
		public String analyticsReferrer;

		/** Asset file mapping game packages to badges, used when migrating old user data. */
		public String predefinedBadgesAssetsFile;

		/**
		 * Game identifier used by the remotely controlled vars sync.
		 */
		public String gameId;
	}

	/**
	 * Lifecycle callbacks
	 */
	public static interface LifecycleListener {
		/**
		 * Must be called first; the SDK's implementation throws IllegalStateException when
		 * settings is null.
		 */
		void onApplicationStart(Application app, Settings settings);

		/**
		 * In the SDK's listener, this reopens the promotions and notifications categories.
		 */
		void onGameStart();

		/**
		 * In the SDK's listener, this starts a user-data-up sync.
		 */
		void onGamePause();

		/**
		 * In the SDK's listener, this flags a sync for the next run and blocks the up category.
		 */
		void onGameExit();

		void onCrash();
	}

	/**
	 * Returned by getLifecycleListener; every callback except onApplicationStart uses state that
	 * onApplicationStart sets.
	 */
	private static class SdkLifecycleListener implements LifecycleListener {

		@Override
		public void onGameStart() {
			getSyncService().allowSyncOf(SyncAdapterCategory.Promotions, SyncAdapterCategory.Notifications);
		}

		@Override
		public void onGamePause() {
			// Pushes user data up with a timeout of Integer.MAX_VALUE milliseconds; the three
			// runnables only report the outcome to analytics.
			Runnable onSuccess = new Runnable() {

				@Override
				public void run() {
					GoogleAnalytics
							.reportDalrodexAnalyticsPageView("Sync/Suspend/Success/conn="
									+ AndroidUtils.getConnectionType(sApp.getApplicationContext()));
				}
			};
			Runnable onFailure = new Runnable() {

				@Override
				public void run() {
					GoogleAnalytics
							.reportDalrodexAnalyticsPageView("Sync/Suspend/Failure/conn="
									+ AndroidUtils.getConnectionType(sApp.getApplicationContext()));
				}
			};
			Runnable onTimeout = new Runnable() {

				@Override
				public void run() {
					GoogleAnalytics
							.reportDalrodexAnalyticsPageView("Sync/Suspend/Timeout/conn="
									+ AndroidUtils.getConnectionType(sApp.getApplicationContext()));
				}
			};
			// Unblocks notifications and promotions once the user data sync is done
			List<SyncAdapterCategory> adaptersToKeepBlocked = Arrays.asList(SyncAdapterCategory.Notifications,
					SyncAdapterCategory.Promotions);
			requestUserSync(true, adaptersToKeepBlocked, onSuccess, onFailure, onTimeout, Integer.MAX_VALUE);
		}

		@Override
		public void onGameExit() {
			// Notify the app to update user's data on the next run
			mAppPrefs.edit().putBoolean(PREF_SHOULD_UPDATE_USER_DATA, true).commit();

			// Blocks further up syncs after exit; the stored flag makes updateUserDataIfNeeded
			// sync down on the next run.
			getSyncService().disallowSyncOf(SyncAdapterCategory.UserDataUp);
		}

		@Override
		public void onApplicationStart(final Application app, final Settings settings) {
			// Stored first because the analytics runnables read it.
			sApp = app;
            // StrictMode exists only from API 9, hence the version check before disabling it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                StrictModeDisabler.disableStrictMode(app);
            }

            MoDi injector = MoDi.getInjector(app);

			// The check comes before any other static field is written, so a null settings leaves
			// only sApp and the strict mode change behind.
			if ( settings == null ) {
				throw new IllegalStateException("Settings must not be null");
			}
			// Replaces any prefs object that setFullSyncPerformed created earlier.
			mAppPrefs = new FilePref(app, GENERAL_PREFS_NAME);

            DEFAULT_SYNC_INIT_TIMEOUT_SECONDS = settings.initDelaySeconds;

			mSyncService = injector.getInstance(SyncService.class);
			mCatalogService = injector.getInstance(ICatalogService.class);
			mAccountService = injector.getInstance(IAccountService.class);
			sBillingPublicKey = settings.billingPublicKey;

			Resources res = app.getApplicationContext().getResources();
			IPackageStateReceiverObservable packageStateReceiver = injector.getInstance(IPackageStateReceiverObservable.class);
			// Package state events go to the single shared observer, which updates that app's
			// state.
			packageStateReceiver.registerObserver(getPackageStateChangedObserver(app));

			// Optional boolean resource; getIdentifier returns 0 when the app does not define it,
			// and then the monitoring flag keeps its current value.
			int enableMonitorWakelockIdentifier = res.getIdentifier("enable_monitor_wakelock", "bool",
					app.getPackageName());
			if ( enableMonitorWakelockIdentifier != 0 ) {
				MonitoredWakeLock.enableMonitoring = res
						.getBoolean(enableMonitorWakelockIdentifier);
			}

			if ( settings.remoteLoggerEnabled ) {
				initRemoteLogger(app, settings);
			}

			if (Ln.isVerboseEnabled()) Ln.v("initialize navigation manager");
			// Maps view names to their classes so navigation can open them by name.
			INavigationManager navMgr = injector.getInstance(INavigationManager.class);
			navMgr.registerView("CatalogScreen", Catalog.class);
			navMgr.registerView("AwardDialog", AwardDialogActivity.class);
			navMgr.registerView("RedirectToMarket", RedirectToMarketActivity.class);
			navMgr.registerView("PersonalBar", MissionWallDrawerView.class);
			navMgr.registerView("GamePage", GamePageActivity.class);

			String mobPartnerCampaignId = settings.mobPartnerCampaignId;

			if ( StringUtils.isNotEmpty(mobPartnerCampaignId) ) {
				if (Ln.isVerboseEnabled()) Ln.v("Setting up MobPartner...");
				MobPartnerSDK.setmCampainID(mobPartnerCampaignId);
			}

			// Sync setup ends by scheduling periodic sync, so it runs before analytics, catalog
			// and welcome configuration.
			initSync(app, settings);

			// initialize analytics manager
			IAnalyticsManager analytics = injector.getInstance(IAnalyticsManager.class);
			analytics.configure(settings.analyticsTrackId, settings.analyticsReferrer, settings.useAnalyticsUUID);

			CatalogController controller = injector.getInstance(CatalogController.class);
			controller.configure(settings.catalogCategory);

			// The cast expects the injector to return a WelcomeNotificationManager; any other
			// implementation throws ClassCastException here.
			IWelcomeNotificationManager welcome = injector.getInstance(IWelcomeNotificationManager.class);
			( (WelcomeNotificationManager) welcome ).configure(settings.welcomeNotificationUrl);

			// Kept in a static field so isBootstrapped can answer without the injector.
			sBootstrapService = MoDi.getInjector(app).getInstance(BootstrapService.class);
			sBootstrapService.addBootstrapper(injector.getInstance(MailslotCreationBootstrapper.class));
			sBootstrapService.addBootstrapper(injector.getInstance(CatalogSyncAdapter.class));
			sBootstrapService.addBootstrapper(injector.getInstance(MissionsSyncAdapter.class));

			initMailslot();

			// Only built here, and init runs it during bootstrap. It reads the standalone app's
			// version code and migrates only up to MAX_OLD_PS_VERSION_CODE, so 37 migrates and 38
			// does not. When that package is absent, the lookup throws and nothing is migrated.
			sMigrationTask = new Runnable() {
				@Override
				public void run() {
					try {
						int versionCode = app.getPackageManager().getPackageInfo(DALRODEX_STANDALONE_PACKAGE_NAME, 0).versionCode;
						if (versionCode <= MAX_OLD_PS_VERSION_CODE) {
							importOldUserData(app, settings.predefinedBadgesAssetsFile);
						} else if (Ln.isDebugEnabled()) {
							Ln.d("Migration: Max version code allowed for migration: %d, found version code: %d, won't migrate.",
									MAX_OLD_PS_VERSION_CODE, versionCode);
						}
					} catch (PackageManager.NameNotFoundException e) { // standalone not installed.
						Ln.w("PS app not found");
					}
				}
			};
		}

		@Override
		public void onCrash() {
			// The same block as onGameExit but without setting the update flag, so a crash does
			// not request a sync for the next run.
			getSyncService().disallowSyncOf(SyncAdapterCategory.UserDataUp);
		}
	}

	/**
	 * Represents Dalrodex SDK initialization result
	 * 
	 */
	public enum DalrodexInitResult {
		/**
		 * The declaration order matters: init compares results by ordinal and keeps the lower one,
		 * so INTERRUPTED ranks worst and SUCCESS best.
		 */
		INTERRUPTED,
		FAILURE,
		TIMEOUT,
		SUCCESS
	}

	/**
	 * True after an init wait has expired, until the next init sync resets it.
	 */
	public static boolean isInitTimedOut() {
		return sInitTimedOut.get();
	}

	/**
	 * False until onApplicationStart has stored the bootstrap service.
	 */
	public static boolean isBootstrapped() {
		return sBootstrapService != null
				&& sBootstrapService.isBootstrapped();
	}

	/**
	 * Sets debug mode on or off. The mode is passed on to the remote logger.
	 * 
	 * @param enable
	 *            if <code>true</code> debug mode is enabled
	 */
	public static void setDebug(boolean enable) {
		sDebug = enable;
	}

	/**
	 * Returns <code>true</code> if debug mode is enabled.
	 */
	public static boolean isDebug() {
		return sDebug;
	}

	/**
	 * Null until init finishes its billing step, and it stays null when no billing key was
	 * configured.
	 */
	public static GooglePlayBilling getGooglePlayBilling() {
		return sGooglePlayBilling;
	}

}
