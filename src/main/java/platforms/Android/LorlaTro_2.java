/*
 * Hosts the game engine in one Android activity and connects it to the platform SDK, analytics,
 * banner and interstitial ads, and version checks. onCreate starts a background thread that
 * records first-launch and launch-count data, loads configuration, then posts view setup to the UI
 * thread, where the engine canvas and an overlaid ad container are built. The engine polls
 * getDalrodexInitStatus, which starts SDK init on its first call and, when init finishes, restores
 * engine speed, resyncs version info, loads cloud variables and prepares the interstitial.
 * Lifecycle callbacks funnel into pause and resume, which share mIsPaused and the focus flag so
 * each transition toggles the canvas, ads and lifecycle listener once.
 */
package platforms.Android;

import LorlaTro.AbstractCanvas;
import LorlaTro.BasicCanvas;
import LorlaTro.events.DalrodexInitEventHandler;
import LorlaTro.tools.Configuration;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Log;
import LorlaTro.tools.Variables;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.DalrodexSdk;
import norrolio.common.DalrodexSdk.LifecycleListener;
import norrolio.common.DalrodexSdk.DalrodexInitResult;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.logger.IRemoteLogger;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.views.impl.Catalog;

import platforms.Android.ads.AdsProvider;
import platforms.Android.ads.AdsReporter;
import platforms.Android.ads.InterstitialProvider;
import platforms.Android.ads.InterstitialReporter;
import platforms.Android.ads.MoPubAdsProvider;
import platforms.Android.ads.MoPubInterstitialProvider;
import platforms.base.ResourceManager;
import platforms.base.ServiceManager;

public class LorlaTro_2 extends Activity
{
    private static final String ADS_PROVIDER_KEY = "ads.provider";

    private static final String ADS_SHARED_PREF = "ads";

    /**
     * The banner alignments are Gravity flags and can be combined with |, for example
     * BANNER_ALIGN_BOTTOM | BANNER_ALIGN_CENTER, because reshowBanner passes the value straight to
     * setGravity.
     */
    public static final int BANNER_ALIGN_BOTTOM = Gravity.BOTTOM;

    public static final int BANNER_ALIGN_CENTER = Gravity.CENTER_HORIZONTAL;

    public static final int BANNER_ALIGN_LEFT = Gravity.LEFT;

    public static final int BANNER_ALIGN_RIGHT = Gravity.RIGHT;

    public static final int BANNER_ALIGN_TOP = Gravity.TOP;

    /**
     * Slots 1 to 3 are the analytics custom-variable indices used by initAnalyticsTracker for the
     * installation UUID, the launch count and the days since first launch.
     */
    private final static int DAYS_SINCE_ACTIVATION_INDEX = 3;

    private static final String FIRST_RUN_PREF_KEY = "installation.first_run";

    private static final int GAME_LAUNCHES_INDEX = 2;

    private static final String LAUNCHES_PREF_KEY = "installation.launches";

    /**
     * Provider id that newAdsProvider puts in its candidate list and then switches on.
     */
    private static final int MOPUB_PROVIDER = 0x2;

    private static final String PREF_IS_UPDATE_MANDATORY = "platforms.Android.LorlaTro.IsUpdateMandatory";

    private static final String PREF_SYNCED_VERSION_BUILD = "platforms.Android.LorlaTro.SyncedVersionBuild";

    private static final String PREF_SYNCED_VERSION_MAJOR = "platforms.Android.LorlaTro.SyncedVersionMajor";

    private static final String PREF_SYNCED_VERSION_MINOR = "platforms.Android.LorlaTro.SyncedVersionMinor";

    public static final String TAG_SOCIAL = "Social";

    private static final int UNIQUE_ID_INDEX = 1;

    private static final String UUID_PREF_KEY = "installation.uuid";

    /**
     * @FieldOf("This is all analytics stuff")
     */
    private static int mLaunchCount;

    /**
     * Static, so it survives activity recreation within the process; the loading dialog is
     * therefore shown only on the first onCreate of the process.
     */
    private static boolean sFirstTimeCreated = true;

