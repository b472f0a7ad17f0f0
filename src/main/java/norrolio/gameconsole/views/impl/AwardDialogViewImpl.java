/*
 * Drives the award dialog shown after a mission or a level-up, and turns its button presses into
 * callbacks for registered listeners. setRootLayout must come first: it looks up every child view
 * and wires click handling, so the other setters depend on it. A caller then fills the text
 * through setMessageFields or setMessageFieldsWhenLevelUp and picks one reward layout with
 * setMissionDialogCoins or setLevelUpBonusCoins. Those two layouts exclude each other, because
 * each visibility helper first hides the other's views. Clicks, the back key and the guided tour
 * all report through the shared copy-on-write listener list.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.mvc.BaseView;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.views.IAwardDialogView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * Implementation of IAwardDialog and responsible of building the UI.
 * Encapsulate handling input events
 */
public class AwardDialogViewImpl extends BaseView implements IAwardDialogView, View.OnClickListener{


    //Small text - status of level - in level bar
    private TextView mXpValueTextView;
    //Big text - mission completed / level up etc
    private TextView mTitleTextView;
    //Small text - mission completed / next level achievements etc
    private TextView mSubTitleTextView;
    //Big message text
    private TextView mBodyTextView;
    //mImage of empire / coin / besides the last title text
    private ImageView mImage;



    //Empire coins special views
    private TextView mMissionCompletedCoinValueTextView;
    private View mMissionCompletedCoinImage;

    private View mXpIcon;
    private View mXpText;

    //Level up special views
    private TextView mLevelupBonusCoinsText;
    private View mLevelUpCoinsIcon;
    private View mLevelUpCoinsBonusTitle;
    private Button mLevelUpMoreButton;
    private Button mLevelUpShareButton;
    private Button mLevelUpCloseButton;
    private ImageButton mOKorCloseButton;
    // X
    private ImageButton mXButton;

    // The pointer shown in level up for more button
    private ImageView mPointerMore;

    /**
     * Fetched from the MoDi injector in the constructor rather than passed in; used only by
     * showGuidedTour.
     */
    private IGuidedTourManager mGuidedTourManager;

    //The container that holds the 3 buttons in a level up
    private View mLevelUpButtonsContainer;
    //The background container of this view, used in order to update the background as needed
    private View mBackground;

    //The top level view container, used as the rootView for the base view
    private View mRootLayout;


    /**
     * Copy-on-write, so the for-each loops in onClick and onBackPressed walk a snapshot, and a
     * listener that adds or removes listeners during its callback does not disturb the loop.
     */
    protected List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    @Inject
    public AwardDialogViewImpl(Context context){
        super(context);
        mGuidedTourManager = MoDi.getInjector(context).getInstance(IGuidedTourManager.class);
    }

    /**
     * Every view field is null until this runs, so call it before any setter here. Calling it
     * again with a new root rebinds all fields to that root.
     */
    @Override
    public void setRootLayout(View root) {
        this.mRootLayout = root;
        initView();
    }

