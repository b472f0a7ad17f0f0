/*
 * Lists the missions of one game on its page. onCreate reads the package that setBundlePackageName
 * put in the bundle, resolves it to a catalog game, and only then starts the background fetch,
 * because getMissions reads that game. The base class calls getMissions for the list and
 * onFinishedFetchingMissionsFromLocalRepo when the fetch is done. Repository updates are followed
 * only between onResume and onPause.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallView;

/**
 * The game page's inline mission wall: the latest missions of one game, newest first, without a
 * sort bar. It follows the repositories while the page is resumed.
 */
public class GamePageMissionWallControllerImpl extends AbstractMissionWallController {

	private static final String BUNDLED_PACKAGE_NAME_KEY = "norrolio.gameconsole.controllers.impl.GamePageMissionWallControllerImpl.PACKAGE_NAME";

	private Application mApp;

	@Inject
	public GamePageMissionWallControllerImpl(IAwardsManager awardsManager, IAppManager appManager,
			IMissionRepository missionRepository, Context context, IAnalyticsManager analyticsManager) {
		super(awardsManager, appManager, missionRepository, context, analyticsManager);
		// Fixed here because setView hides the sort control, so the player cannot change it;
		// getMissions passes this order to the comparator.
		mSortOrder = IAwardsManager.MissionsSortOrder.Newest;
	}

	public static void setBundlePackageName(Bundle bundle, String packageName) {
		bundle.putString(BUNDLED_PACKAGE_NAME_KEY, packageName);
	}

	@Override
	public void setView(IMissionWallView view) {
		super.setView(view);
		view.setShowMissionsSort(false);
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		super.onCreate(creationArgs);
		String packageName = creationArgs.getString(BUNDLED_PACKAGE_NAME_KEY);
		try {
			// A failed read only logs and leaves mApp null, so the wall shows an empty list
			// instead of failing.
			mApp = mAppManager.getLocalRepository().getByPackage(packageName);
		} catch (IOException e) {
			Ln.e(e, "Cannot read the game %s", packageName);
		}
		fetchMissionsFromLocalRepositoryAsync();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and released in onPause, so repository changes reach the wall only while
		// the page is visible.
		registerForMissionRepositoryUpdates();
		registerForAppRepositoryUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterFromMissionRepositoryUpdates();
		unregisterFromAppRepositoryUpdates();
	}

	/**
	 * No missions when the game is not in the catalog.
	 */
	@Override
	protected Iterable<Mission> getMissions() {
		// A fresh list is filled because getMissionsByApp returns an Iterable, which
		// Collections.sort cannot take.
		List<Mission> missions = new ArrayList<Mission>();
		if (mApp != null) {
			for (Mission mission : mAwardsManager.getMissionsByApp(mApp)) {
				missions.add(mission);
			}
			Collections.sort(missions, mAwardsManager.getMissionSortComparator(mSortOrder));
		}
		return missions;
	}

	@Override
	protected void onFinishedFetchingMissionsFromLocalRepo() {
		// With newest first, scrolling to the top shows the latest mission after each fetch.
		mView.scrollToTop();
	}

	@Override
	protected IAnalyticsManager.MissionSelectionSource getSelectionSource() {
		return IAnalyticsManager.MissionSelectionSource.GAME_PAGE;
	}
}
