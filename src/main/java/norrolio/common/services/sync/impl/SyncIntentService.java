/*
 * Runs sync adapters grouped by category when a sync intent arrives, and sets wall-clock alarms
 * for the next periodic sync or for a retry. Each intent is handled on the IntentService worker
 * thread under a wake lock. A schedule-action intent only works out and stores the next periodic
 * alarm time. A sync intent takes the optional shared lock, walks the requested categories, skips
 * work that is blocked, was attempted too recently or belongs to an inactive user, and runs the
 * remaining adapters against one shared countdown. Per-category attempt times, success times and
 * failure counts live in one preference file, which the retry back-off reads. Every intent is
 * ignored until configure has run, which onCreate arranges through an injected Configurator.
 */
package norrolio.common.services.sync.impl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import norrolio.common.MonitoredWakeLock;
import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.services.sync.ILockSyncProvider;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncService;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.L;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.common.StringUtils;

/**
 * This intent service runs the sync adapters by category and schedules periodic and retry syncs.
 */
public class SyncIntentService extends IntentService {

    /**
     * Send this action to the service to schedule the periodic sync.
     */
    public static final String SCHEDULE_PERIODIC_SYNC_ACTION = "norrolio.common.services.sync.impl.SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION";
    
    /**
     * Broadcast instead of SYNC_FAILURE_ACTION when a sync fails and the countdown built from
     * KEY_SYNC_TIMEOUT has expired by the end of the run.
     */
    public static final String SYNC_TIMEOUT_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_TIMEOUT_ACTION";

    /**
     * Sent when a general sync starts.
     */
    public static final String SYNC_STARTED_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_STARTED";
    
    /**
     * Sent when a general sync ends successfully, meaning no adapter has failed.
     */
    public static final String SYNC_SUCCESS_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_SUCCESS";
    
    /**
     * Sent when at least one adapter failed.
     */
    public static final String SYNC_FAILURE_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.SYNC_FAILURE";
    
    /**
     * Sent when a particular adapter starts execution. The {#link ADAPTER_CLASS_EXTRA_KEY} extra value will be set with the adapter's class name.
     */
    public static final String ADAPTER_STARTED_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_STARTED";
    
    /**
     * Sent when a particular adapter finished execution successfully. The {#link ADAPTER_CLASS_EXTRA_KEY} extra value will be set with the adapter's class name.
     */
    public static final String ADAPTER_SUCCESS_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_SUCCESS";

    /**
     * Sent when a particular adapter finished execution with failure. The {#link ADAPTER_CLASS_EXTRA_KEY} extra value will be set with the adapter's class name.
     */
    public static final String ADAPTER_FAILURE_ACTION = "norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_FAILURE";
    
    /**
     * When sending the {@link SYNC_STARTED_ACTION} of {@link SYNC_SUCCESS_ACTION} or {@link SYNC_FAILURE_ACTION} intents, this key will contain the ID of the sync,
     * which was given as an extra field to the constructing intent.
     */
    public static final String SYNC_ID = "sync_id";

    /**
     * When sending the {@link ADAPTER_STARTED_ACTION} of {@link ADAPTER_SUCCESS_ACTION} of {@link ADAPTER_FAILURE_ACTION} intent, this key will contain the name of the adapter's
     * class that was started, succeeded or failed, respectively.
     */
    public static final String ADAPTER_CLASS_EXTRA_KEY = "adapter.class";

    /**
	 * An optional extra for any sync request. Comma separated list of sync categories.
	 */
	public static final String KEY_SYNC_ADAPTER_CATEGORY = "norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_ADAPTER_CATEGORY";
	
	/**
	 * getSyncPendingIntent joins the categories with this separator into
	 * KEY_SYNC_ADAPTER_CATEGORY. The incoming string is handed to
	 * SyncService.parseAdapterCategories.
	 */
	public static final String SYNC_CATEGORY_SEPARATOR = ",";

