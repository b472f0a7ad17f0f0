/*
 * Hosts the game page screen, building its views and controllers from the injector and driving the
 * game page, mission wall, personal bar and user-data sync controllers through the activity
 * lifecycle. init resolves the game's package name and launch event from the intent and passes
 * them to the controllers' onCreate. resume allows upward user-data sync and starts award polling,
 * while pause disallows that sync again. A configuration change is handled in place by pausing,
 * rebuilding everything with init and resuming.
 */
package norrolio.gameconsole.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.GamePageControllerImpl;
import norrolio.gameconsole.controllers.impl.GamePageMissionWallControllerImpl;
import norrolio.gameconsole.controllers.impl.PersonalBarControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;
import norrolio.gameconsole.views.impl.Catalog;

import dalrodex.norrolio.gameconsole.com.R;

public class GamePageActivity extends BaseActivity {
    public static final String BUNDLED_ACTION_KEY = "action";

    private IGamePageView mGamePageView;
    private IMissionWallView mMissionWallView;
    private GamePageControllerImpl mGamePageController;
    private GamePageMissionWallControllerImpl mMissionWallController;
    private PersonalBarControllerImpl mPersonalBarController;
    private IAwardsManager mAwardsManager;
    private IPersonalBarView mPersonalBarView;
    private CatalogController mCatalogController;
    private UserDataSyncController mUserDataSyncController;
    private IUserDataSyncView mUserDataSyncView;
    private String mLaunchEvent;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        init();
    }

    /**
     * Inflates the layout, then wires each view to the content root and to its controller; this
     * must precede the controllers' onCreate calls below. It runs again on configuration change,
     * replacing every component.
     */
    private void init() {
        setContentView(R.layout.game_page);
        MoDi injector = MoDi.getInjector(this);
        mGamePageView = injector.getInstance(IGamePageView.class);
        mMissionWallView = injector.getInstance(IMissionWallView.class);

        mGamePageController = injector.getInstance(GamePageControllerImpl.class);
        mMissionWallController = injector.getInstance(GamePageMissionWallControllerImpl.class);
        mPersonalBarController = injector.getInstance(PersonalBarControllerImpl.class);
        mPersonalBarView = injector.getInstance(IPersonalBarView.class);
        mAwardsManager = injector.getInstance(IAwardsManager.class);
        mCatalogController = injector.getInstance(CatalogController.class);
        mUserDataSyncController = injector.getInstance(UserDataSyncController.class);
        // The sync controller gets its owner activity and view here, before onResume attaches its
        // listeners.
        mUserDataSyncController.setOwnerActivity(this);
        mUserDataSyncView = injector.getInstance(IUserDataSyncView.class);
        mUserDataSyncController.setView(mUserDataSyncView);

        // The content frame, parent of the inflated layout, is shared as root by all three views.
        View rootLayout = findViewById(android.R.id.content);

        mGamePageView.setRootLayout(rootLayout);
        mMissionWallView.setRootLayout(rootLayout);
        mPersonalBarView.setRootLayout(rootLayout);

        mMissionWallController.setView(mMissionWallView);
        mGamePageController.setView(mGamePageView);
        mPersonalBarController.setView(mPersonalBarView);

        String gamePackageName = null;
        // When the intent names a game package that one is used; otherwise the console's own
        // package, so a launch without this extra shows this app's page.
        if (getIntent().hasExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY")) {
            gamePackageName = getIntent().getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY");
        } else {
            gamePackageName = getPackageName();
        }

        if (Ln.isVerboseEnabled()) {
            Ln.v("Got package name: %s", gamePackageName);
        }

        Bundle creationArgs = getControllersCreationBundle(gamePackageName);
        // May be null when the intent lacks it; it goes into the bundle as-is.
        String launchEvent = getIntent().getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY");
        creationArgs.putString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", launchEvent);
        creationArgs.putString(BUNDLED_ACTION_KEY, getIntent().getAction());

        // The mission wall launches games through the game page controller, so both share one
        // launch path.
        mMissionWallController.setAppLaunchProvider(new IAppLaunchProvider() {
            @Override
            public void launchApp(Application application) {
                mGamePageController.launchApp(application);
            }
        });

        mGamePageController.onCreate(creationArgs);
        mMissionWallController.onCreate(creationArgs);
        mPersonalBarController.onCreate(creationArgs);

        setControlProviders();
        // Kept so the next onResume can skip the automatic sync for a mission-page launch.
        mLaunchEvent = launchEvent;
        if ("launchEvent_exitGame".equals(launchEvent)) {
        } else if ("launchEvent_gameMissionPage".equals(launchEvent)) {
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding in place re-inflates the layout for the new configuration on the same
        // instance; pause and resume around it keep controller and sync-service calls paired.
        pause();
        init();
        resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        pause();

        // Listeners are removed here and re-added in onResume, so they are attached only while the
        // activity is in the foreground.
        mUserDataSyncView.removeListener(mMissionWallController);
        mUserDataSyncView.removeListener(mPersonalBarController);
    }

    private void pause() {
        // Upward user-data sync is permitted only between resume and pause.
        DalrodexSdk.getSyncService().disallowSyncOf(SyncAdapterProvider.SyncAdapterCategory.UserDataUp);
        mMissionWallController.onPause();
        mGamePageController.onPause();
        mPersonalBarController.onPause();
        mUserDataSyncController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        resume();
        mUserDataSyncView.addListener(mMissionWallController);
        mUserDataSyncView.addListener(mPersonalBarController);

        // Trigger a sync only when not launched to the mission page, not coming
        // back from another of our activities and not right after creation
        if (!"launchEvent_gameMissionPage".equals(mLaunchEvent) &&
            (sLastActivity == null) &&  !mCreatedForTheFirstTime) {
            mUserDataSyncController.triggerSync();
        }

        // Example: a fresh start resumes with mCreatedForTheFirstTime true, so no sync; a later
        // return from another app finds sLastActivity null and the flag false, so it syncs; a back
        // press from another BaseActivity sets sLastActivity and skips it. Clearing all three
        // makes each apply to a single resume.
        sLastActivity = null;
        mCreatedForTheFirstTime = false;
        mLaunchEvent = null;
    }
    private void resume() {

        DalrodexSdk.getSyncService().allowSyncOf(SyncAdapterProvider.SyncAdapterCategory.UserDataUp);
        mMissionWallController.onResume();

        mGamePageController.onResume();
        mPersonalBarController.onResume();
        mUserDataSyncController.onResume();

        // Re-registers this activity with the controllers on every resume, including after init
        // replaced them.
        setControlProviders();

        // The poll callback may run off the UI thread, so starting the award dialog is posted to
        // it.
        mAwardsManager.pollForAwards(new Runnable() {
            @Override
            public void run() {
                GamePageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startLocalActivityForResult(AwardDialogActivity.class, new ActivityResultCallback() {

                            @Override
                            public void onResult(int resultCode, Bundle data) {
                                // The "more" result opens the catalog straight at the mission
                                // wall; any other result reloads the mission list from the local
                                // repository.
                                if (resultCode == AwardDialogActivity.RESULT_MORE_CLICKED) {
                                    Bundle openMissionBundle = new Bundle();
                                    openMissionBundle.putBoolean("openMissionWall", true);
                                    startLocalActivity(Catalog.class, openMissionBundle);
                                } else {
                                    mMissionWallController.fetchMissionsFromLocalRepositoryAsync();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void setControlProviders() {
        mCatalogController.setActivityControlProvider(this);
        mGamePageController.setActivityControlProvider(this);
        mMissionWallController.setActivityControlProvider(this);
        mPersonalBarController.setActivityControlProvider(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMissionWallController.onDestroy();
        mGamePageController.onDestroy();
        mPersonalBarController.onDestroy();
        mCatalogController.onDestroy();
    }

    /**
     * Each controller writes the package name through its own helper, so the bundle holds whatever
     * keys those classes use.
     */
    private final static Bundle getControllersCreationBundle(String packageName) {
        Bundle creationArgs = new Bundle();
        GamePageControllerImpl.setBundlePackageName(creationArgs, packageName);
        GamePageMissionWallControllerImpl.setBundlePackageName(creationArgs, packageName);
        return creationArgs;
    }
}