    /**
     * Each lookup assumes the layout holds that id. The closing call enables more, share and
     * close, so the guided tour's MORE-only state is dropped whenever views are rebuilt.
     */
    private void initView() {
        // Init Views
        mOKorCloseButton =  (ImageButton)this.mRootLayout.findViewById(R.id.ad_close_ok_Btn);
        mXButton = (ImageButton) this.mRootLayout.findViewById(R.id.ad_x_btn);
        mTitleTextView = (TextView)this.mRootLayout.findViewById(R.id.ad_title);
        mSubTitleTextView = (TextView)this.mRootLayout.findViewById(R.id.ad_sub_title);
        mBodyTextView = (TextView)this.mRootLayout.findViewById(R.id.ad_bodyText);
        mImage = (ImageView)this.mRootLayout.findViewById(R.id.ad_img);
        mXpValueTextView = (TextView) this.mRootLayout.findViewById(R.id.ad_xp_value);
        mMissionCompletedCoinValueTextView = (TextView) this.mRootLayout.findViewById(R.id.ad_coin_value);
        mMissionCompletedCoinImage = this.mRootLayout.findViewById(R.id.ad_coin_img);
        mXpIcon = this.mRootLayout.findViewById(R.id.ad_xp_img);
        mXpText = this.mRootLayout.findViewById(R.id.ad_xp_text);
        mLevelUpMoreButton = (Button) this.mRootLayout.findViewById(R.id.levelup_more_button);
        mLevelUpShareButton = (Button) this.mRootLayout.findViewById(R.id.levelup_share_button);
        mLevelUpCloseButton = (Button) this.mRootLayout.findViewById(R.id.levelup_close_button);
        mLevelupBonusCoinsText = (TextView) this.mRootLayout.findViewById(R.id.levelup_coins_bonus_text);
        mLevelUpCoinsIcon = this.mRootLayout.findViewById(R.id.levelup_coins_icon);
        mLevelUpCoinsBonusTitle = this.mRootLayout.findViewById(R.id.levelup_coins_bonus_title);
        mLevelUpButtonsContainer = this.mRootLayout.findViewById(R.id.levelup_buttons_container);
        mBackground = this.mRootLayout.findViewById(R.id.award_dialog_background);
        mPointerMore = (ImageView) this.mRootLayout.findViewById(R.id.gt_arrow_pointer_more);

        // Assign OnClick Listeners
        mOKorCloseButton.setOnClickListener(this);
        mXButton.setOnClickListener(this);
        mLevelUpCloseButton.setOnClickListener(this);
        mLevelUpMoreButton.setOnClickListener(this);
        mLevelUpShareButton.setOnClickListener(this);

        // Enable the more, share and close buttons
        setAwardDialogButtonState(MORE | SHARE | CLOSE);
    }


    @Override
    public void setConfirmButtonVisibility(int visible) {
        mOKorCloseButton.setVisibility(visible);
    }

    /**
     * Only the button's background changes. Next gets the next drawable, and every other state,
     * including null, falls to the close drawable.
     */
    public void setConfirmButtonState(IAwardDialogView.ConfirmButtonState buttonState){
        if (mRootLayout == null){
            throw new IllegalStateException("You must call setRootLayout() prior to using this method.");
        }
        Resources res = mRootLayout.getContext().getResources();
        if (buttonState == IAwardDialogView.ConfirmButtonState.Next){
            mOKorCloseButton.setBackgroundDrawable(res.getDrawable(R.drawable.ad_next_btn_background));
        } else {
            mOKorCloseButton.setBackgroundDrawable(res.getDrawable(R.drawable.ad_close_btn_background));
        }
    }

    /**
     * Level number and level name fill the subtitle and description format strings. XP is passed
     * as 0, so the XP label reads "0". The level-up background replaces the default short one.
     */
    @Override
    public void setMessageFieldsWhenLevelUp(int newLevel, String levelName,
                                            Bitmap empireImg) {
        if (mRootLayout == null){
            throw new IllegalStateException("You must call setRootLayout() prior to using this method.");
        }
        Resources res = mRootLayout.getContext().getResources();
        String title = res.getString(R.string.level_up_title);
        String subtitle = AndroidUtils.usFormat(res.getString(R.string.level_up_sub_title), newLevel);
        String description = AndroidUtils.usFormat(res.getString(R.string.level_up_description), levelName);
        setMessageFields(title, subtitle, description, 0, empireImg, R.drawable.ad_dialog_area_short_level_up);

    }