	/**
	 * An optional extra for any sync request. Timeout to use. After processing has exceeded the timeout, sync will be aborted.
	 */
	public static final String KEY_SYNC_TIMEOUT = "norrolio.common.services.sync.impl.SyncIntentService.KEY_SYNC_TIMEOUT";

	/**
	 * An optional extra for any sync request. True if sync gets forced even if the time from the last operation is short enough.
	 */
	public static final String KEY_FORCE_SYNC = "norrolio.common.services.sync.impl.SyncIntentService.KEY_FORCE_SYNC";

	/**
	 * Also names the IntentService worker thread and the wake lock.
	 */
	protected static final String TAG = "LorlaTroSync";
	
	public interface Configurator {
		public void setConfiguration(int initialFailureDelayMinutes, float riseFactor, int maxFailureDelayMinutes, int minRandomDelaySeconds, int maxRandomDelaySeconds,
				int minMinutesBetweenSyncs, int periodicSyncMinutes, long maxMinutesFromLastLaunch, int initialScheduleDelaySeconds);
		
		/**
		 * onCreate passes the new service here. Unless this leads to a call of configure on it,
		 * the service ignores every intent.
		 */
		public void configure(SyncIntentService instanceToConfigure);
	}
	
    /**
     * Shared preferences for keeping track of last sync times and failure counts.
     */
    protected static final String SHARED_PREFERENCES = "norrolio.SyncIntentService.prefs";
	
    /**
     * Shared preferences constants.
     */
    protected static final String LAST_SYNC_TIMESTAMP = "timestamp";
    
    /**
     * Saves the last time we've TRIED to sync.
     */
    protected static final String LAST_ATTEMPT_TIMESTAMP = "attempt.timestamp";
    
    /**
     * Base of the per-category failure counter key, built by getSyncFailureCountKey as "failure:"
     * plus the category's toString.
     */
    protected static final String SYNC_FAILURE_COUNT = "failure";
    
    protected static final String SYNC_BLOCKED = "blocked.adapters";
    /**
     * Absolute wall-clock milliseconds of the next planned periodic alarm. It is shared by all
     * categories.
     */
    protected static final String LAST_SYNC_SCHEDULE_TIME = "last.schedule.time";

    /**
     * Holds the time of the first active-user check that found no recorded launch time. That time
     * then stands in for the launch time, so the inactivity window counts from it.
     */
    protected static final String FIRST_SYNC_TIME_WHEN_LAUNCH_TIME_NOT_CONFIGURED = "launchTime.not.configured";

    /**
     * Exponential back-off factor for determining failure retry delays for sync.
     */
    protected int mInitialFailureDelayMin;
    /**
     * Multiplier applied once per past failure in retrySyncLater. With an initial delay of 5
     * minutes, a factor of 2 and 3 past failures, the wait is 5*8 = 40 minutes before the cap.
     */
    protected float mFailureRecedeFactor;
    /**
     * Cap, in minutes, on one category's retry delay before the random offset is added.
     */
    protected int mMaxFailureDelayMin;
    /**
     * Delay between periodic syncs. The very first schedule uses mInitialScheduleDelaySeconds
     * instead.
     */
    protected int mPeriodicSyncMinutes;
    
    /**
     * Before syncing, statistically, we wait a random number of seconds, this is what gets used
     */
    protected int mMinRandomDelaySec;
    /**
     * Exclusive upper bound of the random offset. It must exceed mMinRandomDelaySec, because
     * Random.nextInt needs a positive bound.
     */
    protected int mMaxRandomDelaySec;

    /**
     * Minimum minutes since a category's last attempt, not its last success, before it runs again
     * unless the sync is forced.
     */
    protected int mMinMinutesBetweenSyncs;

    /**
     * Used only for the first schedule ever. configure raises it to at least
     * MIN_INITIAL_SCHEDULE_DELAY_SECONDS.
     */
    private int mInitialScheduleDelaySeconds;
    
    /**
     * Max inactive minutes to allow sync to run
     */
    protected long mMaxMinutesFromLastLaunch;
    
