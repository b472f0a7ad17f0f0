/*
 * Runs a timed guided-tour wizard over the award dialog. startWizard marks it running and syncs
 * the dialog. Each Next click, or a FLIP_MSG posted 10 seconds later, advances the tour view and
 * re-arms the timer. At the OPEN_MISSION_WALL step the timer is not re-armed, and the award dialog
 * is shown with only the More button. Completion or Back removes the view, clears state through
 * onDestroy, and notifies the status listener. setView must come before startWizard or any click.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.IGTAwardDialogController;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.views.IAwardDialogView;
import norrolio.gameconsole.views.IGTAwardDialogView;

public class GTAwardDialogControllerImpl implements IGTAwardDialogController, IGTAwardDialogView.Listener {

	IGuidedTourManager mManager;
	IAnalyticsManager mAnalyticsManager;
	private ActivityControlProvider mProvider;
	private IGTAwardDialogView mView;
	private IAwardDialogView mAwardDlgView;

	private Context mContext;


	private final int FLIP_MSG = 1;
	private boolean mRunning = false;
	private int mFlipInterval = DEFAULT_SCREEN_INTERVAL;
	/**
	 * 10 * 1000 ms, so 10 seconds between automatic flips.
	 */
	private static final int DEFAULT_SCREEN_INTERVAL = 10 * 1000;
	private IGTAwardDialogController.IOnGTStatusChange mOnGTStatusChange = null;

	@Inject
	public GTAwardDialogControllerImpl(Context context, IAnalyticsManager analyticsManager) {
		mContext = context;
		mAnalyticsManager = analyticsManager;

		// Taken from the injector rather than the constructor's parameters.
		mManager = MoDi.getInjector(context).getInstance(IGuidedTourManager.class);
	}

	@Override
	public void setView(IGTAwardDialogView view) {
		mView = view;
		// Removing first keeps a repeated setView with the same view from registering this
		// listener twice.
		mView.removeListener(this);
		mView.addListener(this);
	}

	@Override
	public void setAwardDialogView(IAwardDialogView awardDlgView) {
		mAwardDlgView = awardDlgView;
	}

	@Override
	public void onCreate(Bundle creationArgs) {
	}

	@Override
	public void onDestroy() {
		if (mView != null) {
			mView.removeListener(this);
		}
		// With mRunning false, any FLIP_MSG still queued does nothing when it arrives.
		mRunning = false;
		mView = null;
		mProvider = null;
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {
	}

	@Override
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mProvider = provider;
	}

	@Override
	public void onWizardCompleted() {
		Ln.v("wizard completed - closing guided tour");
		closeView();
		if (mOnGTStatusChange != null) {
			mOnGTStatusChange.onGTComplete();
		}
	}

	@Override
	public void startWizard() {
		Ln.v("award wizard started");
		mRunning = true;
		updateAwardDialogState();
	}

	@Override
	public void onNextClicked() {
		if (mView != null) {
			mView.showNext();
			// Clearing pending flips before re-posting keeps at most one timer queued, so a manual
			// click restarts the 10-second count.
			mHandler.removeMessages(FLIP_MSG);
			if (mView.getCurrentViewIndex() != IGTAwardDialogView.OPEN_MISSION_WALL) { // no automatic flip away from the exit screen
				Message msg = mHandler.obtainMessage(FLIP_MSG);
				mHandler.sendMessageDelayed(msg, mFlipInterval);
			}

			updateAwardDialogState(); // should display awardDlg underneath if necessary
		}

	}

	private void updateAwardDialogState() { // manage the content of the award dialog according to the current step
		int index = mView.getCurrentViewIndex();

		// only at the exit step do we want to show the award dialog
		int awardDialogVisibility = ((index == IGTAwardDialogView.OPEN_MISSION_WALL) ? View.VISIBLE : View.INVISIBLE);
		// At OPEN_MISSION_WALL the mask is MORE alone and the dialog is visible; at every other
		// step it is MORE|SHARE|CLOSE and the dialog is invisible.
		int awardDialogButtonsState = IAwardDialogView.MORE; // button bitmask

		if (index != IGTAwardDialogView.OPEN_MISSION_WALL) { // add the other buttons when not at exit
			awardDialogButtonsState |= IAwardDialogView.SHARE | IAwardDialogView.CLOSE;
		}

		if (mAwardDlgView != null) {
			mAwardDlgView.setVisibility(awardDialogVisibility);
			mAwardDlgView.setAwardDialogButtonState(awardDialogButtonsState);
		}
	}

	@Override
	public void onBackClicked() {
		Ln.v("back click from welcome tutorial");
		Ln.v("leaving tutorai");

		if (mAwardDlgView != null) {
			// Back restores the dialog fully, with all three buttons.
			mAwardDlgView.setVisibility(View.VISIBLE);
			mAwardDlgView.setAwardDialogButtonState(IAwardDialogView.MORE | IAwardDialogView.SHARE | IAwardDialogView.CLOSE); // all buttons
		}
		closeView();
		if (mOnGTStatusChange != null) {
			mOnGTStatusChange.onGTCanceled();
		}
	}

	private void closeView() {
		Ln.v("closing view");
		// mView must still be set here; onDestroy then nulls it, so later Next calls do nothing.
		mView.removeFromParent();
		onDestroy();
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FLIP_MSG) {
				// Calling onNextClicked re-posts FLIP_MSG except at the exit step, so the flips
				// sustain themselves until that step or until onDestroy clears mRunning.
				if (mRunning) {
					onNextClicked();
					Ln.v("Got FLIP_MSG");
					if (mView.getCurrentViewIndex() == IGTAwardDialogView.OPEN_MISSION_WALL) {
					}

				}

			}
		}
	}; // end handler

	@Override
	public void setOnGTStatusChange(IOnGTStatusChange onStatusChange) {
		mOnGTStatusChange = onStatusChange;
	}

}
