package norrolio.gameconsole.views;

import android.app.Activity;

import norrolio.common.mvc.IView;

/**
 * Shows the progress of a user data sync and tells its listeners when the sync is over.
 */
public interface IUserDataSyncView extends IView {

    void showProgress(Activity owner);

    void hideProgress();

    /**
     * Reports the end of a sync to every listener.
     */
    void onSyncFinished(boolean success);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    public static interface Listener {
        void onUserDataSyncFinished(boolean success);
    }
}
