/*
 * Provides a shared activity base that logs lifecycle steps, forwards key and context-menu events
 * to registered listeners, and delegates status text and dialogs to an injected BaseView. It also
 * implements ActivityControlProvider, so controllers can start, close and share through the
 * activity without holding an Activity themselves. Results of activities started for a result are
 * routed back by request code to callbacks kept in a static map. The static sLastActivity marker
 * and the saved mCreatedForTheFirstTime flag let subclasses tell how they came to be resumed;
 * GamePageActivity reads and clears both in onResume.
 */
package norrolio.gameconsole.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.mvc.BaseView;
import norrolio.common.mvc.IView;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;

public class BaseActivity extends Activity implements IView, ActivityControlProvider {

    /**
     * Hooks that let other components join this activity's input and context-menu handling; each
     * boolean method returns true when it has handled the event.
     */
    public interface Listener {
        boolean onKeyDown(int keyCode, KeyEvent event);

        boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater);

        boolean onContextItemSelected(MenuItem item);
    }

    private BaseView mBaseView;
    private boolean mDestroyed = false;
    /**
     * Iteration during event dispatch synchronizes on the list itself.
     */
    protected List<Listener> mListeners = new ArrayList<Listener>();
    /**
     * Last request code handed out; it is incremented before each use, so the first activity
     * started for a result gets this value plus one. Being static, codes stay distinct across all
     * instances.
     */
    private static int mRequestCode = 0xBEEF;
    /**
     * Shared by every instance; an entry lives from the start of an activity for a result until
     * its matching result arrives.
     */
    private static Map<Integer, ActivityResultCallback> mRequestCodesToActivityResultCallbacksMap = new HashMap();
    /**
     * Class name of the activity most recently left through the back key or closeActivity; a
     * resumed activity that finds it non-null knows it is coming back from one of these screens.
     */
    protected static String sLastActivity = null;

    private Handler mHandler;
    private final static String CREATED_FIRST_TIME = "createdFirstTime";
    /**
     * Stays true on a fresh start, is restored from saved state on recreation, and subclasses may
     * clear it after their first resume.
     */
    protected boolean mCreatedForTheFirstTime = true;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBaseView = MoDi.getInjector(this).getInstance(BaseView.class);

        Ln.v("life-cycle onCreate() %s", this.getClass().getSimpleName());

        mHandler = new Handler();

        if (savedInstanceState != null) {
            // Defaults to false if the key is absent from the saved state.
            mCreatedForTheFirstTime = savedInstanceState.getBoolean(CREATED_FIRST_TIME, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Ln.v("life-cycle onResume() %s", this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Ln.v("life-cycle onDestroy() %s", this.getClass().getSimpleName());

        // From here on the show* methods drop dialog requests instead of passing them to the view.
        mDestroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Ln.v("life-cycle onPause() %s", this.getClass().getSimpleName());
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting the flag keeps its earlier value across recreation rather than resetting it
        // to true.
        outState.putBoolean(CREATED_FIRST_TIME, mCreatedForTheFirstTime);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        synchronized (mListeners) {
            // Every listener sees the event, even after one has consumed it; the result is true if
            // any of them returned true.
            for (Listener l : mListeners) {
                if (l.onKeyDown(keyCode, event)) {
                    ret = true;
                }
            }
        }

        // Recording the class on back marks that the user left this screen, which the activity
        // resumed underneath can check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sLastActivity = this.getClass().getName();
        }

        // Short-circuit: when a listener handled the key, super.onKeyDown is not called, so a
        // consumed back key does not finish the activity.
        return ret || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = null;
        // The inflater is fetched only when at least one listener will receive it.
        if (mListeners.size() > 0) {
            menuInflater = getMenuInflater();
        }
        synchronized (mListeners) {
            for (Listener l : mListeners) {
                l.onCreateContextMenu(menu, v, menuInfo, menuInflater);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;

        synchronized (mListeners) {
            for (Listener l : mListeners) {
                if (l.onContextItemSelected(item)) {
                    ret = true;
                }
            }
        }

        // Same rule as onKeyDown: any listener returning true suppresses the default handling.
        return ret || super.onContextItemSelected(item);
    }

    @Override
    public void setStatusText(int textId) {
        mBaseView.setStatusText(textId);
    }

    public void setStatusText(String text) {
        mBaseView.setStatusText(text);
    }

    @Override
    public void close() {
        closeActivity();
    }

    @Override
    public void closeWithResult(int resultCode) {
        setResult(resultCode);
        // Unlike closeActivity, this path leaves sLastActivity unchanged.
        finish();
    }

    public void showMessage(Activity owner, String title, String text, boolean ok) {
        // Dialogs are skipped once onDestroy has run; the same guard applies to every show* method
        // below.
        if (!mDestroyed) {
            mBaseView.showMessage(owner, title, text, ok);
        }
    }

    public void showMessage(final Activity owner,
        final String title,
        final String text,
        final android.content.DialogInterface.OnClickListener onButton1,
        final boolean showCancelButton) {
        if (!mDestroyed) {
            mBaseView.showMessage(owner, title, text, onButton1, showCancelButton);
        }
    }

    public void showYesNoMessage(Activity owner,
        String title,
        String text,
        DialogInterface.OnClickListener onYes,
        DialogInterface.OnClickListener onNo,
        boolean tellMeLater) {
        if (!mDestroyed) {
            mBaseView.showYesNoMessage(owner, title, text, onYes, onNo, tellMeLater);
        }
    }

    public void showCustomMessage(Activity owner,
        String title,
        String text,
        ArrayList<String> buttons,
        DialogInterface.OnClickListener onButton1,
        DialogInterface.OnClickListener onButton2,
        boolean tellMeLater) {
        if (!mDestroyed) {
            mBaseView.showCustomMessage(owner, title, text, buttons, onButton1, onButton2, tellMeLater);
        }
    }

    protected Handler getHandler() {
        return mHandler;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void setRootLayout(View rootLayout) {
    }

    @Override
    public View getRootLayout() {
        return null;
    }

    /**
     * Duplicates are not filtered, so a listener added twice receives each event twice;
     * removeListener drops one occurrence per call.
     */
    synchronized public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    synchronized public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void registerViewForContextMenu(View view) {
        registerForContextMenu(view);
    }

    public void unregisterViewForContextMenu(View view) {
        unregisterForContextMenu(view);
    }

    public void openContextMenuForView(View view) {
        openContextMenu(view);
    }

	@Override
	public void closeActivity() {
		finish();
		sLastActivity = this.getClass().getName();
	}

	@Override
	public void closeActivity(int resultCode, Bundle data) {
		Intent dataIntent = new Intent();
		// The caller's bundle is wrapped under this extra key, which onActivityResult unwraps for
		// the waiting callback.
		dataIntent.putExtra("norrolio.gameconsole.activities.ActivityControlProvider.ExtraBundle", data);
		setResult(resultCode, dataIntent);
		sLastActivity = this.getClass().getName();
		finish();
	}

	@Override
	public void startLocalActivity(Class<?> activityToStart) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(this, activityToStart);
        startActivity(i);
	}

	@Override
	public void startLocalActivity(Class<?> activityToStart, Bundle data) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(this, activityToStart);
        // A null bundle is allowed; the intent then carries no extras.
        if (data != null)
        	i.putExtras(data);
        startActivity(i);

	}

	@Override
	public void executeOnUiThread(Runnable runnable) {
		runOnUiThread(runnable);
	}

	@Override
	public void startLocalActivityForResult(Class<?> activityToStart,
			ActivityResultCallback callback) {
		internalStartLocalActivityForResult(activityToStart, callback, null);
	}

	@Override
	public void startLocalActivityForResult(Class<?> activityToStart,
			ActivityResultCallback callback, Bundle data) {
		internalStartLocalActivityForResult(activityToStart, callback, data);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request codes issued by internalStartLocalActivityForResult are handled, others are
		// ignored; removing the entry makes each callback fire at most once.
		if (mRequestCodesToActivityResultCallbacksMap.containsKey(requestCode)) {
			ActivityResultCallback callback = mRequestCodesToActivityResultCallbacksMap.remove(requestCode);
			Bundle bundle = null;
			// A result without data reaches the callback with a null bundle.
			if (data != null) {
				bundle = data.getBundleExtra("norrolio.gameconsole.activities.ActivityControlProvider.ExtraBundle");
			}
			callback.onResult(resultCode, bundle);
		}
	}

	@Override
	public void removeFromParent() { }

	@Override
	public void share(String title, String subject, String text) {
        // Opens a system chooser titled with title, listing apps that accept plain-text shares.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, title));
	}

	private void internalStartLocalActivityForResult(Class<?> activityToStart,
			ActivityResultCallback callback, Bundle data) {
		Intent i = new Intent(Intent.ACTION_VIEW);
        i.setClass(this, activityToStart);
        if (data != null)
        	i.putExtras(data);

        // The callback is stored before the activity starts, so its entry already exists when the
        // result comes back.
        mRequestCode++;
        mRequestCodesToActivityResultCallbacksMap.put(mRequestCode, callback);
		startActivityForResult(i, mRequestCode);
	}

	@Override
	public void showToast(final String text) {
        // Posting to the UI thread lets callers show a toast from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();

            }
        });

	}

	@Override
	public void showToast(int stringResId) {
		String text = getResources().getString(stringResId);
		showToast(text);

	}
}
