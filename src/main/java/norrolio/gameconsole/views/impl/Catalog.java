/*
 * Runs the main catalog screen: a game grid backed by CatalogController, a top toolbar that
 * switches between promoted, offline and by-category filters, a five-slot category carousel, and a
 * personal bar, mission wall and guided tour taken from the MoDi injector. onCreate wires the
 * controllers, reads the launch intent, builds the layout and may start the guided tour. onResume
 * and onPause attach and detach listeners and package-state observers through resume() and
 * pause(). Rotation is handled in place by configurationChangedReinit, which saves the filter,
 * toolbar and tour state, rebuilds the views and restores that state. Award polling waits for the
 * tour through mGuidedTourIsShowing and mShowAwardDialogAtEndOfGT, so a polled award dialog is
 * shown only after the tour ends.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.AspectRatioImageView;
import norrolio.common.utils.DropDownAnimation;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.IGTAwardDialogController;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.CatalogMissionWallControllerImpl;
import norrolio.gameconsole.controllers.impl.PersonalBarControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.GuidedTourState;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IGuidedTourStateRepo;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;
import norrolio.gameconsole.views.ICatalogView;
import norrolio.gameconsole.views.IGTAwardDialogView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * {@link Catalog} is the main catalog screen. It shows a Catalog grid, a toolbar at the top,
 * categories tabs beneath the top toolbar, the personal bar and the mission wall.
 */
