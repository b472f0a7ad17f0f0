package norrolio.gameconsole.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.services.sync.SyncListener;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.views.ICatalogView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * The catalog's state: the categories, the filter (promoted games, the games on the device, or
 * one category) and the games it selects from the app repository, which the grid's adapter
 * observes. It also launches a game, or sends the player to the market or to the download.
 * A singleton: Catalog and the game page share it. Everything runs on the main thread.
 */
public class CatalogController implements IObservable<EventArgs> {

	public enum CatalogFilterMode {
		PROMOTED_GAMES,
		OFFLINE_GAMES,
		ONLINE_GAMES_BY_CATEGORY
	}

	/** Request code of the download of a game that is not in the market */
	public static final int DOWNLOAD_REQUEST_CODE = 100;

	private final Context mContext;
	private final IAppRepository mAppRepository;
	private final IAppManager mAppManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<IObserver<EventArgs>> mObservers = new ArrayList<IObserver<EventArgs>>();

	private ICatalogView mView;
	private ICatalogView mCategoriesView;
	private Activity mActivity;
	private ActivityControlProvider mActivityControlProvider;

	private CatalogFilterMode mFilterMode = CatalogFilterMode.PROMOTED_GAMES;
	private String mLastUsedFilterCategory;
	private List<String> mCategories = new ArrayList<String>();
	private List<AppPresentation> mApps = new ArrayList<AppPresentation>();

	/** Started as soon as the market installs it (launchMarketAppAndStart) */
	private String mPendingLaunchPackage;
	/** The game whose download was started with DOWNLOAD_REQUEST_CODE */
	private Application mDownloadingApp;

	private boolean mRefreshing = false;
	private int mRefreshSyncId;

	@Inject
	public CatalogController(Context context, IAppRepository appRepository, IAppManager appManager) {
		mContext = context;
		mAppRepository = appRepository;
		mAppManager = appManager;
	}

	/**
	 * The catalog's main category, the first one shown by category.
	 */
	public void configure(String catalogCategory) {
		mLastUsedFilterCategory = catalogCategory;
	}

