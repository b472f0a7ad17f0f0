/*
 * Drives the mission wall screen and forwards its user events to the registered listeners.
 * setRootLayout looks up the views and builds the adapter with the injected image cache and any
 * icon provider factory set earlier. It also wires the list, sort bar, sort button and stats bar
 * to this object. Controller calls then fill the list or swap it for a status text, and set the
 * stats values. Item clicks, stats bar clicks, sort bar swipes and sort menu choices each go to
 * every listener. The sort menu itself opens through the activity given to
 * setSortBarContextMenuProvider.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.IMissionWallView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * The mission wall: a stats bar (next rank and the experience still needed), a sort bar whose
 * button opens the sort context menu and whose downward swipe is reported, and the list of
 * missions or a status text (loading, no missions).
 */
public class MissionWallView extends BaseView implements IMissionWallView, View.OnClickListener {

    /** A downward move this far (in dp) on the sort bar counts as a swipe */
    private static final int SWIPE_DISTANCE_DP = 30;

    private ListView mListView;
    private MissionWallAdapter mAdapter;
    private View mSortBar;
    private View mSortButton;
    private TextView mSortLabel;
    private View mStatsBar;
    private TextView mNextRankText;
    private TextView mRemainingXpText;
    private TextView mStatusText;

    /**
     * Kept so the factory reaches the adapter whether it is set before or after setRootLayout
     * creates the adapter.
     */
    private MissionWallAdapter.MissionIconProviderFactory mIconProviderFactory;
    /**
     * Null until setSortBarContextMenuProvider runs; until then the sort button does nothing.
     */
    private ActivityControlProvider mMenuProvider;
    /**
     * Rank and bonus are rendered together, so each setter redraws the line with the other's
     * latest value, or zero if that was never set.
     */
    private int mNextRank;
    private int mCoinsBonus;
    /**
     * Y of the ACTION_DOWN on the sort bar, the base from which the swipe is measured.
     */
    private float mSortBarDownY;
    /**
     * True once the current touch has reported its swipe; it is reset on each ACTION_DOWN.
     */
    private boolean mSwipeReported;

    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    @Inject
    public MissionWallView(Context context) {
        super(context);
    }