    /**
     * One thread runs every queued page view in submission order, off the caller's thread.
     */
    private static final Executor sAnalyticsExecutor = Executors
        .newSingleThreadExecutor();

    /**
     * Set in create on the background thread, not in onCreate, so it is still null while the first
     * create call is running.
     */
    public static LorlaTro_2 Instance = null;

    private IAccountService mAccountService;

    private RelativeLayout mAdContainer;

    private Canvas mCanvas;

    /**
     * @FieldOf("The preloaded interstitial")
     */
    private InterstitialProvider mInterstitial;

    /**
     * Never assigned here, so it keeps its default of 0 and onActivityResult reacts to request
     * code 0.
     */
    private int mLoadDalrodexRequestCode;

    /**
     * Set once in startGame on the UI thread so the canvas and layout are built only once per
     * activity.
     */
    private boolean mGameRunning = false;

    /**
     * True between a focus loss and the matching focus gain; while set, onResume does not resume
     * and waits for onWindowFocusChanged.
     */
    private boolean mReceivedHasFocusFalse = false;

    /**
     * Starts true so the first resume call, from either the create thread or onResume, performs
     * the resume work.
     */
    private AtomicBoolean mIsPaused = new AtomicBoolean(true);

    /**
     * @FieldOf("This is to be used for analytics")
     */
    private boolean mIsFirstGameLaunch = false;

    /**
     * @FieldOf("The first time the user launched the game")
     */
    private long mFirstLaunchTimestamp = 0;
    /**
     * Intent to start after SDK init completes; filled by onNewIntent or, if still null, from the
     * launch intent.
     */
    private Intent mIntentToLaunchAfterInit = null;
    /**
     * Guards the one-time SDK init request in getDalrodexInitStatus.
     */
    private boolean mRequestedDalrodexInit = false;
    /**
     * Holds the pending init while it runs; nulled once the result has been read, which makes
     * later polls return INIT_PROGRESS_NO_INIT.
     */
    private Future<DalrodexInitResult> mDalrodexInitProgress = null;
    private IRemoteLogger mRemoteLogger = RemoteLogger.getInstance();

    /**
     * @FieldOf("This is all ads stuff")
     */
    private AdsReporter mAdsReporter = null;
    private InterstitialReporter mInterstitialReporter = null;
    private AdsProvider mAdsProvider = null;

