/*
 * Drives an award dialog that pages through a queue of award messages taken from the awards
 * manager: level-ups, completed missions, and rate-us prompts. onCreate shows the first message,
 * and each Next/Close click polls the next one. The activity closes once a poll gives nothing
 * displayable. A shown level-up records the mission that triggered it, and the More and Share
 * buttons later resolve that mission to an app for analytics and the share text. Sharing needs
 * setShareText first. The first level-up ever shown also opens part 2 of the guided tour, and a
 * separate listener reports tutorial page views for it.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.common.ByteArrayImageDataProvider;
import norrolio.gameconsole.controllers.IAwardDialogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.core.models.GuidedTourState;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.models.messages.ShowRateUsMessage;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IGuidedTourStateRepo;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;
import norrolio.gameconsole.views.IAwardDialogView;

public class AwardDialogControllerImpl implements IAwardDialogController {

	/**
	 * Pending messages. onCreate replaces this with the manager's polled awards, and the head is
	 * removed as each message is shown.
	 */
	private Queue<MailslotMessage> mAwardMessages = new LinkedList<MailslotMessage>();
	/**
	 * Message on screen; null once a poll found the queue empty.
	 */
	private MailslotMessage m_mailslotMsg;
	private final IAwardsManager mAwardManager;
	private final ImageCache mImageCache;
	private final IMissionRepository mMissionRepository;
	private final IAppRepository mAppRepository;
	private final IAnalyticsManager mAnalyticsManager;
	private final IGuidedTourManager mMGuidedTourManager;
	private ActivityControlProvider mAwardDialogControlProvider = null;

	private String mShareTitle = null;
	private String mShareSubject = null;
	private String mShareText = null;
	private String mMarketUri = null;
	/**
	 * Copied from the last LevelUpMessage shown and 0 until then; More and Share use it to find
	 * the app.
	 */
	private long mMissionIdThatTriggeredLevelUp = 0;

	private IAwardDialogView mView;
	private IGuidedTourManager mGuidedTourManager;
	private IGuidedTourStateRepo mGTStateRepo;
	private final Context mContext;

	@Inject
	public AwardDialogControllerImpl(IAwardsManager awardManager, ImageCache imageCache,
			IMissionRepository missionRepository, IAppRepository appRepository, IAnalyticsManager analyticsManager,
			IGuidedTourManager guidedTourManager,IGuidedTourStateRepo gtStateRepo, Context context) {
		mAwardManager = awardManager;
		mImageCache = imageCache;
		mMissionRepository = missionRepository;
		mAppRepository = appRepository;
		mAnalyticsManager = analyticsManager;
		this.mMGuidedTourManager = guidedTourManager;
		this.mGTStateRepo = gtStateRepo;
		this.mContext = context;
	}

	@Override
	public void setView(IAwardDialogView view) {
		mView = view;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
		// setActivityControlProvider must already have been called, since the provider is used
		// here when nothing can be shown.
		mAwardMessages = mAwardManager.getPolledAwards();
		if (!showNextMessage()) {
			mAwardDialogControlProvider.closeActivity();
		}
	}

	@Override
	public void onResume() {
		mView.addListener(this);
	}

	@Override
	public void onPause() {
		mView.removeListener(this);
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider activityControlProvider) {
		mAwardDialogControlProvider = activityControlProvider;
	}

	@Override
	public void onDestroy() {
		Ln.v("AWARD::onDestroy()");
		// Drops the tutorial listener, which showMessage may have added, before the view reference
		// is cleared.
		mView.removeListener(mTutorialViewListener);
		mView = null;
		mAwardMessages.clear();
		mAwardDialogControlProvider = null;
	}

	/**
	 * poll returns null on an empty queue, so showMessage returns false and the callers close the
	 * activity.
	 */
	public boolean showNextMessage() {
		m_mailslotMsg = mAwardMessages.poll();
		return showMessage();
	}

	/**
	 * Marks in outState that a message was on screen and hands it back with the rest of the queue
	 * so it can be offered again; mAwardManager must be an AwardsManagerImpl or the cast throws
	 * ClassCastException.
	 */
	public void SaveCurrentMessage(Bundle outState) {

		if (m_mailslotMsg != null) {
			outState.putBoolean("shouldResumeMsg", true);
			AwardsManagerImpl awm = (AwardsManagerImpl) mAwardManager;
			awm.offerOldAwardMessage(m_mailslotMsg, mAwardMessages);

		}

	}

	/**
	 * Returns true only after a level-up or mission-completed message; false for null, the empty
	 * marker, or rate-us. A level-up whose rank has no matching level still returns true after
	 * logging the error.
	 */
	private boolean showMessage() {
		boolean ret = false;
		if (m_mailslotMsg != null) {
			// The empty marker ends the sequence: the button shows Close and false makes the
			// caller close the activity.
			if (m_mailslotMsg instanceof MailslotIsEmptyMessage) {
				mView.setConfirmButtonState(IAwardDialogView.ConfirmButtonState.Close);
				Ln.d("AWARD::showNextMessage - No more award messages");
				return false;
			} else if (m_mailslotMsg instanceof LevelUpMessage) {
				LevelUpMessage levelUpMsg = (LevelUpMessage) m_mailslotMsg;

				ExperienceLevel currentExperienceLevel = null;
				// Linear search for the level whose rank equals ToLevel; the first match wins.
				for (ExperienceLevel xpLevel : mAwardManager.getAllLevels()) {
					if (levelUpMsg.ToLevel == xpLevel.getRank()) {
						currentExperienceLevel = xpLevel;
						break;
					}
				}

				if (currentExperienceLevel != null) {
					Bitmap icon = null;
					// A missing icon leaves the bitmap null, and the view is still filled.
					byte[] iconData = mAwardManager.getExperienceLevelIcon(currentExperienceLevel);
					if (iconData != null) {
						icon = mImageCache.decodeSync(new ByteArrayImageDataProvider(iconData));
					} else {
						Ln.e("No icon file for level %d was found!", levelUpMsg.ToLevel);
					}

					mMissionIdThatTriggeredLevelUp = levelUpMsg.MissionIdThatTriggeredLevelUp;
					mView.setMessageFieldsWhenLevelUp(levelUpMsg.ToLevel, currentExperienceLevel.getName(), icon);
					mView.setLevelUpBonusCoins(levelUpMsg.NewBonusPercent);

					GuidedTourState state = mGTStateRepo.load();

					// The displayed flag is saved back to the repo, so the tour part is shown once
					// across sessions; the tutorial listener is added only then.
					if (!state.wasTutorialPart2Displayed()) {
						mView.showGuidedTour();
						mView.addListener(mTutorialViewListener);
						state.setTutorialPart2Displayed(true);
						mGTStateRepo.save(state);
					}

				} else {
					Ln.e("Achieved an invalid level! (level = %d)", levelUpMsg.ToLevel);
				}

			} else if (m_mailslotMsg instanceof MissionCompletedMessage) {

				MissionCompletedMessage completedMsg = ((MissionCompletedMessage) m_mailslotMsg);
				Mission mission = mAwardManager.getMission(completedMsg.MissionId);

				Bitmap icon = null;
				byte[] iconData = mAwardManager.getMissionIcon(mission);
				if (iconData != null) {
					icon = mImageCache.decodeSync(new ByteArrayImageDataProvider(iconData));
				} else {
					Ln.e("Mission icon of mission %s is null!", mission.toString());
				}

				mView.setMessageFields(mission.getAwardDialogTitle(), mission.getAwardDialogSubtitle(),
						mission.getAwardDialogDescription(), mission.getXp(), icon, 0);

				// Rounds the bonus-adjusted total up. For example, 10 coins with 15% gives
				// 10*115/100.0 = 11.5, so the total is 12 and the bonus shown is 12-10 = 2.
				int totalCoins = (int) Math.ceil(mission.getCoins() * (100 + completedMsg.BonusPercent) / 100.0);

				mView.setMissionDialogCoins(mission.getCoins(), totalCoins - mission.getCoins(),
						completedMsg.BonusPercent);

				Ln.v("AWARD::showNextMessage - Getting next award message, badge: %s, game: %s", mission.getBadgeId(),
						mission.getGameId());

			} else if (m_mailslotMsg instanceof ShowRateUsMessage) {
				// The rate-us message opens the market screen instead and returns false, so the
				// caller closes this dialog.
				showRateUs(((ShowRateUsMessage) m_mailslotMsg).Level);
				return false;

			} else {
				// Any other message type is rejected.
				throw new IllegalArgumentException(AndroidUtils.usFormat("Invalid message of type %s", m_mailslotMsg
						.getClass().toString()));
			}

			// The button label only reflects whether anything is still queued, even if what
			// remains is an empty marker or rate-us.
			if (mAwardMessages.size() == 0) {
				mView.setConfirmButtonState(IAwardDialogView.ConfirmButtonState.Close);
			} else {
				mView.setConfirmButtonState(IAwardDialogView.ConfirmButtonState.Next);
			}
			ret = true;
		}
		return ret;
	}

	private void showRateUs(int level) {
		
		// Passes the dialog type as an enum ordinal, the level, and this app's package name to
		// RedirectToMarketActivity.
		Bundle b = new Bundle();

		b.putInt("norrolio.gameconsole.activities.RedirectToMarketActivity.DIALOG_TYPE_KEY",
				RedirectToMarketActivity.DialogType.RateUs.ordinal());
		b.putInt("norrolio.gameconsole.activities.RedirectToMarketActivity.RATE_ME_LEVEL_KEY",level);
		b.putString("norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl.PACKAGE_NANE",
				mContext.getPackageName());

		mAwardDialogControlProvider.startLocalActivity(RedirectToMarketActivity.class, b);
	}

	@Override
	public void setShareText(String title, String subject, String text, String marketUri) {
		mShareTitle = title;
		mShareSubject = subject;
		mShareText = text;
		mMarketUri = marketUri;
	}

	@Override
	public void onXButtonClicked() {
		// Drains the whole queue, discarding every other award, and keeps only the level of the
		// last rate-us message. -1 means none was found, and only a positive level opens the
		// rate-us screen before closing.
		int rateUsLevel = -1;
		while (!mAwardMessages.isEmpty()) {
			MailslotMessage mailslotMsg = mAwardMessages.poll();
			if (mailslotMsg instanceof ShowRateUsMessage){
				rateUsLevel = ((ShowRateUsMessage) mailslotMsg).Level;
			}
		}
		
		if (rateUsLevel > 0){
			showRateUs(rateUsLevel);
		}		
		mAwardDialogControlProvider.closeActivity();
	}

	@Override
	public void onNextOrCloseButtonClicked() {
		if (!showNextMessage()) {
			mAwardDialogControlProvider.closeActivity();
		}
	}

	@Override
	public void onMoreButtonClicked() {
		// Analytics are sent only when the app is found; the activity closes with
		// RESULT_MORE_CLICKED either way.
		Application app = getAppByMissionId(mMissionIdThatTriggeredLevelUp);
		if (app != null) {
			mAnalyticsManager.levelUpMoreMissions(app, mAwardManager.getCurrentExperienceLevel().getRank());
		}
		mAwardDialogControlProvider.closeActivity(AwardDialogActivity.RESULT_MORE_CLICKED, null);
	}

	@Override
	public void onShareButtonClicked() {
		// All four strings must have been set through setShareText.
		if (mShareTitle == null || mShareText == null || mShareSubject == null || mMarketUri == null) {
			throw new IllegalStateException("setShareText() must be invoked prior to sharing!");
		}

		Application app = getAppByMissionId(mMissionIdThatTriggeredLevelUp);
		if (app != null) {
			int currentRank = mAwardManager.getCurrentExperienceLevel().getRank();

			// mMarketUri takes the package as its one format argument; mShareText takes the rank,
			// the app name, and the market link, in that order.
			String marketHrefWithPackage = AndroidUtils.usFormat(mMarketUri, app.getPackage());
			String formattedText = AndroidUtils.usFormat(mShareText, currentRank, app.getName(), marketHrefWithPackage);

			mAnalyticsManager.levelUpShare(app, currentRank);
			mAwardDialogControlProvider.share(mShareTitle, mShareSubject, formattedText);

		} else {
			Ln.e("Cannot share because the app whose mission id is %d cannot be found.", mMissionIdThatTriggeredLevelUp);
		}

	}

	/**
	 * An IOException from either lookup leaves the result null, the same as a mission or app that
	 * is not found.
	 */
	private Application getAppByMissionId(long missionId) {
		Application app = null;

		Mission mission = null;
		try {
			mission = mMissionRepository.get(missionId);
		} catch (IOException exc) {
		}

		if (mission != null) {
			try {
				app = mAppRepository.getByExternalId(mission.getGameId());
			} catch (IOException e) {
			}
		}
		return app;
	}

	private IGuidedTourProvider mGTProvider;

	/**
	 * Registered only while tour part 2 is shown. Each callback unregisters itself, so only the
	 * first button press is seen; More reports the end page and Back the abort page.
	 */
	private IAwardDialogView.Listener mTutorialViewListener = new IAwardDialogView.Listener() {
		@Override
		public void onXButtonClicked() {
			mView.removeListener(this);

		}

		@Override
		public void onShareButtonClicked() {
			mView.removeListener(this);
		}

		@Override
		public void onNextOrCloseButtonClicked() {
			mView.removeListener(this);
		}

		@Override
		public void onMoreButtonClicked() {
			GoogleAnalytics.reportDalrodexAnalyticsPageView("tutorial/2/ExitGame/end");
			mView.removeListener(this);
		}

		@Override
		public void onBackClicked() {
			GoogleAnalytics.reportDalrodexAnalyticsPageView("tutorial/2/ExitGame/abort");
			mView.removeListener(this);
		}
	};

	public void setGuidedTourProvider(IGuidedTourProvider GTProvider) {
		mGTProvider = GTProvider;
	}

	public interface IGuidedTourProvider {
		public void showGuidedTour();
	}

	/**
	 * Back does nothing here; only the tutorial listener reacts to it.
	 */
	@Override
	public void onBackClicked() {
	}
}
