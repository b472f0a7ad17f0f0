package norrolio.gameconsole.controllers;

import android.os.Bundle;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.views.IAwardDialogView;
import norrolio.gameconsole.views.IGTAwardDialogView;

/**
 * Drives the guided tour shown over the catalog or the award dialog.
 */
public interface IGTAwardDialogController {

	/**
	 * Told when the tour is completed or canceled.
	 */
	public static interface IOnGTStatusChange {
		void onGTComplete();

		void onGTCanceled();
	}

	void setView(IGTAwardDialogView view);

	void setAwardDialogView(IAwardDialogView awardDlgView);

	void onCreate(Bundle creationArgs);

	void onDestroy();

	void onResume();

	void onPause();

	void setActivityControlProvider(ActivityControlProvider provider);

	void startWizard();

	void setOnGTStatusChange(IOnGTStatusChange onStatusChange);
}
