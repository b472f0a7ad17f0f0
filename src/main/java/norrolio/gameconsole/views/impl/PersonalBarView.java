/*
 * Shows the player's rank, experience and coins in the personal bar and reports taps on it to
 * every listener added. setRootLayout must run before the setters, because they write straight
 * into the views it looks up.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.IPersonalBarView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * The personal bar: rank bubble, experience bar and value, coins. A tap on the bar goes to the
 * listeners.
 */
public class PersonalBarView extends BaseView implements IPersonalBarView, View.OnClickListener {

    private View mContainer;
    private TextView mRankTextView;
    private TextView mXpValueTextView;
    private ProgressBar mProgressBar;
    private TextView mCoinsValueTextView;

    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    @Inject
    public PersonalBarView(Context context) {
        super(context);
    }

    @Override
    public void setRootLayout(View root) {
        super.setRootLayout(root);
        // The whole container is the tap target, not its single fields.
        mContainer = root.findViewById(R.id.PersonalBarContainer);
        mRankTextView = (TextView) root.findViewById(R.id.pb_rankTextView);
        mXpValueTextView = (TextView) root.findViewById(R.id.pb_xpValueTextView);
        mProgressBar = (ProgressBar) root.findViewById(R.id.pb_ProgressBar);
        mCoinsValueTextView = (TextView) root.findViewById(R.id.pb_coinsValueTextView);
        mContainer.setOnClickListener(this);
    }

    @Override
    public void setRank(int rank) {
        // The rank is shown as a plain number, without grouping.
        mRankTextView.setText(String.valueOf(rank));
    }

    @Override
    public void setExperience(int xp, int progress, int max) {
        // Grouped in the default locale, e.g. 12500 shows as 12,500 in a US locale.
        mXpValueTextView.setText(NumberFormat.getInstance().format(xp));
        // Max is set before progress because ProgressBar clamps progress to the current max. With
        // an old max of 100, setting progress 300 first would stick at 100 before the max rose to
        // 500.
        mProgressBar.setMax(max);
        mProgressBar.setProgress(progress);
    }

    @Override
    public void setCoins(int coins) {
        mCoinsValueTextView.setText(NumberFormat.getInstance().format(coins));
    }

    @Override
    public void addListener(Listener listener) {
        // A listener already in the list is not added again, so it hears each tap once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onClick(View v) {
        // The list is copy-on-write, so a listener may remove itself during this loop.
        for (Listener listener : mListeners) {
            listener.onPersonalBarClicked();
        }
    }
}