    /**
     * Unlike the level-up variant, this has no root-layout check, so it fails on null views if
     * called before setRootLayout.
     */
    @Override
    public void setMessageFields(String title, String subtitle, String description, int xpEarned, Bitmap imgBitmap, int backgroundDrawableResId) {
        mTitleTextView.setText(title);
        mSubTitleTextView.setText(subtitle);
        mBodyTextView.setText(description);
        // Shows the raw integer with no grouping, e.g. 1500 shows as "1500", while coin values
        // below pass through NumberFormat.
        mXpValueTextView.setText(String.valueOf(xpEarned));
        // A null bitmap leaves whatever image was set before.
        if (imgBitmap != null) {
            mImage.setImageBitmap(imgBitmap);
        }
        // Zero means no background was chosen, so the default short dialog area is used.
        if (backgroundDrawableResId == 0) {
            this.mBackground.setBackgroundResource(R.drawable.ad_dialog_area_short);
        }
        else {
            this.mBackground.setBackgroundResource(backgroundDrawableResId);
        }
    }

    /**
     * Switches to the mission layout. Coin views appear only for a positive coinsEarned, while the
     * XP views and confirm button appear even when it is zero, and the level-up views are hidden.
     */
    @Override
    public void setMissionDialogCoins(int coinsEarned, int bonusCoins, int bonusPercentage) {
        // NumberFormat.getInstance uses the default locale, so 1500 becomes "1,500" in a US
        // locale, wrapped in bold tags that Html.fromHtml renders later.
        StringBuilder message = new StringBuilder(AndroidUtils.usFormat("<b>%s</b>", NumberFormat.getInstance().format(coinsEarned)));

        // A bonus of 0 adds nothing. Any other value, negatives included, adds a space and the
        // bonus string filled with the formatted bonus and the percentage.
        if (bonusCoins != 0) {
            message.append(" ");
            message.append(AndroidUtils.usFormat(
                    mRootLayout.getContext().getResources().getString(R.string.award_dialog_coins_bonus),
                    NumberFormat.getInstance().format(bonusCoins),
                    bonusPercentage));
        }

        mMissionCompletedCoinValueTextView.setText(Html.fromHtml(message.toString()));
        // Must follow the text update; the true third argument hides the level-up buttons and
        // bonus views.
        setMissionCompletedItemsVisibility(true, coinsEarned, true);
    }

    /**
     * Visibility comes first. With 0 bonus coins the button container still shows but the bonus
     * text, icon and title are GONE, though their text is still filled.
     */
    @Override
    public void setLevelUpBonusCoins(int levelUpBonusCoins) {
        setLevelUpItemsVisibility(true, levelUpBonusCoins, true);
        Resources res = mRootLayout.getContext().getResources();
        String bonusTextFormat = res.getString(R.string.levelup_coins_bonus_text);
        mLevelupBonusCoinsText.setText(AndroidUtils.usFormat(bonusTextFormat, levelUpBonusCoins));
    }

