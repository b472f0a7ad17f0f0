/*
 * Feeds the games catalog list from a CatalogController and keeps each row's thumbnail in step
 * with an ImageCache. The adapter observes the controller, and list change events pass through a
 * throttle that serves a frozen snapshot of the apps during bursts, so the list sees a stable
 * count. Rows are GameCatalogView instances whose thumbnails come from the cache synchronously, or
 * are decoded after a short delay if the row is still visible, and each shown bitmap resets the
 * shared frame height. setController must run before the list queries the adapter, and release
 * ends observation and empties the cache.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.services.ImageCache;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * Adapter used for rendering the games catalog
 */
public class AppsAdapter extends BaseAdapter implements IObserver<EventArgs>, GameCatalogView.LifecycleListener, View.OnClickListener {

    /**
     * Namespace key for every catalog thumbnail in the image cache, paired with the app's package
     * name; it is a random UUID that differs each time the class is loaded.
     */
    public static final String CATALOG_IMAGE = UUID.randomUUID().toString();
    /**
     * Returned by getItemId when no app can be read for a position.
     */
    private static final int INVALID_ITEM_ID = -1;
    private final Context mContext;
    private CatalogController mController;
    private AbsListView mListView;
    private final ImageCache mImageCache;
    /**
     * Row size shared by every view this adapter creates; mFrameHeight is rewritten by
     * setFrameHeight whenever a thumbnail is shown, so later rows take the height of the last
     * image shown.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    private static final int THUMB_LOAD_WAIT_INTERVAL_MS = 200;
    /**
     * Minimum spacing between two dispatches that drop the snapshot; requests closer together than
     * this are batched.
     */
    private static final int DATA_SET_CHANGED_QUIESCENT_PERIOD_MS = 500;
    /**
     * Frozen copy of the controller's apps, served while a batched dispatch is pending; null means
     * the controller is read directly. Guarded by this adapter's monitor.
     */
    private List<AppPresentation> mSnapshot = null;
    private long mLastDataSetChangedTime = 0;
    /**
     * True while a delayed dispatch timer is pending, so a burst of changes schedules only one
     * timer.
     */
    private boolean mIsWaitingForDataSetChangedDispatch = false;
    /**
     * IDs of apps with a thumbnail decode scheduled or running, so one app never has two jobs at
     * once; guarded by its own monitor rather than the adapter's.
     */
    private final Set<Long> mIsDecoding = new HashSet<Long>();

    public AppsAdapter(Context context, AbsListView listView, ImageCache imageCache) {
        mContext = context;
        mListView = listView;
        mImageCache = imageCache;
        final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        // Extra-large screens in landscape get half the display width per row; for example, a 1280
        // pixel wide display gives 640.
        if (Configuration.SCREENLAYOUT_SIZE_XLARGE == getScreenSize() && Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation) {
            mFrameWidth = disp.getWidth() / 2; // setting frame width in AppsAdapter
        }else{
            mFrameWidth = disp.getWidth();
        }
        // Until a thumbnail arrives, the height comes from a dimension resource.
        mFrameHeight = (int) context.getResources().getDimension(R.dimen.catalog_game_max_height);
    }

    /**
     * Returns only the size bits of the configuration's screenLayout, read by reflection; if the
     * read fails, the small size is assumed.
     */
    private int getScreenSize(){
        int screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;  // assume small screen size as default value
        final Configuration conf = mContext.getResources().getConfiguration();
        try{
            Field field = conf.getClass().getDeclaredField("screenLayout");
            screenLayout = field.getInt(conf);
        }catch (Exception ignored){ } // keep the default when screenLayout can't be read

        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout;
    }

    /**
     * Scales the row height to keep the thumbnail's aspect ratio at a fraction of mFrameWidth:
     * half on extra-large screens and on other non-small landscape screens, two thirds on small
     * landscape screens, and full width otherwise. For example, mFrameWidth 720 in normal portrait
     * with a 480x270 bitmap gives 720*270/480 = 405, and an extra-large screen with mFrameWidth
     * 640 gives 320*270/480 = 180. frameWidth is the divisor and must not be zero.
     */
    private void setFrameHeight(int frameWidth, int frameHeight){
        if (Configuration.SCREENLAYOUT_SIZE_XLARGE == getScreenSize()) {
            mFrameHeight = (((mFrameWidth / 2) * frameHeight) / (frameWidth)); //setting frame height in AppsAdapter
        } else if(Configuration.SCREENLAYOUT_SIZE_SMALL == getScreenSize()){
            if (Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation) {
                mFrameHeight = (((mFrameWidth * 2 / 3) * frameHeight) / (frameWidth));
            }else{
                mFrameHeight = (((mFrameWidth) * frameHeight) / (frameWidth));
            }
        } else if (Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation) {
            mFrameHeight = (((mFrameWidth / 2) * frameHeight) / (frameWidth));
        } else {
            mFrameHeight = (((mFrameWidth) * frameHeight) / (frameWidth));
        }
    }

