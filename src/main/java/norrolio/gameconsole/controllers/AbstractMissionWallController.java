package norrolio.gameconsole.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IUserDataSyncView;
import norrolio.gameconsole.views.impl.MissionWallAdapter;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * Fills a mission wall from the local mission repository, each mission with its game, shows the
 * player's progress towards the next rank, and launches a selected mission's game.
 */
public abstract class AbstractMissionWallController implements IUserDataSyncView.Listener, IMissionWallView.Listener {

	/**
	 * One row of the wall: a mission and the game it belongs to.
	 */
	public static class MissionWallEntry {
		private final Mission mMission;
		private final Application mApp;

		public MissionWallEntry(Mission mission, Application app) {
			mMission = mission;
			mApp = app;
		}

		public Mission getMission() {
			return mMission;
		}

		public Application getApp() {
			return mApp;
		}
	}

	protected final IAwardsManager mAwardsManager;
	protected final IAppManager mAppManager;
	private final IMissionRepository mMissionRepository;
	protected final Context mContext;
	protected IMissionWallView mView;
	protected IAnalyticsManager mAnalyticsManager;
	/** Set when the missions changed while they were not shown */
	protected boolean mShouldRefresh = false;
	protected ActivityControlProvider mActivityControlProvider;
	private IAppLaunchProvider mAppLaunchProvider;
	protected IAwardsManager.MissionsSortOrder mSortOrder = IAwardsManager.MissionsSortOrder.Featured;

	private final Executor mExecutor;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Only the latest fetch reaches the view */
	private int mFetchGeneration = 0;

	public AbstractMissionWallController(IAwardsManager awardsManager, IAppManager appManager,
			IMissionRepository missionRepository, Context context, IAnalyticsManager analyticsManager) {
		mAwardsManager = awardsManager;
		mAppManager = appManager;
		mMissionRepository = missionRepository;
		mContext = context;
		mAnalyticsManager = analyticsManager;
		mExecutor = MoDi.getInjector(context).getInstance(Executor.class);
	}

