package norrolio.gameconsole.controllers.impl;

import android.os.Bundle;

import norrolio.common.utils.Inject;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * Shows the player's rank, experience and regular coins from the awards manager on the personal
 * bar, and refreshes them on resume and after a user data sync.
 */
public class PersonalBarControllerImpl implements IUserDataSyncView.Listener {

	private final IAwardsManager mAwardsManager;
	private IPersonalBarView mView;
	private ActivityControlProvider mActivityControlProvider;

	@Inject
	public PersonalBarControllerImpl(IAwardsManager awardsManager) {
		mAwardsManager = awardsManager;
	}

	public void setView(IPersonalBarView view) {
		mView = view;
	}

	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
	}

	public void onCreate(Bundle creationArgs) {
		updatePlayerStats();
	}

	public void onResume() {
		updatePlayerStats();
	}

	public void onPause() {
		// Nothing is held while paused; onResume reads the stats again.
	}

	public void onDestroy() {
		mView = null;
		mActivityControlProvider = null;
	}

	/**
	 * The bar fills with the experience gained inside the current rank, out of what the next rank
	 * needs; at the top rank it is full.
	 */
	public void updatePlayerStats() {
		if (mView == null) {
			return;
		}
		int xp = mAwardsManager.getExperiencePoints();
		ExperienceLevel current = mAwardsManager.getCurrentExperienceLevel();
		ExperienceLevel next = mAwardsManager.getNextExperienceLevel();

		int progress = xp - current.getRequiredExperience();
		int max = next != null ? next.getRequiredExperience() - current.getRequiredExperience() : progress;

		mView.setRank(current.getRank());
		mView.setExperience(xp, progress, max);
		mView.setCoins(mAwardsManager.getCoinBalance(IAwardsManager.CoinType.Regular));
	}

	@Override
	public void onUserDataSyncFinished(boolean success) {
		updatePlayerStats();
	}
}