    /**
     * Stores the timing settings and sets mConfigured, which unlocks onHandleIntent. riseFactor
     * becomes mFailureRecedeFactor. An initialScheduleDelaySeconds of 30 is stored as 60.
     */
    public void configure(int initialFailureDelayMinutes, float riseFactor, int maxFailureDelayMinutes, int minRandomDelaySeconds, int maxRandomDelaySeconds, int minMinutesBetweenSyncs, int periodicSyncMinutes, long maxMinutesFromLastLaunch, int initialScheduleDelaySeconds) {
    	mInitialFailureDelayMin = initialFailureDelayMinutes;
    	mFailureRecedeFactor = riseFactor;
    	mMaxFailureDelayMin = maxFailureDelayMinutes;
    	mMinRandomDelaySec = minRandomDelaySeconds;
    	mMaxRandomDelaySec = maxRandomDelaySeconds;
    	mMinMinutesBetweenSyncs = minMinutesBetweenSyncs;
    	mPeriodicSyncMinutes = periodicSyncMinutes;
    	mConfigured = true;
    	mMaxMinutesFromLastLaunch = maxMinutesFromLastLaunch;
    	mInitialScheduleDelaySeconds = Math.max(initialScheduleDelaySeconds, MIN_INITIAL_SCHEDULE_DELAY_SECONDS);
    }
   
    protected Configurator mConfigurator;
    /**
     * Checked by onHandleIntent before each intent. It is set only by configure.
     */
    protected boolean mConfigured = false;
    
    private static final int MIN_INITIAL_SCHEDULE_DELAY_SECONDS = 60;
    
    /**
     * Reads true until the first schedule clears it, so only that schedule uses the short initial
     * delay.
     */
    private static final String IS_FIRST_SCHEDULE_PREF = "norrolio.common.services.sync.impl.SyncIntentService.IS_FIRST_SCHEDULE_PREF";

    public SyncIntentService() {
        super(TAG);
    }

    /**
     * How long a sync waits for the shared lock before counting the run as failed.
     */
    private final int LOCK_ACQUIRE_TIMEOUT_SECS = 10;
    private SyncService mSyncService = null;
    protected SyncAdapterProvider mAdapterProvider;
    protected ILockSyncProvider mSyncLockProvider;
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Dependencies come from the injector on each service creation. The Configurator may also
    	// be absent, leaving the service unconfigured.
    	final MoDi injector = MoDi.getInjector(this);
    	mSyncService = injector.getInstance(SyncService.class);
    	mAdapterProvider = injector.getInstance(SyncAdapterProvider.class);
    	mSyncLockProvider = injector.getInstance(ILockSyncProvider.class); // may be null, in which case syncs run without locking
    	mConfigurator = injector.getInstance(Configurator.class);
    	
    	if (mConfigurator != null) {
    		mConfigurator.configure(this);
    	}
    	
