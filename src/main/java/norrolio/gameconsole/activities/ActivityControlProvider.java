package norrolio.gameconsole.activities;

import android.os.Bundle;
import android.view.View;

/**
 * Usually implemented by activities - exposes APIs that Views can use to manipulate the activity (start a new activity, show a toast etc.)
 *
 */
public interface ActivityControlProvider {

    /**
     * Receives the result code and Bundle of an activity started for result.
     */
    public static interface ActivityResultCallback {
        void onResult(int i, Bundle b);
    }

    public static final String LAUNCHED_ACTIVITY_DATA_EXTRA_KEY = "norrolio.gameconsole.activities.ActivityControlProvider.ExtraBundle";

    void startLocalActivity(Class<?> activity);

    void startLocalActivity(Class<?> activity, Bundle extras);

    void startLocalActivityForResult(Class<?> activity, ActivityResultCallback callback);

    void startLocalActivityForResult(Class<?> activity, ActivityResultCallback callback, Bundle extras);

    /**
     * The int and Bundle go back as the result of this activity.
     */
    void closeActivity(int i, Bundle b);

    void closeActivity();

    void showToast(int resourceId);

    void showToast(String s);

    void registerViewForContextMenu(View view);

    void openContextMenuForView(View view);

    void unregisterViewForContextMenu(View view);

    /**
     * Lets a View run code on the UI thread when it is called from another thread.
     */
    void executeOnUiThread(Runnable r);

    void share(String title, String text, String url);

}
