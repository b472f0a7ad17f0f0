package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SlidingDrawer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallDrawerView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * The sliding drawer holding the catalog's mission wall. A tap on the personal bar toggles it;
 * Back, a tap on the wall's stats bar or a swipe down its sort bar closes it. Its listeners hear
 * when it opens and closes.
 */
public class MissionWallDrawerView extends BaseView implements IMissionWallDrawerView {

    /** Lets the layout settle before the drawer animates open */
    private static final int OPEN_DELAY_MS = 500;

    private SlidingDrawer mDrawer;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    private final Runnable mOpen = new Runnable() {
        @Override
        public void run() {
            openDrawer();
        }
    };

    @Inject
    public MissionWallDrawerView(Context context) {
        super(context);
    }

    @Override
    public void setRootLayout(View root) {
        super.setRootLayout(root);
        mHandler.removeCallbacks(mOpen);
        mDrawer = (SlidingDrawer) root.findViewById(R.id.mission_wall_drawer);
        mDrawer.setOnDrawerOpenListener(this);
        mDrawer.setOnDrawerCloseListener(this);
    }

    @Override
    public void openDrawer() {
        if (!mDrawer.isOpened()) {
            mDrawer.animateOpen();
        }
    }

    @Override
    public void openDrawerDelayed() {
        mHandler.removeCallbacks(mOpen);
        mHandler.postDelayed(mOpen, OPEN_DELAY_MS);
    }

    /**
     * Closes the drawer at once (the catalog itself stays).
     */
    @Override
    public void close() {
        mHandler.removeCallbacks(mOpen);
        if (mDrawer.isOpened()) {
            mDrawer.close();
        }
    }

    private void animateClose() {
        if (mDrawer.isOpened()) {
            mDrawer.animateClose();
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

    @Override
    public void onDrawerOpened() {
        for (Listener listener : mListeners) {
            listener.OnDrawerOpened();
        }
    }

    @Override
    public void onDrawerClosed() {
        for (Listener listener : mListeners) {
            listener.OnDrawerClosed();
        }
    }

    /**
     * Back closes an open drawer instead of leaving the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mDrawer.isOpened()) {
            animateClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater) {
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onPersonalBarClicked() {
        mDrawer.animateToggle();
    }

    @Override
    public void onMissionSelected(AbstractMissionWallController.MissionWallEntry mission) {
        // The drawer stays as it is while the game starts; the catalog closes it on resume.
    }

    @Override
    public void onMissionsStatsBarClicked() {
        animateClose();
    }

    @Override
    public boolean onMissionsSortBarSwiped() {
        animateClose();
        return true;
    }

    @Override
    public void onSortOrderSelect(IAwardsManager.MissionsSortOrder sortOrder) {
        // Sorting leaves the drawer open.
    }
}