	public void setView(ICatalogView view) {
		mView = view;
	}

	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
	}

	/**
	 * Binds the catalog activity. The categories and the update check reach the view once the
	 * activity has finished creating its layout.
	 */
	public void init(Activity activity) {
		mActivity = activity;
		observeRepository(true);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				loadCategories();
				checkMandatoryUpdate();
			}
		});
	}

	public void onResume() {
		observeRepository(true);
		reload();
	}

	public void onPause() {
		observeRepository(false);
	}

	public void onDestroy() {
		observeRepository(false);
		stopRefresh();
		mActivityControlProvider = null;
		if (mActivity != null && mActivity.isFinishing()) {
			mActivity = null;
			mView = null;
			mCategoriesView = null;
		}
	}

	/**
	 * Runs a catalog sync in the background each time the catalog shows; the sync service skips
	 * it when the last one is recent enough.
	 */
	public void syncOnResume() {
		onRefresh(true);
	}

	public void syncOnPause() {
		stopRefresh();
	}

	/**
	 * Syncs the catalog with the server. A silent refresh shows no messages and is not forced.
	 */
	public void onRefresh(boolean silent) {
		if (mRefreshing) {
			if (!silent) {
				mView.onRefreshAlreadyExecuting();
			}
			return;
		}
		if (!AndroidUtils.isConnected(mContext)) {
			if (!silent) {
				mView.showOfflineModeMessage();
			}
			return;
		}
		mRefreshing = true;
		mRefreshSyncId = new Random(System.currentTimeMillis()).nextInt();
		if (!silent) {
			mView.onRefreshCatalogStart();
		}
		DalrodexSdk.getSyncService().addListener(mRefreshListener);
		DalrodexSdk.getSyncService().syncNow(mRefreshSyncId, !silent, DalrodexSdk.DEFAULT_SYNC_INIT_TIMEOUT_SECONDS * 1000L);
	}

	private void stopRefresh() {
		DalrodexSdk.getSyncService().removeListener(mRefreshListener);
		mRefreshing = false;
	}

	private void onRefreshEnded(int syncId) {
		if (syncId != mRefreshSyncId) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mRefreshing) {
					return;
				}
				stopRefresh();
				loadCategories();
				reload();
				mView.onRefreshCatalogComplete();
			}
		});
	}

	private final SyncListener mRefreshListener = new SyncListener() {
		@Override
		public void onSyncSuccess(int syncId) {
			onRefreshEnded(syncId);
		}

		@Override
		public void onSyncFailure(int syncId) {
			onRefreshEnded(syncId);
		}

		@Override
		public void onSyncTimeout(int syncId) {
			onRefreshEnded(syncId);
		}

		@Override
		public void onSyncStarted(int syncId) {
			Ln.v("Catalog refresh sync %d started", syncId);
		}

		@Override
		public void onAdapterStart(int syncId, Class<?> adapterClass) {
			Ln.v("Catalog refresh sync %d: %s started", syncId, adapterClass.getSimpleName());
		}

		@Override
		public void onAdapterSuccess(int syncId, Class<?> adapterClass) {
			Ln.v("Catalog refresh sync %d: %s succeeded", syncId, adapterClass.getSimpleName());
		}

		@Override
		public void onAdapterFailure(int syncId, Class<?> adapterClass) {
			Ln.w("Catalog refresh sync %d: %s failed", syncId, adapterClass.getSimpleName());
		}
	};

	/**
	 * The repository reports changes on the thread that made them; the catalog reloads on the
	 * main thread.
	 */
	private final IObserver<EventArgs> mRepositoryObserver = new IObserver<EventArgs>() {
		@Override
		public void onChanged(IObservable<EventArgs> sender, EventArgs eventArgs) {
			mHandler.removeCallbacks(mReloadAll);
			mHandler.post(mReloadAll);
		}
	};

	private final Runnable mReloadAll = new Runnable() {
		@Override
		public void run() {
			loadCategories();
			reload();
		}
	};

	private void observeRepository(boolean observe) {
		mAppRepository.unregisterObserver(mRepositoryObserver);
		if (observe) {
			mAppRepository.registerObserver(mRepositoryObserver);
		}
	}

	/**
	 * Starts a game that the market has just installed for launchMarketAppAndStart.
	 */
	private final IObserver<PackageStateEventArgs> mPackageStateObserver = new IObserver<PackageStateEventArgs>() {
		@Override
		public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs eventArgs) {
			String packageName = eventArgs.getPackageName();
			if (packageName != null && packageName.equals(mPendingLaunchPackage)) {
				Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
				if (launch != null) {
					mPendingLaunchPackage = null;
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(launch);
				}
			}
		}
	};

	public IObserver<PackageStateEventArgs> getPackageStateChangedObserver() {
		return mPackageStateObserver;
	}

	/**
	 * Gives the view the categories when they changed or the view has not had them yet.
	 */
	private void loadCategories() {
		List<String> categories;
		try {
			categories = mAppRepository.getCategories();
		} catch (IOException e) {
			Ln.e(e, "Cannot read the catalog categories");
			return;
		}
		if (mView != null && (!categories.equals(mCategories) || mCategoriesView != mView)) {
			mCategories = new ArrayList<String>(categories);
			mCategoriesView = mView;
			mView.setCategories(new ArrayList<String>(mCategories));
		}
	}

	/**
	 * A game of the catalog that is this very app, on the device but older than the catalog's and
	 * marked mandatory, must be updated before the catalog can be used.
	 */
	private void checkMandatoryUpdate() {
		Application self = getSelf();
		if (self != null && self.getState() == Application.State.Updatable && self.isUpdateMandatory()) {
			mView.showInstallUpdateMessage();
		}
	}

	private Application getSelf() {
		try {
			return mAppRepository.getByPackage(mContext.getPackageName());
		} catch (IOException e) {
			Ln.e(e, "Cannot read this app from the catalog");
			return null;
		}
	}

	public void onInstallUpdate() {
		Application self = getSelf();
		if (self != null) {
			install(self);
		}
	}

	/**
	 * Rebuilds the shown games from the repository for the current filter, in catalog order.
	 */
	private void reload() {
		List<AppPresentation> apps = new ArrayList<AppPresentation>();
		try {
			for (Application app : mAppRepository.getAll()) {
				if (matchesFilter(app)) {
					apps.add(new AppPresentation(app));
				}
			}
		} catch (IOException e) {
			Ln.e(e, "Cannot read the catalog");
		}
		mApps = apps;
		notifyObservers(new ListChangedEventArgs(ListChangedEventArgs.Action.Refresh, -1));
	}

	private boolean matchesFilter(Application app) {
		switch (mFilterMode) {
			case OFFLINE_GAMES:
				return app.getState() == Application.State.Installed || app.getState() == Application.State.Updatable;
			case ONLINE_GAMES_BY_CATEGORY:
				return app.isInCategory(mLastUsedFilterCategory);
			default:
				return app.isPromoted();
		}
	}

	public int count() {
		return mApps.size();
	}

	public AppPresentation getApp(int position) {
		return mApps.get(position);
	}

	public byte[] getAppThumbnail(AppPresentation app) throws IOException {
		return mAppRepository.getThumbnail(app.getID());
	}

	public int getNumCategories() {
		return mCategories.size();
	}

	public String getLastUsedFilterCategory() {
		return mLastUsedFilterCategory;
	}

	public void setFilterModePromotedGames() {
		setFilterMode(CatalogFilterMode.PROMOTED_GAMES);
	}

	public void setFilterModeOfflineGames() {
		setFilterMode(CatalogFilterMode.OFFLINE_GAMES);
	}

	/**
	 * Opens the categories bar the first time; the bar then selects its own category.
	 */
	public void setFilterModeOnlineGamesByCategory(String category) {
		mLastUsedFilterCategory = category;
		setFilterMode(CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY);
	}

	private void setFilterMode(CatalogFilterMode mode) {
		CatalogFilterMode previous = mFilterMode;
		mFilterMode = mode;
		if (previous != mode) {
			if (mode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
				mView.showCategoryToolbar();
			} else if (previous == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
				mView.hideCategoryToolbar();
			}
		}
		reload();
		mView.onCategoryFinishedLoading();
	}

	public void onFilterCategorySelected(String category) {
		mLastUsedFilterCategory = category;
		if (mFilterMode == CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
			reload();
			mView.onCategoryFinishedLoading();
		}
	}

	public void appActivated(AppPresentation app) throws IOException {
		appActivated(app.getApplication());
	}

	/**
	 * A game on the device starts; a market game not on the device opens the market redirect
	 * dialog, and any other game is downloaded.
	 */
	public void appActivated(Application app) throws IOException {
		mAppManager.updateAppState(app);
		switch (app.getState()) {
			case Installed:
			case Updatable:
				launchApp(app);
				break;
			default:
				if (app.isMarketApp()) {
					Bundle extras = new Bundle();
					extras.putInt(RedirectToMarketActivity.DIALOG_TYPE_KEY, RedirectToMarketActivity.DialogType.RedirectForDownload.ordinal());
					extras.putString(RedirectToMarketViewControllerImpl.PACKAGE_NAME, app.getPackage());
					mActivityControlProvider.startLocalActivity(RedirectToMarketActivity.class, extras);
				} else {
					install(app);
				}
				break;
		}
	}

	/**
	 * Starts the game; one that turns out not to be on the device is installed instead.
	 */
	public void launchApp(Application app) {
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(app.getPackage());
		if (launch == null) {
			Ln.w("%s cannot be launched, installing it", app.getPackage());
			install(app);
			return;
		}
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(launch);
	}

	/**
	 * Opens the game's market page and starts the game once it is installed.
	 */
	public void launchMarketAppAndStart(Application app) {
		mPendingLaunchPackage = app.getPackage();
		openMarket(app.getPackage());
	}

	/**
	 * Market games go to the market; others are downloaded by the catalog activity, which hands
	 * the result to onDownloadResult.
	 */
	private void install(Application app) {
		if (app.isMarketApp()) {
			launchMarketAppAndStart(app);
		} else {
			mDownloadingApp = app;
			Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getDownloadUrl()));
			if (mActivity != null) {
				mActivity.startActivityForResult(download, DOWNLOAD_REQUEST_CODE);
			} else {
				download.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(download);
			}
		}
	}

	private void openMarket(String packageName) {
		String uri = AndroidUtils.usFormat(mContext.getString(R.string.market_uri), packageName);
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(market);
	}

	/**
	 * Back from a download: the game's state is read again from the device.
	 */
	public void onDownloadResult(int resultCode) {
		Ln.d("Download of %s ended with result %d", mDownloadingApp, resultCode);
		if (mDownloadingApp != null) {
			try {
				mAppManager.updateAppState(mDownloadingApp);
			} catch (IOException e) {
				Ln.e(e, "Cannot update the state of %s", mDownloadingApp);
			}
			mDownloadingApp = null;
		}
	}

	@Override
	public void registerObserver(IObserver<EventArgs> observer) {
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	@Override
	public void unregisterObserver(IObserver<EventArgs> observer) {
		mObservers.remove(observer);
	}

	private void notifyObservers(EventArgs args) {
		for (IObserver<EventArgs> observer : new ArrayList<IObserver<EventArgs>>(mObservers)) {
			observer.onChanged(this, args);
		}
	}
}