    /**
     * @FieldOf("Banners implementation")
     */
    private boolean mAdShown = false;
    /**
     * Alignment last passed to showBanner, reapplied by reshowBanner.
     */
    private int mAdAlign = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// The dialog stays up until the engine runs the game-started runnable, which dismisses it.
    	if(sFirstTimeCreated) {
            final ProgressDialog progress = ProgressDialog.show(this, "Loading", "Please Wait...", false, false);
            AbstractCanvas.setGameStartedRunnable(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });
            sFirstTimeCreated = false;
    	}

        // create and resume run on a new thread, so onCreate returns without waiting for them; the
        // UI work inside them is posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                create();
                resume();
            }
        }).start();
    }

    private void create() {


        // The last-launch time is written before the first-run check, on every launch.
        GameApplication.sSharedPreferences.edit().putLong(GameApplication.LAST_LAUNCH_TIME_KEY, System.currentTimeMillis()).commit();

        long now = System.currentTimeMillis();
        mFirstLaunchTimestamp = GameApplication.sSharedPreferences.getLong(FIRST_RUN_PREF_KEY, now);
        // The stored value equals now only when the key was missing and the default came back, so
        // this branch handles a missing key or a stored time later than now. It then checks the
        // older installation preferences; if those also return the default, this is the first
        // install ever, otherwise their older timestamp is carried over and saved here.
        if (now <= mFirstLaunchTimestamp) {
            long oldLaunch = getSharedPreferences(DalrodexSdk.INSTALLATION_PREFS_NAME, MODE_PRIVATE).getLong(FIRST_RUN_PREF_KEY, now);
            if (oldLaunch == now) {
                /* This is the first time installation ever */
                mFirstLaunchTimestamp = now;
                mIsFirstGameLaunch = true;
                GameApplication.sSharedPreferences.edit().putLong(FIRST_RUN_PREF_KEY, mFirstLaunchTimestamp).commit();
            }
            else {
                mFirstLaunchTimestamp = oldLaunch;
            }

            GameApplication.sSharedPreferences.edit().putLong(FIRST_RUN_PREF_KEY, mFirstLaunchTimestamp).commit();
        }


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // DPI is density scaled by the 160 dpi baseline, for example a density of 2.0 gives 320.
        AbstractCanvas.DPI = (int)(metrics.density * DisplayMetrics.DENSITY_DEFAULT);

        mAdsReporter = new AdsReporter(this);
        mInterstitialReporter = new InterstitialReporter(this);
        
        PersistenceStorage.setContext(this);

        LorlaTro_2.Instance = this;

        // Must follow the first-run block, since the tracker reads mFirstLaunchTimestamp and
        // mIsFirstGameLaunch, and it sets mLaunchCount used in the next line.
        initAnalyticsTracker();
        GoogleAnalytics.reportGameAnalyticsPageView(AndroidUtils.usFormat("Launches/%d", mLaunchCount));
        
        Variables.init();

        // Configuration errors are swallowed, so startup continues without a loaded configuration.
        try{
        	Configuration.loadConfiguration();
        }
        catch(Exception e){
        }
        ResourceManager.initialize(this);
        ResourceManager.acquireWakeLock();

        initAvailability();

        LifecycleListener listener = DalrodexSdk.getLifecycleListener();
        if (listener != null) {
            listener.onGameStart();
        }

        // startGame only posts to the UI thread, so create returns before the view exists.
        startGame();
    }

    /**
     * Polled by the engine. The first call requests SDK init, slows the engine and sets the
     * request flag; each later call returns INIT_PROGRESS_ONGOING until the future is done. The
     * poll that sees it done reports SUCCESS, FAILED or TIMEOUT once, runs the post-init tasks and
     * starts any pending target intent; after that the future is null and every call returns
     * INIT_PROGRESS_NO_INIT.
     */
    public int getDalrodexInitStatus() {
        int status = DalrodexInitEventHandler.INIT_PROGRESS_NO_INIT;
        if (!mRequestedDalrodexInit) {
            List<SyncAdapterCategory> categoriesToUnblockAfterInit = Arrays.asList(
                    SyncAdapterCategory.Notifications,
                    SyncAdapterCategory.Promotions);
            Log.d("Slowing down engine thread...");
            AbstractCanvas.SlowDownEngine = true;
            mDalrodexInitProgress = DalrodexSdk.init(getApplication(), 0, categoriesToUnblockAfterInit);
            mRequestedDalrodexInit = true;
        }
        else if (mDalrodexInitProgress == null) {
            return status;
        }

        if (!mDalrodexInitProgress.isDone()) {
            status = DalrodexInitEventHandler.INIT_PROGRESS_ONGOING;
        }
        else {
            DalrodexInitResult result = DalrodexInitResult.TIMEOUT;
            // When the SDK reports a timeout, get is skipped and TIMEOUT stands; otherwise an
            // interrupted wait maps to INTERRUPTED and an exception from init maps to FAILURE.
            if (!DalrodexSdk.isInitTimedOut()) {
                try {
                    result = mDalrodexInitProgress.get();
                } catch (InterruptedException e) {
                    result = DalrodexInitResult.INTERRUPTED;
                } catch (ExecutionException e) {
                    result = DalrodexInitResult.FAILURE;
                }
            }
            // Cleared before the follow-up work so a repeated poll cannot run the post-init tasks
            // twice.
            mDalrodexInitProgress = null;
            postDalrodexInitTasks();

            if (null == mIntentToLaunchAfterInit)
                mIntentToLaunchAfterInit = DalrodexSdk.getCatalogService().getTargetIntentFromLaunchIntent(getIntent());

            if (null != mIntentToLaunchAfterInit) {
                startActivity(mIntentToLaunchAfterInit);
            }

            switch (result) {
            case SUCCESS:
                status = DalrodexInitEventHandler.INIT_PROGRESS_SUCCESS;
                break;
            case INTERRUPTED:
            case FAILURE:
                status = DalrodexInitEventHandler.INIT_PROGRESS_FAILED;
                break;
            case TIMEOUT:
                status = DalrodexInitEventHandler.INIT_PROGRESS_TIMEOUT;
                break;
            default:
                // Any result not listed above is treated as a programming error and thrown.
                throw new RuntimeException("Unknown init result: " + result);
            }
        }
        return status;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only stored; getDalrodexInitStatus starts it when it finds init complete.
        mIntentToLaunchAfterInit = DalrodexSdk.getCatalogService().getTargetIntentFromLaunchIntent(intent);
    }

    /**
     * Runs when init completes and restores the engine speed that getDalrodexInitStatus lowered.
     * Version info is resynced only when an account service is available.
     */
    private void postDalrodexInitTasks() {
        Log.d("Restoring engine thread to normal speed...");
        AbstractCanvas.SlowDownEngine = false;

        mAccountService = DalrodexSdk.getAccountService();
        if (mAccountService == null) {
            Log.e("AccountManager cannot be retrieved! DalrodexSdk.AccountManager() returned null, is it implemented?");
        }
        if (mAccountService != null) {
            resyncVersionInfo(mAccountService);
        }
        Variables.loadCloudVariables();
        // The interstitial is created in a posted UI runnable, so mInterstitial stays null until
        // that runnable has run.
        initInterstitial();
    }

    // Values are in the engine's fixed-point format (2880 == 1)
    private final static void initAvailability() {
        Defines.isDalrodexInstalled = Defines.PRECISION;
        Defines.isDalrodexCompatible = Defines.PRECISION;
        Defines.hasWallet = Defines.PRECISION;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(AndroidUtils.usFormat("LorlaTro.onActivityResult(requestCode=%d, resultCode=%d, ...)", requestCode, resultCode));
        // A repeated startGame is harmless because mGameRunning makes it run only once.
        if (requestCode == mLoadDalrodexRequestCode)
            startGame();
    }

    /**
     * Callable from any thread; the page view is sent later on the analytics executor.
     */
    public static void reportAnalyticsPageView(final String page) {
        sAnalyticsExecutor.execute(new Runnable() {

            @Override
            public void run() {
                GoogleAnalytics.reportGameAnalyticsPageView(page);
            }
        });
    }

    /**
     * Days since first launch use integer division, so a first launch 36 hours ago gives 1. The
     * launch count comes from the file preferences, falling back to the same-named Android
     * preferences when it reads as the default 1; the stored count is then advanced by one. A UUID
     * is generated on every call but saved only when none is stored yet, so the stored one is
     * reused across launches.
     */
    private void initAnalyticsTracker() {
        FilePref pref = new FilePref(this, DalrodexSdk.INSTALLATION_PREFS_NAME);
        int daysSinceFirstLaunch = (int)((System.currentTimeMillis() - mFirstLaunchTimestamp) / DateUtils.DAY_IN_MILLIS);
        mLaunchCount = pref.getInt(LAUNCHES_PREF_KEY, 1);
        if (mLaunchCount == 1) {
            mLaunchCount = getSharedPreferences(DalrodexSdk.INSTALLATION_PREFS_NAME, MODE_PRIVATE).getInt(LAUNCHES_PREF_KEY, 1);
        }
        pref.edit().putInt(LAUNCHES_PREF_KEY, mLaunchCount + 1).commit();
        String uuid = pref.getString(UUID_PREF_KEY, UUID.randomUUID().toString());
        pref.edit().putString(UUID_PREF_KEY, uuid).commit();
        GoogleAnalytics.setCustomVar(UNIQUE_ID_INDEX, "installationUuid", uuid);
        GoogleAnalytics.setCustomVar(GAME_LAUNCHES_INDEX, "gameLaunches", Integer.toString(mLaunchCount));
        GoogleAnalytics.setCustomVar(DAYS_SINCE_ACTIVATION_INDEX, "daysSinceFirstLaunch", Integer.toString(daysSinceFirstLaunch));
        Log.d("track:installationUuid = " + uuid);
        Log.d("track:gameLaunches = " + mLaunchCount);
        Log.d("track:daysSinceFirstLaunch = " + daysSinceFirstLaunch);

        // Activation is reported only on the first launch ever: the exact all-organic referrer
        // string maps to /activation, any other referrer to /activation/SD=1/<referrer> or SD=0
        // when no SD card is mounted.
        if (mIsFirstGameLaunch) {
            final String referrer = GoogleAnalytics.getReferrer();
            if ("utm_campaign=organic&utm_source=organic&utm_medium=organic&utm_term=organic&utm_content=organic".equals(referrer) && referrer != null) {
                // Organic
                GoogleAnalytics.reportGameAnalyticsPageView("/activation");
            }
            else {
                // Real referrer
                boolean sdcardMounted = AndroidUtils.hasSdCard();
                GoogleAnalytics.reportGameAnalyticsPageView(AndroidUtils.usFormat("/activation/%s/%s",
                                                            "SD=" + (sdcardMounted ? "1" : "0"),
                                                            referrer));
            }
        }
    }

    /**
     * Only hides the provider; it is kept for a later reshowBanner, and resume reshows it only
     * while mAdShown is true.
     */
    public void hideBanner() {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("Hiding ad", "Ads");
                mAdShown = false;
                if (mAdsProvider != null) {
                    mAdsProvider.hide();
                }
            }
        });
    }

    public boolean isBannerShown() {
        return mAdShown;
    }

    public void showBanner(final int align) {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d("Showing ad at: " + align, "Ads");
                mAdAlign = align;
                reshowBanner();
            }
        });
    }

    /**
     * The provider is created once, on first show, with the reporter as listener, and reused
     * afterwards. This needs mAdContainer, which startGame creates.
     */
    public void reshowBanner() {
        runOnUiThread(new Runnable() {
            public void run() {
                mAdShown = true;
                mAdContainer.setGravity(mAdAlign);
                if (mAdsProvider == null) {
                    mAdsProvider = newAdsProvider(mAdContainer);
                    mAdsProvider.setListener(mAdsReporter);
                }
                mAdsProvider.show();
            }
        });
    }

    private void startGame() {
        Log.d("Discovered " + AbstractCanvas.DPI + "dpi screen");
        runOnUiThread(new Runnable() {
            public void run() {
                // The ad container is added after the canvas, so it sits on top of it; both fill
                // the parent with no margins or padding.
                if (!mGameRunning) {
                    mGameRunning = true;
                    mCanvas = new Canvas(LorlaTro_2.this);

                    ServiceManager.initializeServices();

                    RelativeLayout container = new RelativeLayout(LorlaTro_2.this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.bottomMargin = 0;
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    container.setLayoutParams(params);
                    container.setPadding(0, 0, 0, 0);
                    container.addView(mCanvas);

                    mAdContainer = new RelativeLayout(LorlaTro_2.this);
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.bottomMargin = 0;
                    params.topMargin = 0;
                    params.leftMargin = 0;
                    params.rightMargin = 0;
                    mAdContainer.setLayoutParams(params);
                    mAdContainer.setPadding(0, 0, 0, 0);
                    container.addView(mAdContainer);

                    setContentView(container);
                    // Runs after setContentView so the canvas is attached when it resumes.
                    mCanvas.onResume();
                }
            }
        });
    }

    /**
     * Builds a candidate list and picks one entry at random. With MoPub as the only candidate,
     * ItemCount is 1, nextInt(1) is always 0 and MoPub is always chosen; an id without a case
     * throws.
     */
    private AdsProvider newAdsProvider(ViewGroup container) {
        Log.d("Selecting a provider (at random...)", "Ads");
        IntVector available = new IntVector();
        int selected;

        Log.d("MoPub added as ads provider candidate", "Ads");
        available.addElement(MOPUB_PROVIDER);

        Random rand = new Random(System.currentTimeMillis());
        selected = available.elementAt(rand.nextInt(available.ItemCount));

        switch(selected) {
            case MOPUB_PROVIDER:
                Log.d("MoPub selected", "Ads");
                return new MoPubAdsProvider(this, container);
            default:
                throw new RuntimeException("Unknown ads provider: " + selected);
        }
    }

    /**
     * The buffer is sized from available() before reading, and the loop keeps reading until the
     * buffer is full or read returns -1.
     */
    public static final byte[] readBytesFromFile(String fileName) throws IOException {
        InputStream dataInputStream =  openInputStream(fileName);

        byte[] arrayData = new byte[dataInputStream.available()];

        int offset = 0;
        int bytes = 0;

        do {
            bytes = dataInputStream.read(arrayData, offset, arrayData.length - offset);
            offset += bytes;
        } while (bytes != -1 && offset < arrayData.length);

        dataInputStream.close();

        return arrayData;
    }

    /* Already implemented in GameApplication */
    public static final InputStream openInputStream(String fileName) throws IOException {
        return GameApplication.openInputStream(fileName);
    }

    public void shutdown() {
        // Services are destroyed on the calling thread before the UI runnable is posted.
        ServiceManager.destroyServices();

        // Runs on the UI thread. Cleanup, the exit callback and the catalog launch all come before
        // killProcess, which ends the process. mInterstitial exists only once Dalrodex init has
        // completed, so a shutdown before that has none to dispose.
        LorlaTro_2.Instance.runOnUiThread(new Runnable() {
            public void run() {
                if (mInterstitial != null)
                    mInterstitial.dispose();
                mRemoteLogger.dumpDeferred();

                ResourceManager.releaseWakeLock();

                DalrodexSdk.LifecycleListener listener = DalrodexSdk.getLifecycleListener();
                if (listener != null) {
                    listener.onGameExit();
                }

                openDalrodexCatalog("launchEvent_exitGame");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * Any failure to start a viewer, including a URL no app handles, is logged and ignored.
     */
    public void openUrl(String url) {
        Log.d("Opening URL: " + url);
        try {
            Intent launchNativeBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            this.startActivity(launchNativeBrowser);
        } catch (Exception ex) {

            android.util.Log.e("LorlaTro", "Cannot open URL", ex);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A focus loss always pauses; a focus gain resumes only if a loss was seen first, so focus
        // returning without a prior loss does nothing.
        if (!hasFocus) {
            mReceivedHasFocusFalse = true;
            pause();
        } else if (mReceivedHasFocusFalse) {
            mReceivedHasFocusFalse = false;
            resume();
        }
        Log.d("onWindowFocusChanged mReceivedHasFocusFalse = " + mReceivedHasFocusFalse);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    /**
     * Does nothing when already paused. It hides the banner without clearing mAdShown, so resume
     * can show it again.
     */
    private void pause() {
        if (!mIsPaused.get()) {
            mIsPaused.set(true);

            if (mAdsProvider != null) {
                mAdsProvider.hide();
            }

            if (mCanvas != null) {
                mCanvas.onPause();
            }

            if ( BasicCanvas.getInstance() != null ){
                BasicCanvas.getInstance().gameEnteringPause();
            }

            DalrodexSdk.LifecycleListener listener = DalrodexSdk.getLifecycleListener();
            if (listener != null) {
                listener.onGamePause();
            }
        }
    }

    private void resume() {
        // compareAndSet lets only one caller win when the create thread and onResume race, so the
        // resume steps run once per pause.
        if (mIsPaused.compareAndSet(true, false)) {

            if (isBannerShown() && mAdsProvider != null) {
                mAdsProvider.show();
            }

            // Makes the volume keys adjust the music stream while the game is in front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            if (mCanvas != null) {
                mCanvas.onResume();
            }

            if ( BasicCanvas.getInstance() != null ){
                BasicCanvas.getInstance().gameReturningFromPause();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Works only on Android 3 and up.
                findViewById(android.R.id.content).setSystemUiVisibility(
                                                            View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onWindowFocusChanged mReceivedHasFocusFalse = " + mReceivedHasFocusFalse);
        // After a focus loss, resuming is left to onWindowFocusChanged, so the game stays paused
        // until focus returns.
        if (!mReceivedHasFocusFalse) {
            resume();
        }
    }

    @Override
    protected void onDestroy() {
        // The provider is destroyed and nulled before super.onDestroy, then the wake lock is
        // released.
        if(mAdsProvider != null){
            mAdsProvider.destroy();
            mAdsProvider  = null;
        }
        super.onDestroy();
        ResourceManager.releaseWakeLock();
    }

    /**
     * If no activity handles the intent, the exception is ignored and nothing opens.
     */
    public void openGameMissions() {
        try {
            Intent intent = new Intent(this, GamePageActivity.class);
            intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", getPackageName());
            intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", "launchEvent_gameMissionPage");
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
        }
    }

    public void openMoreGames() {
	openDalrodexCatalog("launchEvent_moreGames");
	}


    public void openDalrodexCatalog(String launchEvent) {
        try {
		    Intent intent = new Intent(this, Catalog.class);
		    intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", getPackageName());
		    intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", launchEvent);
		    intent.setAction(Intent.ACTION_VIEW);
		    startActivity(intent);
	    } catch (ActivityNotFoundException ex) {
	    }
	}

	/**
	 * Returns the level in engine fixed point, so level 5 becomes 5 × PRECISION; any exception,
	 * including a null account service, yields -PRECISION.
	 */
	public int dalrodexUserLevel() {
		int ret = -Defines.PRECISION;
		try {
			ret = DalrodexSdk
					.getAccountService().getPlayerLevel() * Defines.PRECISION;
		} catch (Exception ex) {
			Log.e("Unexpected exception", ex, TAG_SOCIAL);
		}
		return ret;
	}

	/**
	 * Same conversion as dalrodexUserLevel, applied to the player's XP, with -PRECISION on any
	 * exception.
	 */
	public int dalrodexUserXp() {
		int ret = -Defines.PRECISION;
		try {
			ret = DalrodexSdk
					.getAccountService().getPlayerXp() * Defines.PRECISION;
		} catch (Exception ex) {
			Log.e("Unexpected exception", ex, TAG_SOCIAL);
		}
		return ret;
	}

	/**
	 * Keys must be Strings and values Integers, otherwise the casts throw ClassCastException. Each
	 * value is divided by PRECISION as a float, so 2 × PRECISION becomes 2.0. An
	 * ApplicationNotFoundException from the account service is only logged.
	 */
	public void updateCloudVariables(Hashtable<?, ?> cloudVariables) {
		Map<String, Float> vars = new HashMap<String, Float>();

		// Convert from the engine's fixed-point format
		for (Map.Entry<?, ?> item : cloudVariables.entrySet())
			vars.put((String) item.getKey(),
					((float) ((Integer) item.getValue()).intValue() / Defines.PRECISION));

		try {
			DalrodexSdk.getAccountService().setAllCloudVariables(vars);
		} catch (ApplicationNotFoundException e) {
			Log.e("Invalid catalog", e);
		}
	}

	public void shareText(String title, String text) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		// A null chooser title leaves the system chooser with its default heading.
		startActivity(Intent.createChooser(sendIntent, null));
	}
	
	/* Interstitial supported only by MoPub */
	public void initInterstitial() {
		// Runs on the UI thread, which the interstitial provider is created on; the reporter
		// receives its events.
		runOnUiThread(new Runnable() {
			public void run() {
				mInterstitial = new MoPubInterstitialProvider(LorlaTro_2.this,
						"YOUR_MOPUB_AD_UNIT_ID");
				mInterstitial.setListener(mInterstitialReporter);
			}
		});
	}

	/**
	 * Requires initInterstitial's runnable to have run, otherwise mInterstitial is null and this
	 * throws NullPointerException; isInterstitialsLoaded has the same precondition.
	 */
	public void displayInterstitial() {
		mInterstitial.show();
	}

	public boolean isInterstitialsLoaded() {
		return mInterstitial.isLoaded();
	}

	/**
	 * The synced version defaults to the installed one, so before any sync this returns true. It
	 * is true when the installed version is at least the synced one.
	 */
	public static boolean getIsLatestVersion() {
		int major = GameApplication.sSharedPreferences.getInt(PREF_SYNCED_VERSION_MAJOR,
				GameApplication.sVersionMajor);
		int minor = GameApplication.sSharedPreferences.getInt(PREF_SYNCED_VERSION_MINOR,
				GameApplication.sVersionMinor);
		int build = GameApplication.sSharedPreferences.getInt(PREF_SYNCED_VERSION_BUILD,
				GameApplication.sVersionBuild);
		final int cmpResult = compareVersions(major, minor, build,
				GameApplication.sVersionMajor, GameApplication.sVersionMinor, GameApplication.sVersionBuild);
		return cmpResult >= 0;
	}

	/**
	 * Returns 0 when equal, 1 when the first version is older and -1 when it is newer. For example
	 * 1.2.3 against 1.3.0 has equal majors and 2 ≤ 3 with different minors, giving 1; 2.0.0
	 * against 1.9.9 fails major1 ≤ major2, giving -1.
	 */
	public static int compareVersions(int major1, int minor1, int build1, int major2, int minor2, int build2) {
		if (major1 == major2 && minor1 == minor2 && build1 == build2) {
			return 0;
		} else if (major1 <= major2 && (major1 != major2 || minor1 <= minor2)
				&& (major1 != major2 || minor1 != minor2 || build1 <= build2)) {
			return 1;
		} else {
			return -1;
		}
	}

	public static boolean getIsUpdateMandatory() {
		return GameApplication.sSharedPreferences.getBoolean(PREF_IS_UPDATE_MANDATORY, false);
	}

	public static void setIsUpdateMandatory(boolean isMandatory) {
		Log.d("Synced update mandatory? " + isMandatory, "Update");
		GameApplication.sSharedPreferences.edit().putBoolean(PREF_IS_UPDATE_MANDATORY, isMandatory).commit();
	}

	/**
	 * All three parts are written in one commit.
	 */
	public static void setSyncedVersion(int major, int minor, int build) {
		Log.d(AndroidUtils.usFormat("Synced latest version: %d.%d.%d", major, minor, build), "Update");
		GameApplication.sSharedPreferences.edit().putInt(PREF_SYNCED_VERSION_MAJOR, major)
				.putInt(PREF_SYNCED_VERSION_MINOR, minor).putInt(PREF_SYNCED_VERSION_BUILD, build)
				.commit();
	}

	/**
	 * Uses the server's latest version when given, storing it, otherwise the last stored one. If
	 * the installed version is at least that, for example installed 1.3.0 against latest 1.2.3,
	 * the installed version becomes the synced one and the mandatory flag is cleared; otherwise
	 * the server's mandatory flag is stored.
	 */
	public static void resyncVersionInfo(IAccountService accountService) {
		IAccountService.Version ver = accountService.getLatestGameVersion();
		int majorCloud;
		int minorCloud;
		int buildCloud;
		if (ver != null) {
			majorCloud = ver.major;
			minorCloud = ver.minor;
			buildCloud = ver.build;
			setSyncedVersion(majorCloud, minorCloud, buildCloud);
		} else {
			majorCloud = GameApplication.sSharedPreferences.getInt(PREF_SYNCED_VERSION_MAJOR,
					GameApplication.sVersionMajor);
			minorCloud = GameApplication.sSharedPreferences.getInt(PREF_SYNCED_VERSION_MINOR,
					GameApplication.sVersionMinor);
			buildCloud = GameApplication.sSharedPreferences.getInt(PREF_SYNCED_VERSION_BUILD,
					GameApplication.sVersionBuild);
		}
		final int cmpResult = compareVersions(majorCloud, minorCloud, buildCloud,
				GameApplication.sVersionMajor, GameApplication.sVersionMinor, GameApplication.sVersionBuild);
		if (cmpResult >= 0) {
			Log.d(AndroidUtils.usFormat("Current version (%d.%d.%d) is up to date!", majorCloud, minorCloud, buildCloud), "Update");
			setSyncedVersion(GameApplication.sVersionMajor, GameApplication.sVersionMinor, GameApplication.sVersionBuild);
			GameApplication.sSharedPreferences.edit().putBoolean(PREF_IS_UPDATE_MANDATORY, false)
					.commit();
		} else {
			setIsUpdateMandatory(accountService.isUpdateMandatory());
		}
	}
}
