package norrolio.gameconsole.controllers.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import norrolio.common.DalrodexSdk;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * Pulls the user's data from the server (a user data down sync) while the view shows progress
 * over the owner activity, then tells the view's listeners how it ended. The progress is hidden
 * while the owner is paused and shown again on resume if the sync still runs.
 */
public class UserDataSyncControllerImpl implements UserDataSyncController {

	private Activity mOwnerActivity;
	private IUserDataSyncView mView;
	private boolean mSyncing = false;
	private boolean mPaused = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Inject
	public UserDataSyncControllerImpl() {
	}

	@Override
	public void setOwnerActivity(Activity activity) {
		mOwnerActivity = activity;
	}

	@Override
	public void setView(IUserDataSyncView view) {
		mView = view;
	}

	@Override
	public void triggerSync() {
		if (mSyncing) {
			Ln.d("User data sync already running");
			return;
		}
		mSyncing = true;
		if (!mPaused) {
			mView.showProgress(mOwnerActivity);
		}
		DalrodexSdk.requestUserSync(false, null, syncEnded(true), syncEnded(false), syncEnded(false),
				DalrodexSdk.DEFAULT_SYNC_INIT_TIMEOUT_SECONDS * 1000L);
	}

	/**
	 * The sync reports on its own thread; the view is told on the main thread.
	 */
	private Runnable syncEnded(final boolean success) {
		return new Runnable() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Ln.d("User data sync ended, success: %s", success);
						mSyncing = false;
						mView.hideProgress();
						mView.onSyncFinished(success);
					}
				});
			}
		};
	}

	@Override
	public void onPause() {
		mPaused = true;
		mView.hideProgress();
	}

	@Override
	public void onResume() {
		mPaused = false;
		if (mSyncing) {
			mView.showProgress(mOwnerActivity);
		}
	}
}