    	// Only logs here. The real gate is the same check in onHandleIntent.
    	if (!mConfigured) {
    		L.w("Settings were not set, cancelling sync.");
    	}
    }
    
    /**
     * The handling of the intent is wrapped with a WakeLock.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (!mConfigured) {
    		L.w("Settings were not set, will not sync.");
    	} else {
    		// Keeps the CPU awake while adapters run and alarms are set. The finally block
    		// releases it even if handling throws.
    		final MonitoredWakeLock wakeLock = new MonitoredWakeLock(this, TAG);
    		wakeLock.acquire();
    		try {
    			internalHandleIntent(intent);
    		} finally {
    			wakeLock.release();
    		}
    	}
    }

    /**
     * Dispatches on the action: schedule actions only set the periodic alarm, other non-sync
     * actions are dropped, and a sync runs categories, broadcasts the outcome and then sets either
     * the next periodic alarm or a retry.
     */
    protected void internalHandleIntent(Intent intent) {
    	if (intent == null) {
    		L.d("Intent is null!!! cancelling sync!");
    		
    		return;
    	}
    	
    	if (SCHEDULE_PERIODIC_SYNC_ACTION.equals(intent.getAction())) {
    		handleScheduleCommand(true);
    		return;
    	} else if (!Intent.ACTION_SYNC.equals(intent.getAction())) {
    		L.d("Unknown action: %s, skipping...", intent.getAction());
    		return;
    	}
    	
    	// Collects "name=Status/" pieces for each adapter, for example
    	// "Sync/Timely/A=Success/B=Blocked/conn=...". It is reported to analytics only for
    	// periodic syncs.
    	final StringBuilder adapterStatuses = new StringBuilder("Sync/Timely/");
    	final String categoriesCommaList = intent.getStringExtra(KEY_SYNC_ADAPTER_CATEGORY);
    	final List<SyncAdapterProvider.SyncAdapterCategory> syncCategories = mSyncService.parseAdapterCategories(categoriesCommaList);
    	final List<SyncAdapterProvider.SyncAdapterCategory> blockedCategories = mSyncService.getBlockedCategories();

    	// sync id -1 is the automatic periodic sync, -2 a user triggered sync
    	final int syncId = intent.getIntExtra(SYNC_ID, -1);
    	final boolean forceSync = intent.getBooleanExtra(KEY_FORCE_SYNC, false);
    	// Without the extra, the budget is Integer.MAX_VALUE milliseconds, roughly 24.8 days.
    	final long timeout = intent.getLongExtra(KEY_SYNC_TIMEOUT, Integer.MAX_VALUE);
    	// A single countdown for the whole run. Adapters late in the list get whatever time
    	// earlier ones left, and each adapter receives it.
    	final Countdown timeoutCountdown = new Countdown(timeout);
    	
    	if (L.isEnabled()) {
    		String syncString = "[autogenerated]";
    		if (syncId == -1) {
    			syncString = "[auto - periodic]";
    		} else if (syncId == -2) {
    			syncString = "[debug - user triggered]";
    		}
    		L.d("Sync id: %d %s, timeout: %dms", syncId, syncString, timeout);
    	}
    	
    	// Taken before any adapter runs. A successful category records this start time, not the
    	// finish time.
    	final long syncTime = nowTimestamp();
    	broadcastSyncStart(syncId);
    	
    	// Only one sync may run at a time, guarded by the shared sync lock.
    	boolean success = true;
    	if (mSyncLockProvider != null) {
	        boolean couldLock = false;
	        try {
				// An interrupt leaves couldLock false, so the run is treated as a failure and a
				// retry is scheduled.
				couldLock = mSyncLockProvider.getSyncLock().tryLock(LOCK_ACQUIRE_TIMEOUT_SECS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
	        
	        if (!couldLock) {
	            L.d("Lock held by someone else too long, or sync is blocked - will try again later");
	            // With success false the category loop and its finally block are skipped, so
	            // unlock is only reached when the lock was actually acquired.
	            success = false;
	        } else {
	            // Reset success before looping through categories
	            success = true;
        	}
    	}
        final List<SyncAdapterProvider.SyncAdapterCategory> failedCategories = new ArrayList<SyncAdapterProvider.SyncAdapterCategory>();
        final List<SyncAdapterProvider.SyncAdapterCategory> succeededCategories = new ArrayList<SyncAdapterProvider.SyncAdapterCategory>();
        if (success) {
        	try {
				for (final SyncAdapterProvider.SyncAdapterCategory category : syncCategories) {
					L.d("*** Changing sync category to: " + category.toString() + " ***");
					// Blocked categories run nothing and do not change success or any stored time.
					// Each of their adapters is only tagged Blocked in the status string.
					if (blockedCategories.contains(category)) {
						if (L.isEnabled()) {
							L.d("Skipping blocked category %s", category);
						}

						final List<SyncAdapter> adaptersToSync = mAdapterProvider.getAdapters(category);
						for (final SyncAdapter adapter : adaptersToSync) {
							final String adapterName = adapter.getAdapterName();
							adapterStatuses.append(adapterName);
							adapterStatuses.append("=Blocked/");
						}
						
						continue;
					}

					final FilePref prefs = new FilePref(this, SHARED_PREFERENCES);
					// A missing value of 0 makes the elapsed time huge, so a category that was
					// never synced passes the gap check.
					final long lastSyncTime = prefs.getLong(getLastSyncTimeKey(category), 0);
					final long lastAttemptTime = prefs.getLong(getLastSyncAttemptTimeKey(category), 0);

					L.d("Last successful category sync timestamp: %d (%s)", lastSyncTime, new java.util.Date(lastSyncTime)
							.toString());
					L.d("Last category sync attempt timestamp: %d (%s)", lastAttemptTime, new java.util.Date(lastAttemptTime)
							.toString());

					// Example: with 30 minutes the gap is 1,800,000 ms, so an attempt 10 minutes
					// ago skips the category. Skipped categories neither fail the run nor update
					// their attempt time.
					if (!forceSync && System.currentTimeMillis() - lastAttemptTime < mMinMinutesBetweenSyncs * 60 * 1000) {
						if (L.isEnabled()) {
							L.d("Not enough time between syncs - skipping category %s", category);
						}

						final List<SyncAdapter> adaptersToSync = mAdapterProvider.getAdapters(category);
						for (final SyncAdapter adapter : adaptersToSync) {
							final String adapterName = adapter.getAdapterName();
							adapterStatuses.append(adapterName);
							adapterStatuses.append("=NotEnoughTimeBetweenSyncs/");
						}
						
						continue;
					} else if (forceSync) {
						L.d("Sync forced");
					}

					boolean categorySuccess = true;
					final List<SyncAdapter> adaptersToSync = mAdapterProvider.getAdapters(category);
					for (final SyncAdapter adapter : adaptersToSync) {
						// Sent before the inactivity check, so an adapter skipped as inactive gets
						// a start broadcast but no success or failure broadcast, and does not
						// affect success.
						broadcastAdapterStart(syncId, adapter.getClass().getName());
						
						final String adapterName = adapter.getAdapterName();
						boolean adapterSuccess = false;
						if (adapter.isForActiveUsersOnly()) {
							if (L.isEnabled()){
								L.d("Syncing: %s", adapterName);
							}
							// A value of 0 is read as no launch time recorded.
							long lastGameLaunchTime = DalrodexSdk.getLastDalrodexSDKLaunched();
							boolean isLastGameLaunchTimeConfigured = true;
							if (lastGameLaunchTime ==0){
								final long firstSyncTimeWhenLaunchNotConfigured = prefs.getLong(FIRST_SYNC_TIME_WHEN_LAUNCH_TIME_NOT_CONFIGURED, 0);
								isLastGameLaunchTimeConfigured = false;
								// The first time no launch time is found, the current time is
								// stored and used, so the user counts as active for the next
								// mMaxMinutesFromLastLaunch minutes.
								if (firstSyncTimeWhenLaunchNotConfigured == 0){
									prefs.edit().putLong(FIRST_SYNC_TIME_WHEN_LAUNCH_TIME_NOT_CONFIGURED,
											System.currentTimeMillis()).commit();
									lastGameLaunchTime = System.currentTimeMillis();
								}
								else{
								
									lastGameLaunchTime = firstSyncTimeWhenLaunchNotConfigured;
								}
								
							}
							if (L.isEnabled()) {
							L.d("sync Current Time %d LastGameLaunchTime %d MaxMinutesFromLastLaunch %d IslastGameLaunchTimeConfigured %b" ,System.currentTimeMillis(),lastGameLaunchTime,mMaxMinutesFromLastLaunch,isLastGameLaunchTimeConfigured);
							}
							// Example: with 10080 minutes, a launch more than 604,800,000 ms ago
							// skips the adapter.
							if ((System.currentTimeMillis()-lastGameLaunchTime) >mMaxMinutesFromLastLaunch*60L*1000L){
								if (L.isEnabled()){
									L.d("The user is inactive, aborting sync: %s", adapterName);
								}
								adapterStatuses.append(adapterName);
								adapterStatuses.append("=UserInactive/");
								continue;
							}
						}							
						
						// Once the countdown has expired, each remaining adapter counts as a
						// failure without running.
						if (!timeoutCountdown.expired()) {
							try {
								// An exception from an adapter leaves adapterSuccess false and
								// moves on to the next adapter.
								adapterSuccess = adapter.sync(timeoutCountdown);
							} catch (final Exception ex) {
								// can continue to the next adapter.
								L.e(ex, "Error in adapter %s", adapter.getClass().getName());
							}
						} else {
							L.d("Timeout expired - skipping adapter %s...", adapterName);
							adapterSuccess = false;
						}
						
						// success becomes the AND of every adapter that ran, across all
						// categories. categorySuccess is the same AND within one category.
						if (!(success && adapterSuccess)) {
							success = false;
						}
						if (!(categorySuccess && adapterSuccess)) {
							categorySuccess = false;
						}
						
						adapterStatuses.append(adapterName);
						if (adapterSuccess) {
							adapterStatuses.append("=Success/");
						} else {
							adapterStatuses.append("=Failure/");
						}
						if (!adapterSuccess) {
							broadcastAdapterFailure(syncId, adapter.getClass().getName());
						} else {
							broadcastAdapterSuccess(syncId, adapter.getClass().getName());
						}

						if (L.isEnabled()) {
							L.d("*** Done syncing: %s, adapterSuccess = %b", adapterName, adapterSuccess);
						}
					}

					// update last sync attempt time (this counts as "touching" the category, even if we'll end up with failures later)
					prefs.edit().putLong(getLastSyncAttemptTimeKey(category), System.currentTimeMillis()).commit();
					// Only a fully successful category resets its failure count and moves its last
					// sync time. A failed category keeps its count for retrySyncLater to raise.
					if (categorySuccess) {
						L.d("Sync completed successfully, resetting failure count and updating last sync timestamp to: %d (%s)", syncTime, new java.util.Date(syncTime).toString());
						prefs.edit().putLong(getLastSyncTimeKey(category), syncTime).putInt(getSyncFailureCountKey(category), 0).commit();
						succeededCategories.add(category);
					} else {
						failedCategories.add(category);
					}
				}
        	} catch (final Exception e) {
        		// The rest of the categories are abandoned. success keeps its current value, so an
        		// exception before any adapter failed still takes the success path below.
        		RemoteLogger.getInstance().log(RemoteLogger.LogLevel.ERROR, TAG, "*** Got an exception while iterating through syncAdapters: " + e.toString() , null, true);
        	} finally {
        		// releasing the sync lock
        		if (mSyncLockProvider != null) {
            		// Reached only when tryLock succeeded, since this block runs only when success
            		// was true after locking.
            		mSyncLockProvider.getSyncLock().unlock();
        		} // if not - nothing to do here.
        	}
    }

    adapterStatuses.append("conn=");
    adapterStatuses.append(AndroidUtils.getConnectionType(getApplicationContext()));

    // Only the automatic periodic sync, with id -1, is reported to analytics.
    if (syncId == -1) {
		GoogleAnalytics.reportDalrodexAnalyticsPageView(adapterStatuses.toString());
	}
    
	if (success) {
    	broadcastSyncSuccess(syncId);
    	// A successful run sets the next periodic alarm, reporting it as a finished sync.
    	handleScheduleCommand(false);
    } else {
    	// Every category is passed, not just the failed ones, so every category's failure count is
    	// raised and the retry intent lists all categories.
    	retrySyncLater(syncId, Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.values()));
    	// The timeout broadcast replaces the failure broadcast when the shared countdown ran out,
    	// even if the failure had another cause.
    	if (timeoutCountdown.expired()) {
    		broadcastSyncTimeout(syncId);
    	} else {
        	broadcastSyncFailure(syncId);
    	}
    }
    }

	/**
	 * Key shape is prefix, colon, category name, giving one counter per category in the shared
	 * preference file.
	 */
	protected static final String getSyncFailureCountKey(SyncAdapterProvider.SyncAdapterCategory category) {
		return SYNC_FAILURE_COUNT+ ':' + category.toString();
	}

	protected static final String getLastSyncAttemptTimeKey(SyncAdapterProvider.SyncAdapterCategory category) {
		return LAST_ATTEMPT_TIMESTAMP + ':' + category.toString();
	}

	protected static final String getLastSyncTimeKey(SyncAdapterProvider.SyncAdapterCategory category) {
		return LAST_SYNC_TIMESTAMP + ':' + category.toString();
	}


	/**
	 * If the stored time is still in the future, it is kept and the alarm is re-armed for the same
	 * moment, so repeated triggers do not push the sync further away. Otherwise a new time is
	 * derived: the periodic delay, or the initial delay the first time, plus the random offset.
	 * Example: with 360 minutes and a 10 to 60 second offset, the next time is now + 21,600,000 ms
	 * + offset*1000.
	 */
	private void handleScheduleCommand(boolean isFromAction) {
		final FilePref prefs = new FilePref(this, SHARED_PREFERENCES);
		long lastScheduleTime = prefs.getLong(LAST_SYNC_SCHEDULE_TIME, 0);
		boolean isFirstTime = false;
		
		if (System.currentTimeMillis() > lastScheduleTime) {
			// Worked in int milliseconds before being added to the long current time.
			int delay = mPeriodicSyncMinutes * 60 * 1000;
			// now we can change the delay in case we set this as first sync
			if (prefs.getBoolean(IS_FIRST_SCHEDULE_PREF, true)) {
				delay = mInitialScheduleDelaySeconds * 1000;
				prefs.edit().putBoolean(IS_FIRST_SCHEDULE_PREF, false).commit();
				isFirstTime = true;
			}
			lastScheduleTime = System.currentTimeMillis() + delay + randomizeTimeOffsetSeconds() * 1000;
		}
		
		// Stored even when unchanged, then used as the absolute alarm time.
		prefs.edit().putLong(LAST_SYNC_SCHEDULE_TIME, lastScheduleTime).commit();		
		if (L.isEnabled()) {
			L.d("Scheduling next periodic sync at " + new Date(lastScheduleTime).toLocaleString() + " due to " + (isFromAction ? "Automatic trigger" : "Finished sync") 
				+ " first time? " + isFirstTime);
		}
		// Uses sync id -1, so the alarm runs as the automatic periodic sync over all categories.
		rescheduleSync(lastScheduleTime, -1, Arrays.asList(SyncAdapterProvider.SyncAdapterCategory.values()));
	}

    protected void broadcastSyncStart(int syncId) {
        broadcastIntent(SyncIntentService.SYNC_STARTED_ACTION, syncId);
    }
    
    protected void broadcastSyncSuccess(int syncId) {
        broadcastIntent(SyncIntentService.SYNC_SUCCESS_ACTION, syncId);
    }

    protected void broadcastSyncFailure(int syncId) {
        broadcastIntent(SyncIntentService.SYNC_FAILURE_ACTION, syncId);
    }
    
    protected void broadcastSyncTimeout(int syncId) {
        broadcastIntent(SyncIntentService.SYNC_TIMEOUT_ACTION, syncId);
    }
    
    protected void broadcastAdapterStart(int syncId, String adapterClassName) {
        broadcastIntent(SyncIntentService.ADAPTER_STARTED_ACTION, syncId, adapterClassName);
	}
    
    protected void broadcastAdapterSuccess(int syncId, String adapterClassName) {
        broadcastIntent(SyncIntentService.ADAPTER_SUCCESS_ACTION, syncId, adapterClassName);
	}

    protected void broadcastAdapterFailure(int syncId, String adapterClassName) {
        broadcastIntent(SyncIntentService.ADAPTER_FAILURE_ACTION, syncId, adapterClassName);
	}
    
    protected void broadcastIntent(String action, int syncId) {
    	broadcastIntent(action, syncId, null);
    }

    /**
     * Every event carries the sync id. The adapter class is added only when given, and the package
     * URI lets receivers match events from this package only.
     */
    protected void broadcastIntent(String action, int syncId, String adapterClass) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(SYNC_ID, syncId);
        if (adapterClass != null) {
        	broadcast.putExtra(ADAPTER_CLASS_EXTRA_KEY, adapterClass);
        }
        broadcast.setData(Uri.parse("package://" + getPackageName()));
        sendBroadcast(broadcast);
    }

    /**
     * Called when syncing failed, and a retry should be scheduled.
     */
    protected void retrySyncLater(int syncId, List<SyncAdapterProvider.SyncAdapterCategory> categories) {
        // Starts at -1 so that no retry is scheduled when the category list is empty.
        long waitSeconds = -1;
        final FilePref prefs = new FilePref(this, SHARED_PREFERENCES);

        // select the maximum timeout (if 2 categories are failing, they each have their own timeout, so we need to select the max, and use it)
        for (final SyncAdapterProvider.SyncAdapterCategory category : categories) {
        	final int failCount = prefs.getInt(getSyncFailureCountKey(category), 0);
    		// Largest exponent for which initial minutes*60 times factor^n still fits in a long.
    		// Example: with 5 minutes and a factor of 2, log2(Long.MAX_VALUE/300) is about 54.8,
    		// giving 54.
    		final int MAX_FAILS = (int) (Math.log((double) Long.MAX_VALUE / ((double) mInitialFailureDelayMin * 60D)) / Math.log(mFailureRecedeFactor));
    		// The count is read before being raised, so the first failure (count 0) waits exactly
    		// the initial delay. With 5 minutes, a factor of 2 and count 3, the wait is 60*40 =
    		// 2400 seconds.
    		long categoryWaitSeconds = 60 * (long) (mInitialFailureDelayMin * Math.pow(mFailureRecedeFactor, Math.min(failCount, MAX_FAILS)));
    		categoryWaitSeconds = Math.min(categoryWaitSeconds, mMaxFailureDelayMin * 60); 
        	prefs.edit().putInt(getSyncFailureCountKey(category), failCount + 1).commit();
        	// Failing categories share one alarm, so the longest category wait wins.
        	waitSeconds = Math.max(waitSeconds, categoryWaitSeconds);
        }

        if (waitSeconds > 0) {
	        waitSeconds += randomizeTimeOffsetSeconds();
	        if (L.isEnabled()) {
            	L.d("Scheduling a retry in %d seconds.", waitSeconds);
	        }
        	// The retry keeps the original sync id, so a periodic run that fails retries as a
        	// periodic run.
        	rescheduleSync(System.currentTimeMillis() + waitSeconds * 1000, syncId, categories);
        }
    }

    protected void rescheduleSync(long timestamp, int syncId, List<SyncAdapterProvider.SyncAdapterCategory> categories) {
        final AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // RTC fires on wall-clock time without waking the device. Periodic and retry alarms build
        // the same PendingIntent with request code 0, so each new alarm replaces the pending one.
        alarmManager.set(AlarmManager.RTC, timestamp, getSyncPendingIntent(this, syncId, categories));
    }

    private long randomizeTimeOffsetSeconds() {
    	// Returns a value from min up to max-1 seconds inclusive. For example, min 10 and max 60
    	// give 10 to 59.
    	return mMinRandomDelaySec + new Random().nextInt(mMaxRandomDelaySec - mMinRandomDelaySec);
    }

    private static final PendingIntent getSyncPendingIntent(Context context, int syncId, List<SyncAdapterProvider.SyncAdapterCategory> categories) {
        Intent intent = new Intent();
        intent.setClass(context, SyncIntentService.class);
        intent.setAction(Intent.ACTION_SYNC);
        intent.putExtra(KEY_SYNC_ADAPTER_CATEGORY, StringUtils.join(categories, SyncIntentService.SYNC_CATEGORY_SEPARATOR));
        intent.putExtra(SYNC_ID, syncId);
        // FLAG_UPDATE_CURRENT rewrites the extras of an existing matching PendingIntent, so the
        // latest categories and sync id win.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Wall-clock milliseconds, used as the recorded time of a successful sync.
     */
    protected long nowTimestamp() {
    	return new Date().getTime();
    }

}
