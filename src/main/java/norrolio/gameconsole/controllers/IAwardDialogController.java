package norrolio.gameconsole.controllers;

import android.os.Bundle;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.views.IAwardDialogView;

/**
 * Drives the award dialog; it is also the listener of the dialog's buttons.
 */
public interface IAwardDialogController extends IAwardDialogView.Listener {

	void setView(IAwardDialogView view);

	void onCreate(Bundle creationArgs);

	void onResume();

	void onPause();

	void setActivityControlProvider(ActivityControlProvider activityControlProvider);

	void onDestroy();

	/**
	 * text takes the rank, the app name and the market link; marketUri takes the package.
	 */
	void setShareText(String title, String subject, String text, String marketUri);
}
