/*
 * Shows and hides a blocking progress dialog during user data sync and passes the sync result to
 * every listener. showProgress always dismisses any previous dialog first, so at most one dialog
 * is held.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.IUserDataSyncView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * A progress dialog over the owner activity while the user data syncs. It is a singleton, so the
 * dialog is built for the activity that shows it.
 */
public class UserDataSyncView extends BaseView implements IUserDataSyncView {

    private ProgressDialog mProgressDialog;
    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    @Inject
    public UserDataSyncView(Context context) {
        super(context);
    }

    @Override
    public void showProgress(Activity owner) {
        // Dismisses a dialog still up from an earlier showProgress call before building the new
        // one.
        hideProgress();
        // The dialog is indeterminate and not cancelable, so Back does not close it; only
        // hideProgress or another showProgress does.
        mProgressDialog = ProgressDialog.show(owner,
                owner.getString(R.string.user_data_progress_title),
                owner.getString(R.string.user_data_progress_content), true, false);
    }

    @Override
    public void hideProgress() {
        // The field is cleared after dismissing, so a second call does nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onSyncFinished(boolean success) {
        for (Listener listener : mListeners) {
            listener.onUserDataSyncFinished(success);
        }
    }

    @Override
    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }
}
