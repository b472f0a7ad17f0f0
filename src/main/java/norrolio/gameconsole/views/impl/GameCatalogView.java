package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import norrolio.common.utils.Ln;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * One game of the catalog grid: its thumbnail (a loading text until there is one), name,
 * description and a play or install button. A tap on the cell goes to the click listener, a tap
 * on the button activates the game.
 */
public class GameCatalogView extends FrameLayout implements View.OnClickListener {

    /**
     * Told when the cell leaves the window, so its thumbnail can be released.
     */
    public interface LifecycleListener {
        void onDetachedFromWindow(GameCatalogView view);
    }

    public enum GameCatalogState {
        /** No thumbnail yet */
        Loading,
        /** The thumbnail is shown */
        Showing
    }

    private final CatalogController mController;
    private final ImageView mThumbnail;
    private final TextView mLoadingText;
    private final TextView mTitle;
    private final TextView mDescription;
    private final ImageView mPlayButton;

    private AppPresentation mApp;
    private LifecycleListener mLifecycleListener;
    private GameCatalogState mState = GameCatalogState.Loading;

    public GameCatalogView(Context context, CatalogController controller, View.OnClickListener clickListener) {
        super(context);
        mController = controller;
        LayoutInflater.from(context).inflate(R.layout.catalog_game, this, true);
        mThumbnail = (ImageView) findViewById(R.id.ThumbnailView);
        mLoadingText = (TextView) findViewById(R.id.txtLoading);
        mTitle = (TextView) findViewById(R.id.txtGameTitle);
        mDescription = (TextView) findViewById(R.id.txtGameDescription);
        mPlayButton = (ImageView) findViewById(R.id.PlayBtn);
        setOnClickListener(clickListener);
        mPlayButton.setOnClickListener(this);
    }

    public AppPresentation getApp() {
        return mApp;
    }

    public void setApp(AppPresentation app) {
        mApp = app;
        mTitle.setText(app.getName());
        mDescription.setText(app.getDescription());
        mPlayButton.setImageResource(app.isInstalled() ? R.drawable.play : R.drawable.install);
    }

    public void setLifecycleListener(LifecycleListener listener) {
        mLifecycleListener = listener;
    }

    /**
     * Null clears the thumbnail and shows the loading text again.
     */
    public void setThumbnail(Bitmap thumbnail) {
        if (thumbnail == null) {
            mThumbnail.setImageDrawable(null);
            mLoadingText.setVisibility(View.VISIBLE);
            mState = GameCatalogState.Loading;
        } else {
            mThumbnail.setImageBitmap(thumbnail);
            mLoadingText.setVisibility(View.GONE);
            mState = GameCatalogState.Showing;
        }
    }

    public GameCatalogState getViewState() {
        return mState;
    }

    /**
     * True fades the thumbnail just set in (a freshly decoded one); false leaves it shown at once.
     */
    public void setFadeIn(boolean fadeIn) {
        if (fadeIn && mState == GameCatalogState.Showing) {
            mThumbnail.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_animation));
        }
    }

    @Override
    public void onClick(View v) {
        try {
            mController.appActivated(mApp);
        } catch (IOException e) {
            Ln.e(e, "Cannot activate application");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mLifecycleListener != null && mApp != null) {
            mLifecycleListener.onDetachedFromWindow(this);
        }
    }
}