	public void setView(IMissionWallView view) {
		mView = view;
		mView.setIconProviderFactory(new MissionWallAdapter.MissionIconProviderFactory() {
			@Override
			public ImageCache.ImageDataProvider getIconProvider(final MissionWallEntry entry) {
				return new ImageCache.ImageDataProvider() {
					@Override
					public byte[] getImageData() throws IOException {
						return mAwardsManager.getMissionIcon(entry.getMission());
					}
				};
			}
		});
	}

	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
	}

	public void setAppLaunchProvider(IAppLaunchProvider appLaunchProvider) {
		mAppLaunchProvider = appLaunchProvider;
	}

	public void onCreate(Bundle creationArgs) {
		updatePlayerProgressionStats();
	}

	public void onResume() {
		mView.removeListener(this);
		mView.addListener(this);
		updatePlayerProgressionStats();
	}

	public void onPause() {
		mView.removeListener(this);
	}

	public void onDestroy() {
		unregisterFromMissionRepositoryUpdates();
		unregisterFromAppRepositoryUpdates();
		mHandler.removeCallbacks(mRefresh);
		if (mView != null) {
			mView.removeListener(this);
		}
		mView = null;
		mActivityControlProvider = null;
		mAppLaunchProvider = null;
	}

	/**
	 * Repositories report changes on the thread that made them; a burst of changes leads to one
	 * fetch on the main thread.
	 */
	private final IObserver<EventArgs> mRepositoryObserver = new IObserver<EventArgs>() {
		@Override
		public void onChanged(IObservable<EventArgs> sender, EventArgs eventArgs) {
			mHandler.removeCallbacks(mRefresh);
			mHandler.post(mRefresh);
		}
	};

	/**
	 * An installed or removed game changes how its missions launch.
	 */
	private final IObserver<PackageStateEventArgs> mPackageStateObserver = new IObserver<PackageStateEventArgs>() {
		@Override
		public void onChanged(IObservable<PackageStateEventArgs> sender, PackageStateEventArgs eventArgs) {
			mHandler.removeCallbacks(mRefresh);
			mHandler.post(mRefresh);
		}
	};

	private final Runnable mRefresh = new Runnable() {
		@Override
		public void run() {
			fetchMissionsFromLocalRepositoryAsync();
		}
	};

	public IObserver<PackageStateEventArgs> getPackageStateChangedObserver() {
		return mPackageStateObserver;
	}

	protected void registerForMissionRepositoryUpdates() {
		mMissionRepository.unregisterObserver(mRepositoryObserver);
		mMissionRepository.registerObserver(mRepositoryObserver);
	}

	protected void unregisterFromMissionRepositoryUpdates() {
		mMissionRepository.unregisterObserver(mRepositoryObserver);
	}

	protected void registerForAppRepositoryUpdates() {
		mAppManager.getLocalRepository().unregisterObserver(mRepositoryObserver);
		mAppManager.getLocalRepository().registerObserver(mRepositoryObserver);
	}

	protected void unregisterFromAppRepositoryUpdates() {
		mAppManager.getLocalRepository().unregisterObserver(mRepositoryObserver);
	}

	/**
	 * Reads the missions off the main thread and shows them, or the no-missions text.
	 */
	public void fetchMissionsFromLocalRepositoryAsync() {
		if (mView == null) {
			return;
		}
		mView.setShowMissionsLoading(true);
		final int generation = ++mFetchGeneration;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final List<MissionWallEntry> entries = loadEntries();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mView == null || generation != mFetchGeneration) {
							return;
						}
						mView.setShowMissionsLoading(false);
						if (entries.isEmpty()) {
							mView.showNoMissionsStatusText(mContext.getString(R.string.game_has_no_missions));
						} else {
							mView.setMissions(entries);
						}
						onFinishedFetchingMissionsFromLocalRepo();
					}
				});
			}
		});
	}

	/**
	 * The missions to show, in the order to show them.
	 */
	protected Iterable<Mission> getMissions() {
		return mAwardsManager.getMissions(IAwardsManager.MissionsFilter.All, mSortOrder);
	}

	/**
	 * Deprecated missions that were never completed are left out, as are missions whose game is
	 * not in the catalog.
	 */
	private List<MissionWallEntry> loadEntries() {
		List<MissionWallEntry> entries = new ArrayList<MissionWallEntry>();
		for (Mission mission : getMissions()) {
			if (mission.isDeprecated() && !mission.isCompleted()) {
				continue;
			}
			try {
				Application app = mAppManager.getLocalRepository().getByExternalId(mission.getGameId());
				if (app != null) {
					entries.add(new MissionWallEntry(mission, app));
				}
			} catch (IOException e) {
				Ln.e(e, "Cannot read the game of %s", mission);
			}
		}
		return entries;
	}

	protected abstract void onFinishedFetchingMissionsFromLocalRepo();

	protected abstract IAnalyticsManager.MissionSelectionSource getSelectionSource();

	/**
	 * Shows the next rank, the experience still needed for it and its coins bonus; at the top rank
	 * there is nothing to show.
	 */
	public void updatePlayerProgressionStats() {
		if (mView == null) {
			return;
		}
		ExperienceLevel next = mAwardsManager.getNextExperienceLevel();
		if (next == null) {
			mView.setShowStats(false);
			return;
		}
		mView.setShowStats(true);
		mView.setNextExperienceLevelRank(next.getRank());
		mView.setRemainingExperienceValue(next.getRequiredExperience() - mAwardsManager.getExperiencePoints());
		mView.setCoinsBonus(next.getBonusPercent());
	}

	@Override
	public void onUserDataSyncFinished(boolean success) {
		updatePlayerProgressionStats();
		if (success) {
			fetchMissionsFromLocalRepositoryAsync();
		}
	}

	/**
	 * A completed mission only says so; any other launches its game.
	 */
	@Override
	public void onMissionSelected(MissionWallEntry entry) {
		Mission mission = entry.getMission();
		if (mission.isCompleted()) {
			if (mActivityControlProvider != null) {
				mActivityControlProvider.showToast(R.string.mw_missionIsAlreadyCompleted);
			}
			return;
		}
		mAnalyticsManager.MissionSelected(mission, getSelectionSource());
		mAppLaunchProvider.launchApp(entry.getApp());
	}

	@Override
	public void onMissionsStatsBarClicked() {
		// The stats bar opens and closes the drawer; the wall itself has nothing to change.
	}

	@Override
	public boolean onMissionsSortBarSwiped() {
		// Left to the drawer, which closes on the swipe.
		return false;
	}

	@Override
	public void onSortOrderSelect(IAwardsManager.MissionsSortOrder sortOrder) {
		mSortOrder = sortOrder;
		fetchMissionsFromLocalRepositoryAsync();
		if (mView != null) {
			mView.scrollToTop();
		}
	}
}
