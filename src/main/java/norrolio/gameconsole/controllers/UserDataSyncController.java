package norrolio.gameconsole.controllers;

import android.app.Activity;

import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * Runs a user data sync for an activity and shows its progress in the view.
 */
public interface UserDataSyncController {

	void setOwnerActivity(Activity activity);

	void setView(IUserDataSyncView view);

	void triggerSync();

	void onPause();

	void onResume();
}
