/*
 * Controls a mission wall shown in a drawer. Opening the drawer scrolls to the top, subscribes to
 * mission and app repository updates, logs a view, and loads missions from the local repository on
 * the first open or when a refresh was deferred. Closing the drawer unsubscribes. mIsShowing
 * decides whether lazyRefresh loads at once or leaves mShouldRefresh set for the next open.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;

import norrolio.common.utils.Inject;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallDrawerView;

public class CatalogMissionWallControllerImpl extends AbstractMissionWallController
		implements IMissionWallDrawerView.Listener {

	private ActivityControlProvider mActivityControlProvider;
	/**
	 * Forces a load on the first open even when no refresh was requested.
	 */
	private boolean mIsShowingFirstTime = true;
	private boolean mIsShowing = false;

	@Inject
	public CatalogMissionWallControllerImpl(IAwardsManager awardsManager, IAppManager appManager,
			IMissionRepository missionRepository, Context context, IAnalyticsManager analyticsManager,
			CatalogController catalogController) {
		super(awardsManager, appManager, missionRepository, context, analyticsManager);
	}

	@Override
	public void OnDrawerClosed() {
		mIsShowing = false;
		unregisterFromMissionRepositoryUpdates();
		unregisterFromAppRepositoryUpdates();

	}

	@Override
	public void OnDrawerOpened() {
		mView.scrollToTop();
		mIsShowing = true;
		updatePlayerProgressionStats();
		registerForMissionRepositoryUpdates();
		registerForAppRepositoryUpdates();

		mAnalyticsManager.MissionWallView(); 
		
		// Both flags are cleared after starting the load, so later opens reuse the loaded missions
		// until lazyRefresh asks again.
		if (mIsShowingFirstTime || mShouldRefresh) {
			fetchMissionsFromLocalRepositoryAsync();
			mIsShowingFirstTime = false;
			mShouldRefresh = false;
		}
	}

	@Override
	protected void onFinishedFetchingMissionsFromLocalRepo() {
	}

	/**
	 * Forwards to the base update only while the drawer is closed.
	 */
	@Override
	public void updatePlayerProgressionStats() {
		if (!mIsShowing) {
			super.updatePlayerProgressionStats();
		}
	}
	
	public void lazyRefresh() {
		if (mIsShowing) {
			fetchMissionsFromLocalRepositoryAsync();
		} else {
			// Deferred until OnDrawerOpened, which checks this flag.
			mShouldRefresh = true;
		}
	}

	@Override
	protected IAnalyticsManager.MissionSelectionSource getSelectionSource() {
		return IAnalyticsManager.MissionSelectionSource.MISSION_WALL;
	}
}