public class Catalog 
	extends BaseActivity 
	implements ICatalogView, View.OnClickListener, View.OnTouchListener, IGTAwardDialogController.IOnGTStatusChange {
	
	/**
	 * Name of the boolean intent extra read in handleLaunchIntent; when it is true, resume() opens
	 * the mission wall drawer once and the first-run tutorial is suppressed.
	 */
	public static final String BUNDLED_PARAM_OPEN_MISSION_WALL = "openMissionWall";
	
	private static final int CATEGORIES_LEFT_MARGIN = 18;
	
	/**
	 * Value reported by getNumAppsInScreen as a fixed estimate rather than a measured count.
	 */
	private static final int ESTIMATED_APPS_IN_SCREEN = 4;

	private IMissionWallView mMissionWallView;
	private IMissionWallDrawerView mMissionWallDrawerView;
	private IPersonalBarView mPersonalBarView;
	private View mPersonalBarAndMissionWallLayout;
	private PersonalBarControllerImpl mPersonalBarController;
	private CatalogMissionWallControllerImpl mCatalogMissionWallController;
	private UserDataSyncController mUserDataSyncController;
	private IUserDataSyncView mUserDataSyncView;
	
	private IPackageStateReceiverObservable mPackageStateReceiverObservable;

	private ProgressDialog mPurchaseLoadingDialog;
	/**
	 * These four arrays hold the carousel's five slots in on-screen order, with slot 2 as the
	 * centre; moveCategoriesToLeft and moveCategoriesToRight rotate their entries so each view
	 * stays at the index of the position it was animated to.
	 */
	private RelativeLayout[] mCategoryTabs;
	private TextView[] mCategoryTabsLabels;
	private ImageView[] mCategoryTabsImage;
	private ImageView[] mCategoryTabsImageSelected; 
	private ConsoleGridView mGrid;
	private AspectRatioImageView mTopToolbarPlaybox;
	private AspectRatioImageView mTopToolbarMyGames;
	private AspectRatioImageView mTopToolbarCategories;
	private CatalogController mController;
	private ViewGroup mTopLevelLayout;
	private LinearLayout mCategoriesToolbar;
	private IGuidedTourManager mGuidedTourManager;
	private DropDownAnimation mCategoriesToolbarAnimation;
	private boolean mIsCategoryToolbarShowing;
	/**
	 * When true, the next showCategoryToolbar first runs a left move and then a right move; it is
	 * set in onCreate and after every rotation.
	 */
	private boolean mFirstCategoryRun;
	private Context mContext;
	
	private RelativeLayout mCategoriesTabs;
	private RelativeLayout mCategoryTab1;
	private TextView mCategoryTab1Text;
	private ImageView mCategoryTab1Image;
	private ImageView mCategoryTab1ImageSelected;
	private RelativeLayout mCategoryTab2;
	private TextView mCategoryTab2Text;
	private ImageView mCategoryTab2Image;
	private ImageView mCategoryTab2ImageSelected;
	private RelativeLayout mCategoryTab3;
	private TextView mCategoryTab3Text;
	private ImageView mCategoryTab3Image;
	private ImageView mCategoryTab3ImageSelected;
	private RelativeLayout mCategoryTab4;
	private TextView mCategoryTab4Text;
	private ImageView mCategoryTab4Image;
	private ImageView mCategoryTab4ImageSelected;
	private RelativeLayout mCategoryTab5;
	private TextView mCategoryTab5Text;
	private ImageView mCategoryTab5Image;
	private ImageView mCategoryTab5ImageSelected;
	
	private Animation mCategoryTabCenterToLeftAnimation;
	private Animation mCategoryTabCenterToRightAnimation;
	private Animation mCategoryTabExitToLeftAnimation;
	private Animation mCategoryTabExitToRightAnimation;
	private Animation mCategoryTabFadeIn;
	private Animation mCategoryTabFadeOut;
	private Animation mCategoryTabLeftToCenterAnimation;
	private Animation mCategoryTabLeftToExitAnimation;
	private Animation mCategoryTabRightToCenterAnimation;
	private Animation mCategoryTabRightToExitAnimation;
	
	/**
	 * Index into mCategories of the label in centre slot 2. It starts at 1 because setCategories
	 * puts mCategories.get(1) in that slot, and the move methods wrap it into 0..size-1.
	 */
	private int mCategorySelectedTabIndex = 1;
	private CatalogController.CatalogFilterMode mCurrentSelectedCategory;
	/**
	 * Set by handleLaunchIntent and cleared in onResume; the exit-game flag also selects ExitGame
	 * instead of Desktop in the tutorial analytics paths.
	 */
	private boolean mIsLaunchEventMoreGames;
	private boolean mIsLaunchEventExitGame;
	
	private ArrayList<String> mCategories = new ArrayList<String>();
	
	/**
	 * Set by handleLaunchIntent for a more-games launch that carries a package name, or when the
	 * open-mission-wall extra is set; it suppresses the first-run guided tour in onCreate.
	 */
	private boolean mPreventWelcomeTutorial = false;
	
	private BaseActivity.Listener mDebugMenuListener;
	
	/**
	 * One-shot flag: resume() reads it and clears it.
	 */
	private boolean mOpenMissionWallOnLaunch = false;
	
	/**
	 * True from showGuidedTour until onGTComplete or onGTCanceled. It defers award dialogs, makes
	 * Back close the tour, and is carried across rotation.
	 */
	private boolean mGuidedTourIsShowing = false;
	
	private IGuidedTourStateRepo mGTStateRepo;
	private IGTAwardDialogView mGTView;
	private IGTAwardDialogController mGTController;
	private IAwardsManager mAwardsManager;
	private IAnalyticsManager mAnalyticsManager;
	
	/**
	 * Set when awards arrive while the tour is showing; onGTComplete and onGTCanceled clear it and
	 * show the award dialog at that point.
	 */
	private boolean mShowAwardDialogAtEndOfGT = false;
	

	/**
	 * Called when the activity is first created
	 * 
	 * Initializes the layout, the category tabs and the views, and shows the guided tour on first run
	 * 
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The application context loads the tab animations and backs the injector lookups in the
        // debug menu.
        mContext = getApplicationContext();
        
        MoDi injector = MoDi.getInjector(Catalog.this);
        

		mGuidedTourManager = injector.getInstance(IGuidedTourManager.class);
        
        // Controllers and services are fetched before handleLaunchIntent, which reports through
        // mAnalyticsManager, and before initLayout, which hands mController to the grid.
        mController = injector.getInstance(CatalogController.class);
        mGuidedTourManager = injector.getInstance(IGuidedTourManager.class);
        mAnalyticsManager = injector.getInstance(IAnalyticsManager.class);
        mAwardsManager = injector.getInstance(IAwardsManager.class);
        mPackageStateReceiverObservable = injector.getInstance(IPackageStateReceiverObservable.class);
        mGTStateRepo = injector.getInstance(IGuidedTourStateRepo.class);
        mGTView = injector.getInstance(IGTAwardDialogView.class);
        mGTController = injector.getInstance(IGTAwardDialogController.class);
        
        
        mUserDataSyncController = injector.getInstance(UserDataSyncController.class);
		mUserDataSyncView = injector.getInstance(IUserDataSyncView.class);
		// The sync view is tied to its controller here; onResume and onPause add and remove the
		// mission wall and personal bar controllers as its listeners.
		mUserDataSyncController.setOwnerActivity(this);
		mUserDataSyncController.setView(mUserDataSyncView);
        
        mFirstCategoryRun = true;
        mIsCategoryToolbarShowing = false;

        // handleLaunchIntent must run before the tutorial check below, because it sets
        // mPreventWelcomeTutorial, and before resume(), which reads mOpenMissionWallOnLaunch.
        handleLaunchIntent(getIntent());
       
        Ln.v("onCreate called - setting the content view");
        // initLayout comes first because findViews fills the tab fields that initCategoryResources
        // packs into arrays, and the toolbar views that hideCategoryToolbar and
        // setSelectedCategory use.
        initLayout();

       	initCategoryResources();

       	
       	hideCategoryToolbar();
       	setSelectedCategory(CatalogController.CatalogFilterMode.PROMOTED_GAMES);
        
        initViews();
        
        // The shown flag is saved as soon as the tour starts, not when it ends, so finishing it,
        // cancelling it or leaving the screen all count as having displayed it.
        GuidedTourState state  = mGTStateRepo.load();
		if (!state.wasTutorialPart1Displayed() && !mPreventWelcomeTutorial){
			showGuidedTour();
			state.setTutorialPart1Displayed(true);
			mGTStateRepo.save(state);
		}
    }

	/**
	 * Views are looked up only while mGrid is null. initLayout clears mGrid after each
	 * setContentView, so the lookup runs against the new hierarchy; otherwise the fields keep the
	 * views they already hold.
	 */
	private void findViews() {
		if (mGrid == null)	{
            mGrid = (ConsoleGridView) findViewById(R.id.gridview);

            
            mTopLevelLayout = (ViewGroup)findViewById(R.id.top_level_layout);
            mTopToolbarPlaybox = (AspectRatioImageView) findViewById(R.id.top_toolbar_playbox);
            mTopToolbarMyGames = (AspectRatioImageView) findViewById(R.id.top_toolbar_my_games);
            mTopToolbarCategories = (AspectRatioImageView) findViewById(R.id.top_toolbar_categories);
            
            
            
            mCategoriesToolbar = (LinearLayout) findViewById(R.id.categories_toolbar);
            
            mCategoriesTabs = (RelativeLayout)findViewById(R.id.categories_tabs);
            
            mCategoryTab1 = (RelativeLayout) findViewById(R.id.category_tab1);
            mCategoryTab1Text = (TextView)findViewById(R.id.category_tab1_text);
            mCategoryTab1Image = (ImageView)findViewById(R.id.category_tab1_image);
            mCategoryTab1ImageSelected = (ImageView)findViewById(R.id.category_tab1_image_selected);
            
            
            mCategoryTab2 = (RelativeLayout) findViewById(R.id.category_tab2);
            mCategoryTab2Text = (TextView)findViewById(R.id.category_tab2_text);
            mCategoryTab2Image = (ImageView)findViewById(R.id.category_tab2_image);
            mCategoryTab2ImageSelected = (ImageView)findViewById(R.id.category_tab2_image_selected);
            
            
            mCategoryTab3 = (RelativeLayout) findViewById(R.id.category_tab3);
            mCategoryTab3Text = (TextView)findViewById(R.id.category_tab3_text);
            mCategoryTab3Image = (ImageView)findViewById(R.id.category_tab3_image);
            mCategoryTab3ImageSelected = (ImageView)findViewById(R.id.category_tab3_image_selected);
            
            
            
            mCategoryTab4 = (RelativeLayout) findViewById(R.id.category_tab4);
            mCategoryTab4Text = (TextView)findViewById(R.id.category_tab4_text);
            mCategoryTab4Image = (ImageView)findViewById(R.id.category_tab4_image);
            mCategoryTab4ImageSelected = (ImageView)findViewById(R.id.category_tab4_image_selected);
            
            
            mCategoryTab5 = (RelativeLayout) findViewById(R.id.category_tab5);
            mCategoryTab5Text = (TextView)findViewById(R.id.category_tab5_text);
            mCategoryTab5Image = (ImageView)findViewById(R.id.category_tab5_image);
            mCategoryTab5ImageSelected = (ImageView)findViewById(R.id.category_tab5_image_selected);
            
            mPersonalBarAndMissionWallLayout = findViewById(R.id.personal_bar_and_mission_wall);
        }
	}    

    @Override
    protected void onDestroy() {
		super.onDestroy();
		Ln.v("destroying catalog view and cleaning resources");
		
	    // Package-state observers are unhooked and both sub-controllers are stopped before the
	    // grid and the main controller are released.
	    mPackageStateReceiverObservable.unregisterObserver(mCatalogMissionWallController.getPackageStateChangedObserver());
	    mPersonalBarController.onDestroy();
	    mCatalogMissionWallController.onDestroy();
	    mPackageStateReceiverObservable.unregisterObserver(mController.getPackageStateChangedObserver());
	    
	    if (mGrid != null) {
	    	mGrid.release();
	    	mGrid = null;
	    }
	    
	    if (mController != null) {
	    	mController.onDestroy();
	    	mController = null;
	    }
	    
		
	}


	/**
     * Initialize the grid layout and its dependencies 
     * (grid, controller, catalog view)
     * Also initializes the top toolbar
     */
	private void initLayout() {
		// setContentView replaces the whole hierarchy, so any grid from an earlier layout is
		// released and cleared to let findViews fetch the new one.
		setContentView(R.layout.catalog);

		if (mGrid != null) {
	    	mGrid.release();
	    	mGrid = null;
	    }
        findViews();
        
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        Ln.v("initializing grid and controller");
        // mController receives this view before init(this), and the grid is given the same
        // controller; the column width is set to the full display width in pixels.
        mController.setView(this);
        mGrid.setColumnWidth(disp.getWidth());
        
        mGrid.setController(mController);
        mController.init(this);
        
        
        mTopToolbarPlaybox.setOnClickListener(this);
        mTopToolbarMyGames.setOnClickListener(this);
        mTopToolbarCategories.setOnClickListener(this);
        
        // The debug context menu is installed only when DalrodexSdk.isDebug() is true.
        if (DalrodexSdk.isDebug()) {
        	initDebugMenu();
        }
	}
	
	
	private void initViews() {
        // android.R.id.content is the activity's content root. The three injected views attach to
        // it, so they share the hierarchy of the catalog layout and are attached again whenever
        // initViews reruns after a rotation.
        View rootLayout = findViewById(android.R.id.content);
		MoDi injector = MoDi.getInjector(this);
		
		mMissionWallView = injector.getInstance(IMissionWallView.class);
		mMissionWallDrawerView = injector.getInstance(IMissionWallDrawerView.class);
		mPersonalBarView = injector.getInstance(IPersonalBarView.class);
		
		mMissionWallView.setRootLayout(rootLayout);
		mMissionWallDrawerView.setRootLayout(rootLayout);
		mPersonalBarView.setRootLayout(rootLayout);
		
        mCatalogMissionWallController = injector.getInstance(CatalogMissionWallControllerImpl.class);
        mPersonalBarController = injector.getInstance(PersonalBarControllerImpl.class);
        
        mCatalogMissionWallController.setView(mMissionWallView);
        mPersonalBarController.setView(mPersonalBarView);
        
        // Routes mission wall launch requests: market apps in the Remote state go through
        // launchMarketAppAndStart, other market apps through launchApp, and non-market apps
        // through appActivated.
        mCatalogMissionWallController.setAppLaunchProvider(new IAppLaunchProvider() {
			
			@Override
			public void launchApp(Application app) {
				if (app.isMarketApp()){
					if (app.getState() == Application.State.Remote){
						mController.launchMarketAppAndStart(app);
					} else {
						mController.launchApp(app);
					}
				} else {
					try {
						mController.appActivated(app);
					}
					catch (IOException e){
						
					}
				}
				
			}

		});
        // onCreate(null) passes no saved state to either sub-controller.
        mCatalogMissionWallController.onCreate(null);
        mPersonalBarController.onCreate(null);
        
        mMissionWallView.setSortBarContextMenuProvider(this);
        
        // Any earlier registration of the two observers is removed before they are added, because
        // initViews runs again on every rotation.
        mPackageStateReceiverObservable.unregisterObserver(mCatalogMissionWallController.getPackageStateChangedObserver());
        mPackageStateReceiverObservable.unregisterObserver(mController.getPackageStateChangedObserver());
        mPackageStateReceiverObservable.registerObserver(mCatalogMissionWallController.getPackageStateChangedObserver());
        mPackageStateReceiverObservable.registerObserver(mController.getPackageStateChangedObserver());
	}

    /**
     * Inits catalog categories resources
     */
	private void initCategoryResources() {
        mCategoryTabExitToLeftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_exit_to_left_animation);
        mCategoryTabLeftToCenterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_left_to_center_animation);
        mCategoryTabCenterToRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_center_to_right_animation);
        mCategoryTabRightToExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_right_to_exit_animation);
        mCategoryTabLeftToExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_left_to_exit_animation);
        mCategoryTabCenterToLeftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_center_to_left_animation);
        mCategoryTabRightToCenterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_right_to_center_animation);
        mCategoryTabExitToRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_exit_to_right_animation);
        mCategoryTabFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_fade_in);
        mCategoryTabFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_fade_out);
        
        // The arrays are rebuilt in layout order, so after a rotation slot i again holds
        // category_tab(i+1), and the labels must be refilled around mCategorySelectedTabIndex.
        mCategoryTabs = new RelativeLayout[] { mCategoryTab1, mCategoryTab2, mCategoryTab3, mCategoryTab4, mCategoryTab5 };
        mCategoryTabsLabels = new TextView[] { mCategoryTab1Text, mCategoryTab2Text, mCategoryTab3Text, mCategoryTab4Text, mCategoryTab5Text };
        
        mCategoryTabsImage = new ImageView[] { mCategoryTab1Image, mCategoryTab2Image, mCategoryTab3Image, mCategoryTab4Image, mCategoryTab5Image };
        mCategoryTabsImageSelected = new ImageView[] { mCategoryTab1ImageSelected, mCategoryTab2ImageSelected, mCategoryTab3ImageSelected, mCategoryTab4ImageSelected, mCategoryTab5ImageSelected };
        // Touches anywhere on the tab strip go to onTouch, which chooses the scroll direction from
        // the touch x position.
        mCategoriesTabs.setOnTouchListener(this);
	}

    @Override 
    public void onResume() {
        super.onResume();

        // resume() is shared with configurationChangedReinit. The sync listeners and the sync
        // trigger stay here, so a rotation does not repeat them.
        resume();
        
        mUserDataSyncView.addListener(mCatalogMissionWallController);
        mUserDataSyncView.addListener(mPersonalBarController);
        

        // A sync is triggered only on a plain return to this screen: not after a more-games or
        // exit-game launch, not while sLastActivity is set, and not on the first resume after
        // creation. The flags are then cleared so the next resume is judged afresh.
        if (!mIsLaunchEventExitGame && !mIsLaunchEventMoreGames &&  sLastActivity == null && !mCreatedForTheFirstTime){
        	
			mUserDataSyncController.triggerSync();
		}
        
        sLastActivity = null;
        mCreatedForTheFirstTime = false;
        mIsLaunchEventExitGame = false;
        mIsLaunchEventMoreGames = false;
        
        
		// syncOnResume pairs with the syncOnPause call in onPause.
		mController.syncOnResume();

    }
    
    private void resume(){

    	mController.onResume();
		mController.setActivityControlProvider(this);
		mCatalogMissionWallController.setActivityControlProvider(this);
		mPersonalBarController.setActivityControlProvider(this);
		
        // Activity-level listeners reach the drawer and mission wall views, the drawer notifies
        // the mission wall controller, and both the personal bar view and the mission wall view
        // notify the drawer.
        addListener(mMissionWallDrawerView);
        addListener(mMissionWallView);
        
        mMissionWallDrawerView.addListener(mCatalogMissionWallController);
        mPersonalBarView.addListener(mMissionWallDrawerView);
        mMissionWallView.addListener(mMissionWallDrawerView);

        mPersonalBarController.onResume();
        mCatalogMissionWallController.onResume();
        // pause() unregistered them; registerObserver skips one that initViews already added.
        mPackageStateReceiverObservable.registerObserver(mCatalogMissionWallController.getPackageStateChangedObserver());
        mPackageStateReceiverObservable.registerObserver(mController.getPackageStateChangedObserver());
        
        // Awards are polled on every resume, including the one that ends a rotation.
        refreshAwards();
        
        // Opens the drawer once when the launch intent asked for it; the flag is cleared so later
        // resumes close the drawer instead.
        if (mOpenMissionWallOnLaunch) {
        	mMissionWallDrawerView.openDrawerDelayed();
        	mOpenMissionWallOnLaunch = false;
        }
        else { 
        	mMissionWallDrawerView.close();
    	}
    
	}

	private void refreshAwards() {
		// The poll callback switches to the UI thread with runOnUiThread before it touches views.
		// While the tour is up, the dialog is deferred through mShowAwardDialogAtEndOfGT so it
		// does not cover the tour.
		mAwardsManager.pollForAwards(new Runnable() {
			
			@Override
			public void run() {
				Catalog.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mPersonalBarController.updatePlayerStats();
						mCatalogMissionWallController.lazyRefresh();
		        		if (!mGuidedTourIsShowing){
		        			showAwardDialog();
		        		} else {
		        			mShowAwardDialogAtEndOfGT  = true;
		        		}
					}
				});
				
				
			}
		});
	}

	private void showAwardDialog() {
		// Starts AwardDialogActivity through BaseActivity's local-activity helper; a
		// RESULT_MORE_CLICKED result opens the mission wall drawer after a delay.
		startLocalActivityForResult(AwardDialogActivity.class, new ActivityControlProvider.ActivityResultCallback() {

			@Override
			public void onResult(int resultCode, Bundle bundleExtra) {
				if (resultCode == AwardDialogActivity.RESULT_MORE_CLICKED){
					mMissionWallDrawerView.openDrawerDelayed();
				}
			} 

		});
	}

	@Override
	protected void onPause() {
        super.onPause();

        // pause() undoes resume(); the sync listeners are removed here to mirror their
        // registration in onResume.
        pause();
        
        mUserDataSyncView.removeListener(mCatalogMissionWallController);
        mUserDataSyncView.removeListener(mPersonalBarController);
        
        mController.syncOnPause();
    }
    
    private void pause(){
    	// Drops the activity and view listeners and both package-state observers, so callbacks
    	// stop reaching a paused screen or the views that configurationChangedReinit is about to
    	// replace.
    	mController.onPause();

        removeListener(mMissionWallDrawerView);
       	removeListener(mMissionWallView);
       	
        mMissionWallDrawerView.removeListener(mCatalogMissionWallController);
        mMissionWallView.removeListener(mMissionWallDrawerView);
        
    	mPersonalBarController.onPause();
    	mCatalogMissionWallController.onPause();
    	
    	mPackageStateReceiverObservable.unregisterObserver(mCatalogMissionWallController.getPackageStateChangedObserver());
        mPackageStateReceiverObservable.unregisterObserver(mController.getPackageStateChangedObserver());
    }

	/**
     * On configuration change we handle it ourselves by 
     * re-initializing the layout for the current orientation
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation is logged only at verbose level; the rebuild below runs for every
        // configuration change.
        if (Ln.isVerboseEnabled()) {
        	Ln.v("onConfigurationChanged start");
        	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        		Ln.v("onConfigurationChanged landscape");
        	}
        	else {
        		Ln.v("onConfigurationChanged portrait");
        	}
        }
        
        
        
        configurationChangedReinit();
    } 
    
    /**
     * Reinitializing after rotating
     */
    private void configurationChangedReinit() {
    	//store states
    	CatalogController.CatalogFilterMode selectedCategory = mCurrentSelectedCategory; 
    	// Copies the filter, the toolbar visibility and the tour flag before anything is rebuilt,
    	// so the new views can be put back into the same state.
    	boolean isCategoriesShowing = mIsCategoryToolbarShowing;
    	boolean isGTShowing = mGuidedTourIsShowing; 
    	
    	//clean resources
    	pause();

        // Makes the next showCategoryToolbar replay the carousel set-up on the new tab views.
        mFirstCategoryRun = true;

        // clear existing layout 

        if (mGrid != null) {
        	mGrid.release();
            mGrid = null;
            
        }
        // reinit catalog layout 
        initLayout();
        
    	//reinit categories resources
    	initCategoryResources();
    	
    	//reinit views
    	initViews();
    	
    	//reinit models
    	setSelectedCategory(selectedCategory);
    	// The new label views hold only their layout text, so they are refilled around the kept
    	// mCategorySelectedTabIndex once at least five categories are known.
    	if (mCategories.size() >= 5) {
    		getTabsTextsFromController();
    	}
    	
    	//reshow categories
    	if (isCategoriesShowing){
    		// The new toolbar is hidden first and shown again after 200 ms, which matches the
    		// length of the hide animation, so the drop-down plays from the start.
    		hideCategoryToolbar();
    		getTabsTextsFromController();
        	Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showCategoryToolbar();
				}
			}, 200);				
    	}
    	
    	//reshow GT
    	if (isGTShowing){
    		// The old tour view belonged to the discarded layout, so showGuidedTour inflates and
    		// starts a new one.
    		showGuidedTour();
    	}
    	// resume() restores what pause() removed, now on the rebuilt views and controllers.
    	resume();
	}
    
    private void getTabsTextsFromController(){
    	// Fills the five labels with the categories at offsets -2 to +2 from the selected index,
    	// wrapping around. For example, with 6 categories and index 0 the slots get categories 4,
    	// 5, 0, 1 and 2. It needs at least five categories and an index already in 0..size-1.
    	int textIndex = mCategorySelectedTabIndex - 2;

    	if (textIndex < 0)
    		textIndex += mCategories.size();
		mCategoryTabsLabels[0].setText(mCategories.get(textIndex));
		
		textIndex = mCategorySelectedTabIndex  - 1;
		
    	if (textIndex < 0)
    		textIndex += mCategories.size();
		mCategoryTabsLabels[1].setText(mCategories.get(textIndex));
		
    	textIndex = mCategorySelectedTabIndex;
		mCategoryTabsLabels[2].setText(mCategories.get(textIndex));
		
    	// Forward offsets wrap with %, and backward ones wrap by adding the size; the centre needs
    	// neither because the index is already in range.
    	textIndex = (mCategorySelectedTabIndex + 1) % mCategories.size();
		mCategoryTabsLabels[3].setText(mCategories.get(textIndex));
		
    	textIndex = (mCategorySelectedTabIndex + 2) % mCategories.size();
		mCategoryTabsLabels[4].setText(mCategories.get(textIndex));
    }
    
	@Override
    protected void onNewIntent(Intent intent){
    	// Re-reads the launch extras when the running activity receives a new intent; the flags it
    	// sets take effect in the following onResume.
    	handleLaunchIntent(intent);
    }
    
    private void handleLaunchIntent(Intent intent){
    	// More-games and exit-game launches are reported with the game's package name taken from a
    	// second extra; every other launch is reported as Desktop with no package.
    	String launchEvent = intent.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY");
    	if ("launchEvent_moreGames".equals(launchEvent)){
    		mIsLaunchEventMoreGames = true;
    		String packageName = intent.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY");
    		if (packageName != null){
    			Ln.d("Catalog start by package name: %s", packageName);
    			mAnalyticsManager.launched("Home", "MoreGames", packageName);
    			// Only a more-games launch that carries a package name suppresses the tutorial; an
    			// exit-game launch does not.
    			mPreventWelcomeTutorial = true;
    		}
    	}else if ("launchEvent_exitGame".equals(launchEvent)){
    		mIsLaunchEventExitGame = true;
    		String packageName = intent.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY");
    		mAnalyticsManager.launched("Home", "ExitGame", packageName);
    	} else {
    		mAnalyticsManager.launched("Home", "Desktop", null);
    	}
    	// A missing extra reads as false, which leaves the drawer closed on the next resume and
    	// does not affect the tutorial.
    	mOpenMissionWallOnLaunch  = intent.getBooleanExtra(BUNDLED_PARAM_OPEN_MISSION_WALL, false);
    	if (mOpenMissionWallOnLaunch)
    		mPreventWelcomeTutorial  = true;
    }
    
    @Override
    public void onBackPressed() {
    	Ln.d("onBackPressed");
		
		// While the tour is up, Back dismisses it instead of leaving the activity: the view is
		// detached, its controller is destroyed and the cancel path runs.
		if (mGuidedTourIsShowing) {
			mGTView.removeFromParent();
			mGTController.onDestroy();
			onGTCanceled();
		}
		else {
			super.onBackPressed();
		}
    }
	
	private void showGuidedTour() {
		// The flag is set first, so award polls that complete during set-up are deferred.
		mGuidedTourIsShowing = true;
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.guided_tour_award_dialog_wizard, null);
		// The wizard layout is inflated without a parent and added on top of the catalog's
		// top-level layout.
		mTopLevelLayout.addView(v);
		
		// The page path is tutorial/1/ExitGame/start or tutorial/1/Desktop/start; onGTComplete and
		// onGTCanceled report end and abort on the same path.
		GoogleAnalytics.reportDalrodexAnalyticsPageView("tutorial/1/" + (mIsLaunchEventExitGame ? "ExitGame": "Desktop") + "/start");	
		
		mGuidedTourManager.setPart(IGuidedTourManager.CATALOG_PART);
		// Launch mode is Dalrodex only when this app's package name is exactly
		// dalrodex.norrolio.gameconsole.com.
		mGTView.setLaunchMode(getApplication().getPackageName().equals("dalrodex.norrolio.gameconsole.com") ? IGTAwardDialogView.LaunchMode.Dalrodex : IGTAwardDialogView.LaunchMode.Game);
		mGTView.setRootLayout(v);
		
		mGTController.setView(mGTView);
		mGTController.onCreate(null);
		mGTController.startWizard();
		// This activity then receives onGTComplete or onGTCanceled when the wizard finishes.
		mGTController.setOnGTStatusChange(this);
		
	}


	@Override
	public void onGTComplete() {
		// Completing the tour opens the mission wall drawer and resets the tour part to NONE; any
		// deferred award dialog is shown after that.
		mMissionWallDrawerView.openDrawerDelayed();
		mGuidedTourIsShowing = false;
		GoogleAnalytics.reportDalrodexAnalyticsPageView("tutorial/1/" + (mIsLaunchEventExitGame ? "ExitGame": "Desktop") + "/end");	

		mGuidedTourManager.setPart(IGuidedTourManager.NONE);
		
		if (mShowAwardDialogAtEndOfGT){
			mShowAwardDialogAtEndOfGT = false;
			showAwardDialog();
		}
	}


	@Override
	public void onGTCanceled() {
		mGuidedTourIsShowing = false;
		// Cancelling refreshes the grid instead of opening the drawer, and still shows any
		// deferred award dialog.
		refreshGrid();
		GoogleAnalytics.reportDalrodexAnalyticsPageView("tutorial/1/"  +  (mIsLaunchEventExitGame ? "ExitGame": "Desktop") + "/abort");	
		if (mShowAwardDialogAtEndOfGT){
			mShowAwardDialogAtEndOfGT = false;
			showAwardDialog();
		}
		
	}
	
	private void showAwardDialogInDebug(boolean checkLevelUp){
		// Debug helper: it casts to AwardsManagerImpl to queue mission-completed messages for
		// missions 1 and 2, plus a level-up from 1 to 2 when checkLevelUp is set, and then opens
		// the award dialog that displays them.
		AwardsManagerImpl awm = ((AwardsManagerImpl)mAwardsManager);

        MissionCompletedMessage mcm = new MissionCompletedMessage();
        mcm.MissionId = 1;
        mcm.BonusPercent = 42;
        mcm.CurrentLevel = 1;
        awm.offerAwardMessage(mcm);

        mcm = new MissionCompletedMessage();
        mcm.MissionId = 2;
        mcm.CurrentLevel = 1;
        awm.offerAwardMessage(mcm);
        
        if (checkLevelUp){
        	LevelUpMessage lum = new LevelUpMessage();
        	lum.FromLevel = 1;
			lum.ToLevel = 2;
			lum.NewBonusPercent = 20;
			lum.MissionIdThatTriggeredLevelUp = 1;
			awm.offerAwardMessage(lum);
        }

		showAwardDialog();
        
		
	}

	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Ln.d("onActivityResult: %d", requestCode);
        // Download results are forwarded to the controller; a cancelled result for request 103
        // finishes the activity, and all other results are ignored here.
        if (requestCode == CatalogController.DOWNLOAD_REQUEST_CODE) {
        	mController.onDownloadResult(resultCode);
        }
        else if (requestCode == 103 && resultCode == RESULT_CANCELED){
        	finish();
        }

    }
    
    
    /**
     * Refreshes the games grid - notifies the adapter that the dataset has been changed
     */
    @Override
    public void refreshGrid() {
    	
		// Called from onGTCanceled and through ICatalogView; it only tells the grid's adapter to
		// refresh.
		mGrid.refreshAdapter();
    }
    
 
    
    @Override
    public void showCategoryToolbar() {
		
    	// The first show after creation or a rotation runs moveCategoriesToLeft and then
    	// moveCategoriesToRight. The selected index and slot order end where they started, the
    	// animations are applied to the tab views, and onFilterCategorySelected fires twice, the
    	// second time with the category that was already selected.
    	if (mFirstCategoryRun) {
    		moveCategoriesToLeft();
    		moveCategoriesToRight();
    		mFirstCategoryRun = false;
    	}
    	
    	
    	mIsCategoryToolbarShowing = true;
		// Expands the toolbar to the categories_toolbar_height dimension over 600 ms; the toolbar
		// is made visible first so the growing view is drawn.
		mCategoriesToolbarAnimation = new DropDownAnimation(mCategoriesToolbar, true, R.dimen.categories_toolbar_height);
		mCategoriesToolbarAnimation.setDuration(600);
    	
		mCategoriesToolbar.setVisibility(View.VISIBLE);
		
		mCategoriesToolbar.startAnimation(mCategoriesToolbarAnimation);
		mCategoriesToolbar.invalidate();
		

	}

	/**
	 * Hides the categories bar
	 */
	@Override
	public void hideCategoryToolbar() {
		mIsCategoryToolbarShowing = false;
		// Collapsing takes 200 ms, a third of the show time; clearAnimation cancels a show
		// animation that is still running before the collapse starts.
		mCategoriesToolbarAnimation = new DropDownAnimation(mCategoriesToolbar, false, R.dimen.categories_toolbar_height);
		mCategoriesToolbarAnimation.setDuration(200);
		
		
		

		mCategoriesToolbar.clearAnimation();
		mCategoriesToolbar.startAnimation(mCategoriesToolbarAnimation);
		mCategoriesToolbar.setVisibility(View.INVISIBLE);
		mCategoriesToolbar.invalidate();
	}
	
    /**
     * Called when a refresh catalog request came in and refresh catalog is already 
     * executing. 
     */
	@Override
	public void onRefreshAlreadyExecuting() {
		// The status text is posted through getHandler() rather than set directly, so it runs on
		// that handler's thread whatever thread reports the refresh.
		this.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				setStatusText(R.string.catalog_refresh_already_executing);
			}
		});
	}


	/**
	 * Displays a message notifying user that refresh catalog operation has started.
	 * 
	 */
	@Override
	public void onRefreshCatalogStart() {
		// Posted through getHandler() for the same reason as the already-executing message.
		this.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				setStatusText(getResources().getString(R.string.refresh_dialog_text));
			}
		});
	}

	/**
     * Called when a refresh operation has complete and catalog is 
     * ready to display again. 
     */
	@Override
	public void onRefreshCatalogComplete() {
	}
	
	/**
	 * Called when catalog is starting to refresh catalog but is in 
	 * offline mode. 
	 */
	@Override
	public void showOfflineModeMessage() {
		// The offline title and text are read from resources and shown as a message inside the
		// posted runnable.
		this.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				String warningTitle = getResources().getString(R.string.catalog_offline_mode_title);
				String text = getResources().getString(R.string.catalog_offline_mode_text);
				
				showMessage(Catalog.this, warningTitle, text, true);
			}
		});
	
	}
	
	@Override
	public void showInstallUpdateMessage(){
		// Once the activity is destroyed, the method logs a warning and returns without building
		// the dialog.
		if (isDestroyed()) {
			Ln.w("shoWinstallUpdateMessage called after catalog view has been destroyed - dialog display canceled");
			return;
		}
		DialogInterface.OnClickListener onUpdate = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//close dialog asap, then notify controller
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						mController.onInstallUpdate();
					}
				});
			}

		};

		// Captured for the inner runnable; any exception thrown by finish is printed rather than
		// propagated.
		final Activity catalog = this;
		DialogInterface.OnClickListener onExit = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//close dialog asap, then finish
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						try{
							catalog.finish();
						}catch (Exception exc){
							exc.printStackTrace();
						}
					}
				});
			}
		};
		
		
		// The two button texts pair in order with the onUpdate and onExit listeners passed to
		// showCustomMessage.
		ArrayList<String> buttonTexts = new ArrayList<String>();

		buttonTexts.add(getResources().getString(R.string.update_message_button_update));
		buttonTexts.add(getResources().getString(R.string.update_message_button_exit));

		
		
		this.getHandler().post(new Runnable() {

			@Override
			public void run() {
				showCustomMessage(Catalog.this ,getResources().getString(R.string.update_message_title), getResources().getString(R.string.update_message_text), buttonTexts, onUpdate, onExit, false);
				
			}
		});
	}


	@Override
	public int getNumAppsInScreen() {
		return ESTIMATED_APPS_IN_SCREEN;
	}

	
	@Override
	public void setCategories(ArrayList<String> categories) {
		
		// ArrayList.clone makes a shallow copy, so later changes to the caller's list do not alter
		// mCategories.
		mCategories = (ArrayList<String>)categories.clone();
		
		
		
		// The five-category check uses the controller's count, not the list size. The labels match
		// the starting selected index of 1: with categories A to F, slot 0 gets F and slots 1 to 4
		// get A, B, C and D.
		int numCategories = mController.getNumCategories();
		Ln.v("setCategories: %s", mCategories.toString());
		if (numCategories >= 5) {

			mCategoryTabsLabels[0].setText(mCategories.get(mCategories.size() -1));
			mCategoryTabsLabels[1].setText(mCategories.get(0));
			mCategoryTabsLabels[2].setText(mCategories.get(1));
			mCategoryTabsLabels[3].setText(mCategories.get(2));
			mCategoryTabsLabels[4].setText(mCategories.get(3));
			
			StringBuilder output = new StringBuilder();
			for (int i = 0; i < 5; i++) {
				output.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
			}
			Ln.v("setCategories: %s", output.toString());
		}
		else {
			Ln.e("There are %d categories, but >= 5 are required!", numCategories);
		}
		
	}

	@Override
	public void setSelectedCategory(CatalogController.CatalogFilterMode filter) {
		// Stored so configurationChangedReinit can restore the filter after a rotation; each
		// branch updates the toolbar images and then switches the controller's filter.
		mCurrentSelectedCategory = filter;
    	if (filter == CatalogController.CatalogFilterMode.PROMOTED_GAMES) {
    		// Promoted mode makes the My Games and Categories buttons visible again; the
    		// by-category branch below can hide them.
    		mTopToolbarPlaybox.setImageResource(R.drawable.logo_selected);
    		mTopToolbarCategories.setImageResource(R.drawable.link_cats);
    		mTopToolbarMyGames.setImageResource(R.drawable.link_my_games);
    		mTopToolbarMyGames.setVisibility(View.VISIBLE);
    		mTopToolbarCategories.setVisibility(View.VISIBLE);
    		mController.setFilterModePromotedGames();
    	}
    	else if (filter == CatalogController.CatalogFilterMode.OFFLINE_GAMES) {
    		mTopToolbarMyGames.setImageResource(R.drawable.link_my_games_selected); 		
    		mTopToolbarPlaybox.setImageResource(R.drawable.logo_idle);
    		mTopToolbarCategories.setImageResource(R.drawable.link_cats);
    		mController.setFilterModeOfflineGames();
    	}
    	else if (filter == CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
    		mTopToolbarCategories.setImageResource(R.drawable.link_cats_selected);
    		mTopToolbarPlaybox.setImageResource(R.drawable.logo_idle);
    		// On a small screen in landscape, by-category mode hides the My Games and Categories
    		// buttons, leaving the playbox button, which leads back to promoted mode.
    		if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation && getScreenSize() == Configuration.SCREENLAYOUT_SIZE_SMALL) {
    			mTopToolbarMyGames.setImageResource(R.drawable.empty_picture); 
    			mTopToolbarMyGames.setVisibility(View.GONE);
    			mTopToolbarCategories.setVisibility(View.GONE);
    		}else {
    			mTopToolbarMyGames.setImageResource(R.drawable.link_my_games);
    		}
    		// By-category mode resumes the controller's last used filter category.
    		mController.setFilterModeOnlineGamesByCategory(mController.getLastUsedFilterCategory());
    		
    	}
		
	}
	
	private int getScreenSize() {
		Configuration conf = getResources().getConfiguration();
		
		// Falls back to SMALL if the screenLayout field cannot be read by reflection; the mask
		// keeps only the size bits, so the result compares with the SCREENLAYOUT_SIZE_* constants.
		int sizeResult = Configuration.SCREENLAYOUT_SIZE_SMALL;
		
		 try {
		        Field screenLayout = conf.getClass().getDeclaredField("screenLayout");
		        sizeResult= screenLayout.getInt(conf);
		    } catch (Exception e){}
		
		return sizeResult & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	

	@Override
	public void refreshMissionWall() {
		mCatalogMissionWallController.lazyRefresh();
		
	}
	
	/**
	 * Handles user click events 
	 * 
	 */
	@Override
	public void onClick(View v) {
		// Each toolbar button selects its filter; clicks from any other view are ignored.
		if (v == mTopToolbarPlaybox){
			setSelectedCategory(CatalogController.CatalogFilterMode.PROMOTED_GAMES);
		} else if (v == mTopToolbarMyGames){
			setSelectedCategory(CatalogController.CatalogFilterMode.OFFLINE_GAMES);
		} else if (v == mTopToolbarCategories){
			
			setSelectedCategory(CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY);
		}
	}


	@Override
	public void onCategoryFinishedLoading() {
		
		Ln.v("onCategoryFinishedLoading: Setting selection to 0");
        // Posted so the grid scrolls back to its first item on the handler's thread once the new
        // category has loaded.
        getHandler().post(new Runnable() {
            
            @Override
            public void run() {
                mGrid.setSelection(0);
            }
        });
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		
		
		// The event action is not checked, so every MotionEvent delivered for the strip is read as
		// a tap; returning false leaves the event unconsumed.
		int numCategories = mController.getNumCategories();
		if (numCategories < 5) {
			Ln.e("There are %d categories, but >= 5 are required!", numCategories);
		}
		else {
			if (v == mCategoriesTabs) {
				float x = event.getX();
				
				// For example, with a 600 px strip and a 200 px centre tab the bounds are 230 and
				// 370: x below 230 moves right, x above 370 moves left, and anything between does
				// nothing.
				int width = mCategoriesTabs.getWidth();
				// touches left or right of the center tab's middle area scroll the tabs
				if (x < width / 2 - mCategoryTabs[2].getWidth() * 0.35) {
					moveCategoriesToRight();
				}
				else if (x > width / 2 + mCategoryTabs[2].getWidth() * 0.35) {
					moveCategoriesToLeft();
				}
				
			}
		}
		
		return false;
	}

	 /**
	  * Scrolls the carousel so the left neighbour becomes selected: slots 0 to 3 animate one
	  * position to the right, slot 4 is hidden, and the arrays rotate right so the hidden view
	  * becomes slot 0.
	  */
	 private void moveCategoriesToRight() {
			int numCategories = mController.getNumCategories();
			if (numCategories < 5) {
				Ln.e("There are %d categories, but >= 5 are required!", numCategories);
			}
			else {
				int i;
				for (i = 0; i < 5; i++) {
					mCategoryTabs[i].clearAnimation();
					mCategoryTabsImage[i].clearAnimation();
					mCategoryTabsImageSelected[i].clearAnimation();
					
					if (i == 4) {
						mCategoryTabs[i].setVisibility(View.INVISIBLE);
					}
				}
	
				moveCategoryTabExitToLeft(mCategoryTabs[0], mCategoryTabsImage[0], mCategoryTabsImageSelected[0]);
				moveCategoryTabLeftToCenter(mCategoryTabs[1], mCategoryTabsImage[1], mCategoryTabsImageSelected[1]);
				moveCategoryTabCenterToRight(mCategoryTabs[2], mCategoryTabsImage[2], mCategoryTabsImageSelected[2]);
				moveCategoryTabRightToExit(mCategoryTabs[3], mCategoryTabsImage[3], mCategoryTabsImageSelected[3]);
				
				for (i = 0; i < 5; i++) {
					mCategoryTabs[i].invalidate();
					mCategoryTabsImage[i].invalidate();
					mCategoryTabsImageSelected[i].invalidate();
				}
				
				// The rotation moves the old slot 4 view and label into slot 0; only that label
				// needs new text, because every other label moved along with its view.
				RelativeLayout tempTab = mCategoryTabs[4];
				ImageView tempTabImage = mCategoryTabsImage[4];
				ImageView tempTabImageSelected = mCategoryTabsImageSelected[4];
				TextView tempTabText = mCategoryTabsLabels[4];
				
				for (i = 4; i > 0; i--) {
					mCategoryTabs[i] = mCategoryTabs[i - 1];
					mCategoryTabsImage[i] = mCategoryTabsImage[i - 1];
					mCategoryTabsImageSelected[i] = mCategoryTabsImageSelected[i - 1];
					mCategoryTabsLabels[i] = mCategoryTabsLabels[i - 1];
				}
				
				mCategoryTabs[0] = tempTab;
				mCategoryTabsImage[0] = tempTabImage;
				mCategoryTabsImageSelected[0] = tempTabImageSelected;
				mCategoryTabsLabels[0] = tempTabText;
				
				if (Ln.isDebugEnabled()) {
					StringBuilder output = new StringBuilder();
					for (i = 0; i < 5; i++) {
						output.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
					}
					Ln.d("moveCategoriesToRight: Before: Selected index: %d; %s", mCategorySelectedTabIndex, output.toString());
				}
				
				// Decrement with wrap-around, so index 0 becomes size-1. For example, with 6
				// categories and index 1 the new index is 0, and slot 0's label becomes category 4
				// (0 - 2 + 6).
				mCategorySelectedTabIndex--;
	        	if (mCategorySelectedTabIndex < 0) {
	        		mCategorySelectedTabIndex = mCategories.size() + mCategorySelectedTabIndex;
	        	}
				
	        	int textIndex = mCategorySelectedTabIndex - 2;
	
	        	if (textIndex < 0)
	        		textIndex += mCategories.size();
	    		mCategoryTabsLabels[0].setText(mCategories.get(textIndex));
	        	
	    		if (Ln.isDebugEnabled()) {
					StringBuilder output = new StringBuilder();
					for (i = 0; i < 5; i++) {
						output.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
					}
					Ln.d("moveCategoriesToRight: After: Selected index: %d; %s", mCategorySelectedTabIndex, output.toString());
				}
	        	// The controller receives the name of the newly centred category.
	        	mController.onFilterCategorySelected(mCategories.get(mCategorySelectedTabIndex));
			}

	}

	/**
	 * Mirror of moveCategoriesToRight: slot 0 is hidden, slots 1 to 4 animate one position to the
	 * left, the arrays rotate left so the old slot 0 view becomes slot 4, and the index moves up
	 * with wrap-around.
	 */
	private void moveCategoriesToLeft() {
		int i;
		for (i = 0; i < 5; i++) {
			mCategoryTabs[i].clearAnimation();
			mCategoryTabsImage[i].clearAnimation();
			mCategoryTabsImageSelected[i].clearAnimation();
			
			if (i == 0) {
				mCategoryTabs[i].setVisibility(View.INVISIBLE);
			}
		}

		moveCategoryTabExitToRight(mCategoryTabs[4], mCategoryTabsImage[4], mCategoryTabsImageSelected[4]);
		moveCategoryTabRightToCenter(mCategoryTabs[3], mCategoryTabsImage[3], mCategoryTabsImageSelected[3]);
		moveCategoryTabCenterToLeft(mCategoryTabs[2], mCategoryTabsImage[2], mCategoryTabsImageSelected[2]);
		moveCategoryTabLeftToExit(mCategoryTabs[1], mCategoryTabsImage[1], mCategoryTabsImageSelected[1]);
		
		for (i = 0; i < 5; i++) {
			mCategoryTabs[i].invalidate();
			mCategoryTabsImage[i].invalidate();
			mCategoryTabsImageSelected[i].invalidate();
		}
		
		RelativeLayout tempTab = mCategoryTabs[0];
		ImageView tempTabImage = mCategoryTabsImage[0];
		ImageView tempTabImageSelected = mCategoryTabsImageSelected[0];
		TextView tempTabText = mCategoryTabsLabels[0];
		
		for (i = 0; i < 4; i++) {
			mCategoryTabs[i] = mCategoryTabs[i + 1];
			mCategoryTabsImage[i] = mCategoryTabsImage[i + 1];
			mCategoryTabsImageSelected[i] = mCategoryTabsImageSelected[i + 1];
			mCategoryTabsLabels[i] = mCategoryTabsLabels[i + 1];
		}
	
		mCategoryTabs[4] = tempTab;
		mCategoryTabsImage[4] = tempTabImage;
		mCategoryTabsImageSelected[4] = tempTabImageSelected;
		mCategoryTabsLabels[4] = tempTabText;
		

		// For example, with 6 categories and index 5 the new index is 0, and slot 4's label
		// becomes category 2.
		mCategorySelectedTabIndex = (mCategorySelectedTabIndex + 1) % mCategories.size();
		int textIndex = (mCategorySelectedTabIndex + 2) % mCategories.size();

		mCategoryTabsLabels[4].setText(mCategories.get(textIndex));
		
		mController.onFilterCategorySelected(mCategories.get(mCategorySelectedTabIndex));
	}

	/**
	 * A tab leaving the centre switches at once to its plain image and hides the selected one.
	 */
	private void moveCategoryTabCenterToLeft(RelativeLayout tab,ImageView tabImage, ImageView tabImageSelected) {
		tab.startAnimation(mCategoryTabCenterToLeftAnimation);
		tabImageSelected.setVisibility(View.INVISIBLE);
		tabImage.setVisibility(View.VISIBLE);
	}

	private void moveCategoryTabRightToCenter(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
		// A tab entering the centre is raised above its neighbours and cross-fades from its plain
		// image to its selected image.
		tab.bringToFront();
		tab.startAnimation(mCategoryTabRightToCenterAnimation);
		tabImage.startAnimation(mCategoryTabFadeOut);
		tabImageSelected.startAnimation(mCategoryTabFadeIn);
	}


	
	/**
	 * Moves to or from an exit position animate only the tab container; its images are left as
	 * they are.
	 */
	private void moveCategoryTabExitToRight(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
		
		tab.startAnimation(mCategoryTabExitToRightAnimation);
		
	}



	private void moveCategoryTabLeftToCenter(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
		tab.bringToFront();
		tab.startAnimation(mCategoryTabLeftToCenterAnimation);
		tabImage.startAnimation(mCategoryTabFadeOut);
		tabImageSelected.startAnimation(mCategoryTabFadeIn);
		
	}

	private void moveCategoryTabCenterToRight(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
		tab.startAnimation(mCategoryTabCenterToRightAnimation);
		tabImageSelected.setVisibility(View.INVISIBLE);
		tabImage.setVisibility(View.VISIBLE);
	}

	private void moveCategoryTabRightToExit(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {

		tab.startAnimation(mCategoryTabRightToExitAnimation);
	}

	private void moveCategoryTabExitToLeft(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {
		tab.startAnimation(mCategoryTabExitToLeftAnimation);
	}
	
	private void moveCategoryTabLeftToExit(RelativeLayout tab, ImageView tabImage, ImageView tabImageSelected) {

		tab.startAnimation(mCategoryTabLeftToExitAnimation);
	}
	
	/**
	 * Plays an animation backwards: an input of 0 gives 1, 0.25 gives 0.75, and 1 gives 0.
	 */
	public class ReverseInterpolator implements Interpolator {
		
		@Override
		public float getInterpolation(float paramFloat) {
			return AndroidUtils.abs(paramFloat - 1.0f);
		}
	}

	
	private void initDebugMenu() {
		// Unregistering first means each call after an initLayout registers the current playbox
		// view exactly once.
		unregisterForContextMenu(mTopToolbarPlaybox);
		registerForContextMenu(mTopToolbarPlaybox);

		// The listener is created and added once per activity. It compares against the current
		// mTopToolbarPlaybox field, so it keeps working after the layout is rebuilt.
		if (mDebugMenuListener == null) {
			mDebugMenuListener = new BaseActivity.Listener() {
				
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					return false;
				}
				
				@Override
				public boolean onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater) {
					boolean handled;		
					
					if (v == mTopToolbarPlaybox) {
						// A long press on the playbox logo opens the debug menu.
						menuInflater.inflate(R.menu.debug_menu, menu);
						handled = true;
					} else
						handled = false;

					return handled;
				}
				
				@Override
				public boolean onContextItemSelected(MenuItem item) {
					boolean handled;
					
					int itemId = item.getItemId();
					if (itemId == R.id.refresh) {
						mController.onRefresh(false);
						handled = true;
					} else if (itemId == R.id.award_dialog_in_debug) {
						showAwardDialogInDebug(false);
						handled = true; 
					} else if (itemId == R.id.award_dialog_in_debug_levelup) {
						showAwardDialogInDebug(true);
						handled = true; 
					} else if (itemId == R.id.exception) {
						throw new RuntimeException("Simulating Exception");
					} else if (itemId == R.id.unlock_badge){
						// Unlock-badge item: it walks all missions and takes the first one not
						// completed. If that mission's game is found by external id, it unlocks
						// the badge, polls awards again and refreshes the personal bar. It returns
						// true after that first open mission whether or not the game was found,
						// and reports the item as unhandled when no open mission exists.
						AwardsManagerImpl awm = ((AwardsManagerImpl)mAwardsManager);
				        MissionRepositoryImpl missionRepo = (MissionRepositoryImpl) MoDi.getInjector(mContext).getInstance(IMissionRepository.class);
						AppRepository appRepo = (AppRepository) MoDi.getInjector(mContext).getInstance(IAppRepository.class);
						List<Mission> allMissions = new ArrayList<Mission>();
						try {
							allMissions = missionRepo.getAll();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// unlock the badge of the first mission that is not completed yet
						for (Mission mission : allMissions){
							if (mission.isCompleted())
								continue;
							Application relatedApp = null;
							try {
								relatedApp = appRepo.getByExternalId(mission.getGameId());
							} catch (IOException e) {
								e.printStackTrace();
							}
		
            				if (relatedApp != null){
	            				Toast.makeText(Catalog.this, "Unlocking mission " + mission.getTitle() + " badge = " + mission.getBadgeId(), Toast.LENGTH_SHORT).show();
	        	                awm.unlockBadge(relatedApp, mission.getBadgeId());
	        					refreshAwards();
	        					mPersonalBarController.onResume();
    						}
            				return true;
		                }
						handled = false;

					} else {
						handled = false;
					}	
					
					return handled;
				}
			};
			addListener(mDebugMenuListener);
		}
	}
}
