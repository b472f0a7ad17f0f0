/*
 * Binds the game page's widgets once setRootLayout receives the inflated root, then lets a
 * controller push the title, description, image, installed state and loading state into them.
 * Clicks on the action button and the all-games button are passed to every registered listener.
 * Every setter and the click handler use the fields found in setRootLayout, so it must run before
 * any of them.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.IGamePageView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * The game page's own part of the layout: title, description, image, the play or install button
 * and the all-games button.
 */
public class GamePageViewImpl extends BaseView implements IGamePageView, View.OnClickListener {

    private TextView mTitle;
    private TextView mDescription;
    private ImageView mImage;
    private View mActionButton;
    private View mAllGamesButton;
    private View mLoadingLayout;

    /**
     * Copy-on-write, so a listener can add or remove listeners during onClick without a
     * ConcurrentModificationException; the loop sees the list as it stood when it started.
     */
    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    @Inject
    public GamePageViewImpl(Context context) {
        super(context);
    }

    @Override
    public void setRootLayout(View root) {
        super.setRootLayout(root);
        mTitle = (TextView) root.findViewById(R.id.game_page_game_title);
        mDescription = (TextView) root.findViewById(R.id.game_page_game_description);
        mImage = (ImageView) root.findViewById(R.id.game_page_image);
        mActionButton = root.findViewById(R.id.game_page_action);
        mAllGamesButton = root.findViewById(R.id.all_games_button);
        mLoadingLayout = root.findViewById(R.id.loading_game_layout);
        // This view is the click listener for both buttons; onClick tells them apart by identity.
        mActionButton.setOnClickListener(this);
        mAllGamesButton.setOnClickListener(this);
    }

    @Override
    public void setGameTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    public void setGameDescription(String description) {
        mDescription.setText(description);
    }

    /**
     * A null image leaves the one shown.
     */
    @Override
    public void setGameImage(Bitmap image) {
        if (image != null) {
            mImage.setImageBitmap(image);
        }
    }

    @Override
    public void setGameInstalled(boolean installed) {
        // Only the background drawable changes, so one view and one click path serve both play and
        // install.
        mActionButton.setBackgroundResource(installed ? R.drawable.game_page_play_button_selector : R.drawable.game_page_install_button_selector);
    }

    @Override
    public void setShowLoading(boolean show) {
        // GONE rather than INVISIBLE, so the hidden loading layout takes no space.
        mLoadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onClick(View v) {
        // The button check runs once per listener, and a click from any other view notifies
        // nobody.
        for (Listener listener : mListeners) {
            if (v == mActionButton) {
                listener.onGameActionClicked();
            } else if (v == mAllGamesButton) {
                listener.onAllGamesClicked();
            }
        }
    }
}