    /**
     * The explicit lock only serializes writers; the list is already thread-safe on its own.
     */
    @Override
    public void addListener(Listener listener) {
        synchronized(mListeners) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized(mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * When hideMissionItems is true this also hides the XP views, coins and confirm button.
     * Level-up mode therefore never shows the confirm button, and the level-up close button stands
     * in for it.
     */
    private void setLevelUpItemsVisibility(boolean show, int bonusCoins, boolean hideMissionItems) {
        // Passing false as the last argument stops the two helpers from calling each other back
        // and forth.
        if (hideMissionItems) setMissionCompletedItemsVisibility(false, 0, false);

        int coinVisibility;
        int buttonVisibility;

        if (show) {
            buttonVisibility = View.VISIBLE;
            // Have to check if bonus coins is above 0 when showing
            coinVisibility = (bonusCoins > 0 ? View.VISIBLE : View.GONE);
        } else {
            buttonVisibility = View.GONE;
            coinVisibility = View.GONE;
        }

        this.mLevelUpButtonsContainer.setVisibility(buttonVisibility);

        this.mLevelupBonusCoinsText.setVisibility(coinVisibility);
        this.mLevelUpCoinsIcon.setVisibility(coinVisibility);
        this.mLevelUpCoinsBonusTitle.setVisibility(coinVisibility);
    }

    private void setMissionCompletedItemsVisibility(boolean show, int missionCoins, boolean hideLevelUpMessage) {
        // Mirrors setLevelUpItemsVisibility; the false flag ends the mutual call after one step.
        if (hideLevelUpMessage) setLevelUpItemsVisibility(false, 0, false);

        int commonVisibility;
        int coinVisibility;

        if (show) {
            commonVisibility = View.VISIBLE;
            //Have to check if missionCoins is above 0 when showing
            coinVisibility = (missionCoins > 0 ? View.VISIBLE : View.GONE);
        } else {
            commonVisibility = View.GONE;
            coinVisibility = View.GONE;
        }

        // Tied to the shared visibility, so mission mode shows the confirm button and level-up
        // mode hides it. setConfirmButtonVisibility can override this afterwards.
        mOKorCloseButton.setVisibility(commonVisibility);

        this.mXpValueTextView.setVisibility(commonVisibility);
        this.mXpIcon.setVisibility(commonVisibility);
        this.mXpText.setVisibility(commonVisibility);

        this.mMissionCompletedCoinValueTextView.setVisibility(coinVisibility);
        this.mMissionCompletedCoinImage.setVisibility(coinVisibility);
    }

    /**
     * Dispatches by comparing view identity against the fields; a click from any other view is
     * ignored.
     */
    @Override
    public void onClick(View clickedView) {
        // Both close buttons raise the same callback, so listeners cannot tell the mission and
        // level-up close paths apart.
        if (clickedView == mOKorCloseButton || clickedView == mLevelUpCloseButton) {
            synchronized(mListeners) {
                for (Listener listener : mListeners) {
                    listener.onNextOrCloseButtonClicked();
                }
            }
        } else if (clickedView == mXButton) {
            synchronized(mListeners) {
                for (Listener listener : mListeners) {
                    listener.onXButtonClicked();
                }
            }
        } else if (clickedView == mLevelUpMoreButton) {
            synchronized(mListeners) {
                for (Listener listener : mListeners) {
                    listener.onMoreButtonClicked();
                }
            }
        } else if (clickedView == this.mLevelUpShareButton) {
            synchronized(mListeners) {
                for (Listener listener : mListeners) {
                    listener.onShareButtonClicked();
                }
            }
        }
    }

    /**
     * Acts on the whole root layout, so it throws if setRootLayout has not run.
     */
    @Override
    public void setVisibility(int visibility) {
        mRootLayout.setVisibility(visibility);
    }

    /**
     * Each button tests its own bit, so e.g. MORE | CLOSE enables more and close and disables
     * share. A state of 0 disables all three.
     */
    @Override
    public void setAwardDialogButtonState(int state) {
        //Masking the state to enabled/disable the buttons: 1 = more, 2 = share, 4 = close
        mLevelUpMoreButton.setEnabled((state & MORE) != 0);
        mLevelUpShareButton.setEnabled((state & SHARE) != 0);
        mLevelUpCloseButton.setEnabled((state & CLOSE) != 0);
    }

    /**
     * Marks the award dialog as the current tour part and logs a page view before limiting the
     * buttons. Calling setAwardDialogButtonState or setRootLayout later lifts that limit.
     */
    @Override
    public void showGuidedTour() {
        mGuidedTourManager.setPart(IGuidedTourManager.AWARD_DIALOG_PART);
        GoogleAnalytics.reportDalrodexAnalyticsPageView("tutorial/2/ExitGame/start");
        // Only the more button stays enabled during the guided tour
        setAwardDialogButtonState(MORE);
    }

    /**
     * Only notifies listeners and does not hide or close the dialog itself.
     */
    @Override
    public void onBackPressed() {
        synchronized(mListeners) {
            for (Listener listener : mListeners) {
                listener.onBackClicked();
            }
        }
    }
}