    @Override
    public void setRootLayout(View root) {
        super.setRootLayout(root);
        mListView = (ListView) root.findViewById(R.id.MissionWallListView);
        mSortBar = root.findViewById(R.id.mission_wall_sort_bar);
        mSortButton = root.findViewById(R.id.SortButton);
        mSortLabel = (TextView) root.findViewById(R.id.MissionSortLabelTextView);
        mStatsBar = root.findViewById(R.id.StaticHeaderTextContainer);
        mNextRankText = (TextView) root.findViewById(R.id.mw_nextXpLevelRankTextView);
        mRemainingXpText = (TextView) root.findViewById(R.id.mw_remaingXpTextView);
        mStatusText = (TextView) root.findViewById(R.id.loadingMissionsText);

        mAdapter = new MissionWallAdapter(mContext, MoDi.getInjector(mContext).getInstance(ImageCache.class));
        mAdapter.setIconProviderFactory(mIconProviderFactory);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mSortBar.setOnTouchListener(this);
        mSortButton.setOnClickListener(this);
        mStatsBar.setOnClickListener(this);
        // The label starts at Featured; this call does not notify listeners.
        showSortOrder(IAwardsManager.MissionsSortOrder.Featured);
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
    public void setIconProviderFactory(MissionWallAdapter.MissionIconProviderFactory factory) {
        mIconProviderFactory = factory;
        if (mAdapter != null) {
            mAdapter.setIconProviderFactory(factory);
        }
    }

    @Override
    public void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missions) {
        // Showing missions always hides the status text, even when the collection is empty.
        mAdapter.setEntries(missions);
        mStatusText.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void scrollToTop() {
        // Jumps to the first row without animation.
        mListView.setSelection(0);
    }

    /**
     * The sort bar opens the sort menu of this provider (the activity).
     */
    @Override
    public void setSortBarContextMenuProvider(ActivityControlProvider menuProvider) {
        mMenuProvider = menuProvider;
        mMenuProvider.registerViewForContextMenu(mSortBar);
    }

    @Override
    public void setShowStats(boolean show) {
        mStatsBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setNextExperienceLevelRank(int rank) {
        mNextRank = rank;
        showNextRank();
    }

    @Override
    public void setRemainingExperienceValue(int value) {
        // Grouped in the default locale, e.g. 1500 shows as 1,500 in a US locale.
        mRemainingXpText.setText(NumberFormat.getInstance().format(value));
    }

    @Override
    public void setCoinsBonus(int coinsBonus) {
        mCoinsBonus = coinsBonus;
        showNextRank();
    }

    private void showNextRank() {
        // The format string takes the next rank first and the coins bonus second.
        mNextRankText.setText(AndroidUtils.usFormat(mContext.getString(R.string.mw_needed_to_reach_level), mNextRank, mCoinsBonus));
    }

    @Override
    public void setShowMissionsSort(boolean show) {
        mSortBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setShowMissionsLoading(boolean show) {
        if (show) {
            showStatusText(mContext.getString(R.string.mw_loading_missions));
        } else {
            // Hiding the loading text shows the list again, whatever it holds.
            mStatusText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showNoMissionsStatusText(String noMissionsStatusText) {
        showStatusText(noMissionsStatusText);
    }

    /**
     * The status text and the list replace each other here, so only one of them is visible.
     */
    private void showStatusText(String text) {
        mStatusText.setText(text);
        mStatusText.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter's entries directly.
        AbstractMissionWallController.MissionWallEntry entry = mAdapter.getItem(position);
        for (Listener listener : mListeners) {
            listener.onMissionSelected(entry);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by view identity; list rows go through onItemClick instead.
        if (v == mSortButton) {
            if (mMenuProvider != null) {
                mMenuProvider.openContextMenuForView(mSortBar);
            }
        } else if (v == mStatsBar) {
            for (Listener listener : mListeners) {
                listener.onMissionsStatsBarClicked();
            }
        }
    }

    /**
     * Reports one swipe per touch on the sort bar once it has moved down far enough. The touch is
     * consumed only when a listener handled the swipe.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v != mSortBar) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Returning false on the down event leaves the touch to the sort bar's own handling.
            mSortBarDownY = event.getY();
            mSwipeReported = false;
            return false;
        }
        // The threshold is converted from dp to pixels. At density 2.0 it is 60 px, so a touch
        // that starts at y = 100 reports a swipe on the first move past y = 160.
        float distance = SWIPE_DISTANCE_DP * mContext.getResources().getDisplayMetrics().density;
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mSwipeReported && event.getY() - mSortBarDownY > distance) {
            // Set before the listeners run, so later moves of the same touch report nothing more.
            mSwipeReported = true;
            boolean handled = false;
            for (Listener listener : mListeners) {
                // Every listener is called, even after one has already handled the swipe.
                if (listener.onMissionsSortBarSwiped()) {
                    handled = true;
                }
            }
            return handled;
        }
        // Up, cancel, short moves and repeat moves are not consumed.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater) {
        // Only the sort bar has a menu here; menus for other views are left to other handlers.
        if (v != mSortBar) {
            return false;
        }
        menuInflater.inflate(R.menu.missions_sort_options, menu);
        menu.setHeaderTitle(R.string.mw_sorting_dialog_header_text);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        IAwardsManager.MissionsSortOrder sortOrder;
        // Maps each sort menu item to its order; an unknown item returns false so another handler
        // can take it.
        int itemId = item.getItemId();
        if (itemId == R.id.mission_sort_menu_featured) {
            sortOrder = IAwardsManager.MissionsSortOrder.Featured;
        } else if (itemId == R.id.mission_sort_menu_newest) {
            sortOrder = IAwardsManager.MissionsSortOrder.Newest;
        } else if (itemId == R.id.mission_sort_menu_most_rewarding) {
            sortOrder = IAwardsManager.MissionsSortOrder.MostRewarding;
        } else if (itemId == R.id.mission_sort_menu_completed) {
            sortOrder = IAwardsManager.MissionsSortOrder.CompletedFirst;
        } else {
            return false;
        }
        // The label changes before listeners hear of the new order.
        showSortOrder(sortOrder);
        for (Listener listener : mListeners) {
            listener.onSortOrderSelect(sortOrder);
        }
        return true;
    }

    private void showSortOrder(IAwardsManager.MissionsSortOrder sortOrder) {
        int name;
        // Featured, and any order not listed here, falls to the default label.
        switch (sortOrder) {
            case Newest:
                name = R.string.newest;
                break;
            case MostRewarding:
                name = R.string.most_rewarding;
                break;
            case CompletedFirst:
                name = R.string.completed;
                break;
            default:
                name = R.string.featured;
                break;
        }
        mSortLabel.setText(name);
    }
}