    private int getFrameHeight(){
        return mFrameHeight;
    }

    private int getFrameWidth(){
        return mFrameWidth;
    }

    /**
     * Must be called before the list asks for counts or items, because those fall back to the
     * controller when no snapshot exists.
     */
    public void setController(CatalogController controller) {
        mController = controller;
        mController.registerObserver(this);
    }

    @Override
    public int getCount() {
        // Errors while reading the controller are logged and reported as an empty list.
        try {
            synchronized (this) {
                return mSnapshot != null ? mSnapshot.size() : mController.count();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Ln.e(e, "getCount threw an exception");
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        try {
            return getPresentationAt(position);
        } catch (Exception e) {
            e.printStackTrace();
            Ln.e(e, "getItem threw an exception");
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        try {
            final AppPresentation app = (AppPresentation) getItem(position);
            // IDs come from the app itself, which is what lets hasStableIds return true.
            return app != null ? app.getID() : INVALID_ITEM_ID;
        } catch (Exception e) {
            e.printStackTrace();
            Ln.e(e, "getItemId threw an exception");
            return INVALID_ITEM_ID;
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final AppPresentation app = getPresentationAt(position);
        Ln.v("getView called for app: %s", app.getName());
        GameCatalogView destView = null;
        // Recycled views are reused as they are, and only when their app differs are the thumbnail
        // cleared and the image reloaded, so a recycled row never shows the previous app's image.
        if (convertView != null) {
            destView = (GameCatalogView) convertView;
        } else {
            destView = createView();
        }
            
        if (!StringUtils.isNullOrEquals(app, destView.getApp())) {
            Ln.v("View mismatch - re-initializing view's app");
            destView.setLifecycleListener(this);
            destView.setThumbnail(null);
            destView.setApp(app);
            // The view is passed in because it may not yet be a child of the list, so
            // getPositionView could not find it on the synchronous cache path.
            updateAppView(position, destView, false);
        }

        return destView;
    }

    public GameCatalogView getPositionView(int position) {
        // The child index is the position minus the first visible position; with 10 first visible,
        // position 12 maps to child 2.
        return isPositionVisible(position) ? (GameCatalogView) mListView.getChildAt(position - mListView.getFirstVisiblePosition()) : null;
    }

    @Override
    public void onChanged(IObservable<EventArgs> sender, EventArgs eventArgs) {
        // Add, refresh, remove and clear all go to the throttled dispatch; only update touches a
        // single row.
        if (eventArgs instanceof ListChangedEventArgs) {
            final ListChangedEventArgs args = (ListChangedEventArgs) eventArgs;
            if (ListChangedEventArgs.Action.Add.equals(args.getAction())) {
                handleAddEvent(args);
            } else if (ListChangedEventArgs.Action.Update.equals(args.getAction())) {
                handleUpdateEvent(args);
            } else if (ListChangedEventArgs.Action.Refresh.equals(args.getAction())) {
                handleRefreshEvent(args);
            } else if (ListChangedEventArgs.Action.Remove.equals(args.getAction())) {
                handleRemoveEvent(args);
            } else if (ListChangedEventArgs.Action.Clear.equals(args.getAction())) {
                handleClearEvent(args);
            }
        }
    }

    public void release() {
        // After this, no more change events reach the adapter, and every cached thumbnail is
        // dropped.
        mController.unregisterObserver(this);
        mImageCache.clear();
    }

    @Override
    public void onClick(View v) {
        try {
            mController.appActivated(((GameCatalogView) v).getApp());
        } catch (IOException e) {
            Ln.e(e, "Cannot activate application");
        }
    }

    @Override
    public void onDetachedFromWindow(final GameCatalogView view) {
        // Posted to the main looper so the thumbnail is cleared on the UI thread, and the cache
        // entry for the app's package is released at the same time.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Ln.v("View for %s detached, releasing image...", view.getApp().getPackageName());
                view.setThumbnail(null);
                mImageCache.release(AppsAdapter.CATALOG_IMAGE, view.getApp().getPackageName());
            }
        });
    }

    private AppPresentation getPresentationAt(int position) {
        synchronized (this) {
            // Reads the snapshot when one exists, so positions stay consistent with the count
            // reported during a batched dispatch.
            return mSnapshot != null ? mSnapshot.get(position) : mController.getApp(position);
        }
    }

    private void handleAddEvent(ListChangedEventArgs args) {
        Ln.v("App added - notifying data set changed");
        triggerDataSetModifiedNotification();
    }

    private void handleUpdateEvent(ListChangedEventArgs args) {
        Ln.v("Position %d updated", args.getPosition());
        final GameCatalogView view = getPositionView(args.getPosition());
        if (view != null) {
            Ln.v("Position is visible - updateing view");
            // Passes no view and bypasses the cache to force a fresh decode; the asynchronous path
            // finds the row through getPositionView, so the missing view is never used.
            updateAppView(args.getPosition(), null, true);
        } else {
            Ln.v("Position not visible - nothing to do");
        }
    }

    private void handleRefreshEvent(ListChangedEventArgs args) {
        Ln.v("List refreshed - notifying data set changed");
        triggerDataSetModifiedNotification();
    }

    private void handleRemoveEvent(ListChangedEventArgs args) {
        Ln.v("App removed - notifying data set changed");
        triggerDataSetModifiedNotification();
    }

    private void handleClearEvent(ListChangedEventArgs args) {
        Ln.v("List cleared - notifying data set changed");
        triggerDataSetModifiedNotification();
    }

    // Throttles data set changed notifications: when they arrive faster than the quiescent period,
    // a snapshot of the data set is served and a single delayed dispatch is scheduled.
    private void triggerDataSetModifiedNotification() {
        final long now = System.currentTimeMillis();
        // This branch drops the snapshot and notifies at once, and it clears the waiting flag so
        // that the delayed call landing here ends the batch.
        if (now - mLastDataSetChangedTime >= DATA_SET_CHANGED_QUIESCENT_PERIOD_MS) {
            Ln.v("Data set changed - notifying");
            mLastDataSetChangedTime = now;
            mIsWaitingForDataSetChangedDispatch = false;
            synchronized (this) {
                mSnapshot = null;
            }
            notifyDataSetChanged();
        } else {
            if (mIsWaitingForDataSetChangedDispatch) {
                Ln.v("Already waiting for a dispatch - ignoring data-set-changed notification request");
                return;
            }

            // Waits out the rest of the period plus 5 percent, so the rescheduled call finds the
            // period over and takes the first branch. If the last dispatch was 200 ms ago, toWait
            // is (500 - 200) * 1.05 = 315 ms, and by then 515 ms have passed.
            final long toWait = (int) ((DATA_SET_CHANGED_QUIESCENT_PERIOD_MS - (now - mLastDataSetChangedTime)) * 1.05f);
            mIsWaitingForDataSetChangedDispatch = true;
            Ln.v("Not enough time between notification, waiting %dms before next dispatch", toWait);

            synchronized (this) {
                // Copies the controller's apps so the list sees a stable count and order until the
                // delayed dispatch.
                mSnapshot = new ArrayList<AppPresentation>(mController.count());
                for (int i = 0; i < mController.count(); ++i) {
                    mSnapshot.add(mController.getApp(i));
                }
            }

            // Notifies right away so the list switches to the snapshot.
            notifyDataSetChanged();
            new CountDownTimer(toWait, toWait) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // Re-enters on the main looper, so the second call runs on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            triggerDataSetModifiedNotification();
                        }
                    });
                }
            }.start();
        }
    }

    private void updateAppView(final int position, final GameCatalogView gameView, final boolean noCache) {
        final AppPresentation app = getPresentationAt(position);
        // Tells the callback whether it is running inline from a cache hit or later after a
        // decode.
        final AtomicBoolean isAsync = new AtomicBoolean();
        final Bitmap cachedBitmap = mImageCache.get(CATALOG_IMAGE, app.getPackageName());
        final ImageCache.DecodeCallback callback = new ImageCache.DecodeCallback() {
            @Override
            public void handleResult(Bitmap result) {
                try {
                    // The position is looked up again because the list may have changed while
                    // decoding; -1 means the app is gone.
                    final int position = getAppPosition(app);
                    if (isAsync.get()) {
                        Ln.v("Asynchronous bitmap fetch and decode finished for position %d, result %s null", position, result == null ? "is" : "not");
                    }
                    if (result != null) {
                        // After a decode the row is found by position and may no longer be on
                        // screen; on a cache hit the view handed in is used.
                        final GameCatalogView view = isAsync.get() ? getPositionView(position) : gameView;
                        if (view != null) {
                            Ln.v("Position %d is visible, updating view", position);
                            // A row already showing a thumbnail gives up its cache entry before
                            // taking the new one.
                            if (view.getViewState() == GameCatalogView.GameCatalogState.Showing)
                            {
                                view.setThumbnail(null);
                                mImageCache.release(CATALOG_IMAGE, app.getPackageName());
                            }
                            view.setThumbnail(result);
                            final int frameWidth = result.getWidth();
                            final int frameHeight = result.getHeight();
                            // Each bitmap shown resets the shared frame height before the row's
                            // layout is set.
                            setFrameHeight(frameWidth,frameHeight);
                            view.setLayoutParams(new AbsListView.LayoutParams(getFrameWidth() , getFrameHeight()));
                            // Only freshly decoded bitmaps are stored, because a cache hit is
                            // already in the cache.
                            if (isAsync.get()) {
                                mImageCache.put(CATALOG_IMAGE, app.getPackageName(), result);
                            }
                            view.setFadeIn(isAsync.get());
                            view.setApp(app);
                        } else {
                            Ln.v("Position %d is not visible", position);
                            // A decode for a row that scrolled away is still stored so a later
                            // getView can take the synchronous path, and it is then released
                            // because no view shows it.
                            if (isAsync.get()) {
                                Ln.v("Caching decoded thumbnail");
                                mImageCache.put(CATALOG_IMAGE, app.getPackageName(), result);
                                mImageCache.release(CATALOG_IMAGE, app.getPackageName());
                            }
                        }
                    }
                } finally {
                    // Runs whatever the outcome, so a failed or skipped update does not block
                    // later decodes for this app.
                    synchronized (mIsDecoding) {
                        mIsDecoding.remove(app.getID());
                    }
                }
            }
        };

        Ln.v("updating view for position: %d", position);
        // A cache hit updates the view inline unless the caller asked to bypass the cache.
        if (cachedBitmap != null && !noCache) {
            Ln.v("Image in cache - updating synchronously");
            isAsync.set(false);
            callback.handleResult(cachedBitmap);
        } else {
            synchronized (mIsDecoding) {
                // A second request for an app that is already decoding returns at once, and the
                // running job updates the row when it finishes.
                if (mIsDecoding.contains(app.getID())) {
                    Ln.v("Already decoding app %d, won't start another job", app.getID());
                    return;
                }
                mIsDecoding.add(app.getID());
            }

            Ln.v("Image for app %d not cached or cache bypass - decoding asynchronously", app.getID());
            isAsync.set(true);
            // wait briefly and decode only if the app is still visible by then
            new CountDownTimer(THUMB_LOAD_WAIT_INTERVAL_MS, THUMB_LOAD_WAIT_INTERVAL_MS) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // If the row scrolled out during the wait, the decode is skipped and
                            // the app is freed for a later request.
                            if (isPositionVisible(getAppPosition(app))) {
                                mImageCache.decodeAsync(new ControllerImageDataProvider(app), callback);
                            } else {
                                synchronized (mIsDecoding) {
                                    mIsDecoding.remove(app.getID());
                                }
                            }
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Linear search with equals over the same list getCount and getPresentationAt see; returns -1
     * for a null or missing app.
     */
    private int getAppPosition(AppPresentation app) {
        if (app != null) {
            for (int i = 0; i < getCount(); ++i) {
                if (getPresentationAt(i).equals(app)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private boolean isPositionVisible(int position) {
        return position >= mListView.getFirstVisiblePosition() &&
                position <= mListView.getLastVisiblePosition();
    }

    private GameCatalogView createView() {
        Ln.v("Creating a new view...");
        final GameCatalogView gameView = new GameCatalogView(mContext, mController, this);

        // New views start at the current shared frame size.
        gameView.setLayoutParams(new AbsListView.LayoutParams(mFrameWidth, mFrameHeight));

        Ln.v("createView: New view %X", gameView.hashCode());
        return gameView;
    }

    /**
     * Gives the image cache a way to read the app's thumbnail bytes from the controller when it
     * decodes.
     */
    private class ControllerImageDataProvider implements ImageCache.ImageDataProvider  {
        private final AppPresentation mApp;

        public ControllerImageDataProvider(AppPresentation app) {
            mApp = app;
        }

        @Override
        public byte[] getImageData() throws IOException {
            return mController.getAppThumbnail(mApp);
        }
    }
}
