/*
 * Runs a guided tour as a ViewFlipper of four slides, indexes 0 to LAST_SCREEN_INDEX. Taps do not
 * move slides themselves: a touch-down on any slide but the last tells listeners onNextClicked,
 * and on the last slide it tells them onWizardCompleted. Listeners are expected to call showNext,
 * which moves the flipper and then runs onSlideChanged to restyle the new slide's text, start its
 * pointer animation and attach its buttons. The back key on the root layout fires onBackClicked.
 * Launch mode picks the welcome text, and the first slide is rendered as soon as setRootLayout
 * runs, so a mode set after that only shows when the welcome slide is rendered again.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.services.IGuidedTourManager;
import norrolio.gameconsole.views.IGTAwardDialogView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * Guided tour view, shows the tutorial slides one after another.
 */
public class GTAwardDialogView extends BaseView implements IGTAwardDialogView {

    private static final String OPEN_MISSION_WALL_HTML_PATH = "guided_tour/open_mission_wall.html";
    private static final String COINS_HTML_PATH = "guided_tour/coins.html";
    private static final String XP_HTML_PATH = "guided_tour/xp.html";
    private static final String WELCOME_FROM_GAME_HTML_PATH = "guided_tour/welcome_from_game.html";
    private static final String WELCOME_HTML_PATH = "guided_tour/welcome.html";

    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    // Buttons for leaving the welcome slide and for opening the mission wall
    private ImageButton mWelcomeNext, mOpenMissionWall;

    // The pointers shown on top of xp and coins at the 2nd and 3rd slide
    private ImageView mPointerXp, mPointerCoins;

    // Manages all tutorial use cases and helps in logic
    private IGuidedTourManager mManager;

    // Switches between the slides
    private ViewFlipper mViewFlipper;

    /**
     * Holds density in dpi, derived from the scale factor: 1.0 gives 160, 1.5 gives 240, 2.0 gives
     * 320. loadHtmlWithCssRelatedToCurrentDensity compares it against exact values.
     */
    private final int mScreenDensity;

    /**
     * Index of the final slide. It caps showNext and switches the touch handler from next to
     * completed.
     */
    private static final int LAST_SCREEN_INDEX = 3;

    private final IResourceHelper mResourceHelper;

    /**
     * Base URL for loaded tutorial HTML, so relative references such as the stylesheet resolve
     * inside the assets guided_tour folder.
     */
    private static final String TUTORIAL_HTML_BASE_URL = "file:///android_asset/guided_tour/";

    /**
     * Chooses between the two welcome texts in onSlideChanged. It defaults to Dalrodex until
     * setLaunchMode changes it.
     */
    private LaunchMode mLaunchMode = LaunchMode.Dalrodex;

    /**
     * Kept as a field so onSlideChanged can attach the same handler to each slide's text view,
     * making a tap on the text act like a tap on the background.
     */
    private View.OnTouchListener mOnTouchListener;

    @Inject
    public GTAwardDialogView(Context context, IGuidedTourManager manager) {
        super(context);
        mManager = manager;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // Reads the default display's metrics once; the density is fixed for the life of this
        // view.
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // density in dpi: ldpi = 120, mdpi = 160, hdpi = 240, xhdpi = 320
        mScreenDensity = (int)(160f*metrics.density);

        this.mResourceHelper = MoDi.getInjector(mContext).getInstance(IResourceHelper.class);
        if (Ln.isDebugEnabled()) {
            Ln.d("Tutorial detected screen density = " + (160f*metrics.density));
        }

    }

    /**
     * The base class stores the root first, since initView reads it back through getRootLayout.
     */
    @Override
    public void setRootLayout(View root) {
        super.setRootLayout(root);
        initView();
    }

    private void initView() {
        View rootLayout = this.getRootLayout();
        mPointerXp = (ImageView)rootLayout.findViewById(R.id.gt_arrow_pointer_xp);
        mPointerCoins = (ImageView)rootLayout.findViewById(R.id.gt_arrow_pointer_coins);
        mWelcomeNext = (ImageButton)rootLayout.findViewById(R.id.gt_close_ok_btn);
        mOpenMissionWall = (ImageButton)rootLayout.findViewById(R.id.gt_open_mission_wall_btn);
        mViewFlipper = (ViewFlipper)rootLayout.findViewById(R.id.gt_award_flipper);

        // We need to manually animate first view on the first time we show the tutorial.
        mViewFlipper.setAnimateFirstView(true);
        // The same fade-in instance serves both the flipper and the root layout below.
        final Animation inAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        mViewFlipper.setInAnimation(inAnim);
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));

        // Handle input events
        rootLayout.setFocusable(true);
        rootLayout.setFocusableInTouchMode(true);
        // Focus on the root is required for the key listener below to receive the back key.
        rootLayout.requestFocus();
        rootLayout.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                Ln.d("click event received");
                // Only the key-down of back counts, so one press fires one callback, not two. All
                // other keys are left unhandled.
                if ( keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {
                    onBackClicked();
                    handled = true;
                }
                return handled;
            }
        });

        mOnTouchListener = new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The index is read at touch time, so the handler follows the slide showing at
                // that moment.
                if (getCurrentViewIndex() != LAST_SCREEN_INDEX) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onNextClicked();
                    }
                    // Consumes every event on slides before the last, including moves and up
                    // events that fire nothing, so taps do not reach views underneath.
                    return true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        onWizardCompleted();
                    }
                    // On the last slide the gesture is not consumed, so a view such as the
                    // open-mission-wall button can still get its own click.
                    return false;
                }
            }};
        rootLayout.setOnTouchListener(mOnTouchListener);

        // Fades the whole tour in when it is first shown; the call right after renders the slide
        // the flipper starts on.
        rootLayout.setAnimation(inAnim);

        // Update animations based on current slide
        onSlideChanged();
    }

    /**
     * Bounded at index 0 so the flipper never wraps around from the first slide to the last.
     */
    @Override
    public void showPrevious() {
        Ln.d("showing previous screen");
        if (getCurrentViewIndex() > 0) {
            mViewFlipper.showPrevious();
            onSlideChanged();
        }
    }

    /**
     * At LAST_SCREEN_INDEX this does nothing, so for example a showNext from slide 3 keeps slide 3
     * rather than wrapping to 0.
     */
    @Override
    public void showNext() {
        Ln.d("Showing next screen");
        if (getCurrentViewIndex() < LAST_SCREEN_INDEX) {
            mViewFlipper.showNext();
            onSlideChanged();
        }
    }

    @Override
    public int getCurrentViewIndex() {
        return mViewFlipper.getDisplayedChild();
    }

    /**
     * Locks on this view, and the callback helpers below do too, so adds and removes cannot
     * interleave with a dispatch. The list's copy-on-write snapshot also lets a callback change
     * the list safely.
     */
    @Override
    public synchronized void addListener(Listener listener) {
        Ln.d("Welcome view - listener added");
        mListeners.add(listener);
    }

    @Override
    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    protected synchronized void onNextClicked() {
        Ln.d("next clicked");
        for (Listener listener : mListeners) {
            listener.onNextClicked();
        }
    }

    protected synchronized void onWizardCompleted() {
        Ln.d("wizard completed");
        for (Listener listener : mListeners) {
            listener.onWizardCompleted();
        }
    }

    /**
     * Unlike the other dispatchers this one is not synchronized and relies only on the list's
     * snapshot iteration.
     */
    private void onBackClicked() {
        Ln.d("back clicked");
        for (Listener listener : mListeners) {
            listener.onBackClicked();
        }
    }

    /**
     * Rebuilds the current slide's text on every call, restarting its pointer animation and
     * reattaching listeners. An index matching no branch leaves tv null and changes nothing on
     * screen.
     */
    private void onSlideChanged() {
        Ln.d("slide changed - updating animations");
        int index = getCurrentViewIndex();

        View rootLayout = this.getRootLayout();
        TextView tv = null;
        SpannableString text = null;
        if (index == WELCOME_SCREEN_INDEX) {
            tv = (TextView)rootLayout.findViewById(R.id.gt_welcome_text);
            tv.setOnTouchListener(mOnTouchListener);

            if (mLaunchMode == LaunchMode.Dalrodex) {
                text = new SpannableString(Html.fromHtml(
                        mContext.getResources().getString(R.string.tutorial_welcome)));
                // Enlarges the span from the first "welcome" through the first "!", with +1 so the
                // "!" is included. Both are searched in lower case, so case in the string resource
                // does not matter.
                text.setSpan(new RelativeSizeSpan(1.5f), text.toString().toLowerCase().indexOf("welcome"), text.toString().toLowerCase().indexOf("!")+1, 0);
                resetToDefaultTypeFace(text, "the easiest way to");
                resetToDefaultTypeFace(text, " and ");
                resetToDefaultTypeFace(text, "the games you love.");
                // A "[s]" marker is swapped for an image over its three characters. If the marker
                // is missing (-1), no image is added.
                int sPlaceholderPos = text.toString().toLowerCase().indexOf("[s]");
                if (sPlaceholderPos != -1){
                    text.setSpan(new ImageSpan(mContext, R.drawable.ps_tutorial_s_large, ImageSpan.ALIGN_BASELINE), sPlaceholderPos, sPlaceholderPos+3, 0);
                }
            } else if(mLaunchMode == LaunchMode.Game) {
                text = new SpannableString(Html.fromHtml(
                        mContext.getResources().getString(R.string.tutorial_welcome_from_game)));
                // Game mode uses a smaller 1.2 scale on the span from "we hope you" through the
                // first "!", and below it a small bottom-aligned image instead of the large
                // baseline one.
                text.setSpan(new RelativeSizeSpan(1.2f), text.toString().toLowerCase().indexOf("we hope you"), text.toString().toLowerCase().indexOf("!")+1, 0);
                resetToDefaultTypeFace(text, "here in play[s]cape");
                resetToDefaultTypeFace(text, "you can easily");
                resetToDefaultTypeFace(text, "more of the");
                resetToDefaultTypeFace(text, "you love.");
                int sPlaceholderPos = text.toString().toLowerCase().indexOf("[s]");
                if (sPlaceholderPos != -1){
                    text.setSpan(new ImageSpan(mContext, R.drawable.ps_tutorial_s, ImageSpan.ALIGN_BOTTOM), sPlaceholderPos, sPlaceholderPos+3, 0);
                }
            }

            // A new listener is set on each visit to the welcome slide, replacing the old one, so
            // the button fires onNextClicked only once per click.
            mWelcomeNext.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    onNextClicked();
                }}
            );
        } else if (index == XP_SCREEN_INDEX) {
            tv = (TextView)rootLayout.findViewById(R.id.gt_xp_text);
            tv.setOnTouchListener(mOnTouchListener);
            text = new SpannableString(Html.fromHtml(
                    mContext.getResources().getString(R.string.tutorial_xp)));
            resetToDefaultTypeFace(text, "This is your XP, it tells you");
            resetToDefaultTypeFace(text, "how");
            resetToDefaultTypeFace(text, "you are");

            // Started on each arrival at this slide, so going back and forth replays the pointer's
            // animation.
            mPointerXp.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));

        } else if (index == COINS_SCREEN_INDEX) {
            tv = (TextView)rootLayout.findViewById(R.id.gt_coins_text);
            tv.setOnTouchListener(mOnTouchListener);
            text = new SpannableString(Html.fromHtml(
                    mContext.getResources().getString(R.string.tutorial_coins)));
            resetToDefaultTypeFace(text, "This is how");
            resetToDefaultTypeFace(text, "you are.");
            resetToDefaultTypeFace(text, "You can buy stuff with");
            resetToDefaultTypeFace(text, "Play[s]cape coins.");
            int sPlaceholderPos = text.toString().toLowerCase().indexOf("[s]");
            if (sPlaceholderPos != -1){
                text.setSpan(new ImageSpan(mContext, R.drawable.ps_tutorial_s, ImageSpan.ALIGN_BOTTOM), sPlaceholderPos, sPlaceholderPos+3, 0);
            }
            mPointerCoins.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.up_down_animation));
        } else if (index == OPEN_MISSION_WALL) {
            tv = (TextView)rootLayout.findViewById(R.id.gt_open_mission_wall_text);

            tv.setOnTouchListener(mOnTouchListener);

            text = new SpannableString(Html.fromHtml(
                    mContext.getResources().getString(R.string.tutorial_open_mission_wall)));
            resetToDefaultTypeFace(text, "So, start unlocking");
            resetToDefaultTypeFace(text, "missions and step into");

            // Only the mission-wall button on the last slide completes the wizard by click,
            // matching the touch handler's last-slide branch.
            mOpenMissionWall.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    onWizardCompleted();
                }}
            );
        }

        // The asset font is applied to the whole view, and the TypefaceSpans set above override it
        // for their phrases.
        if (tv != null) {
            tv.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Floraless.ttf"));
            tv.setTextColor(Color.WHITE);
            tv.setText(text);
        }
    }

    /**
     * Finds the phrase's first case-insensitive match in the rendered text and spans exactly its
     * length. The phrase must be present, since a miss gives a start index of -1.
     */
    private void resetToDefaultTypeFace(SpannableString text, String string) {

        text.setSpan(
                new TypefaceSpan(""),
                text.toString().toLowerCase().indexOf(string.toLowerCase()),
                text.toString().toLowerCase().indexOf(string.toLowerCase()) + string.length(),
                0// no flags needed
        );

    }

    /**
     * Swaps the stylesheet name for a density-specific one: 320 picks xhdpi, 120 ldpi and 160
     * mdpi. Any other value, such as 240, keeps common.css unchanged.
     */
    private void loadHtmlWithCssRelatedToCurrentDensity(String htmlPath, WebView webView) {
        String html = mResourceHelper.readAsset(htmlPath);
        if (mScreenDensity == 320){
            html = html.replace("common.css", "common-xhdpi.css");
        } else if (mScreenDensity == 120){
            html = html.replace("common.css", "common-ldpi.css");
        } else if (mScreenDensity == 160){
            html = html.replace("common.css", "common-mdpi.css");
        }

        // Loads from a string instead of a file URL so the rewritten stylesheet name takes effect
        // while relative paths still resolve against the tutorial asset folder.
        webView.loadDataWithBaseURL(TUTORIAL_HTML_BASE_URL, html, "text/html", "utf-8", null);
    }

    /**
     * Only read in onSlideChanged, so it affects the welcome slide the next time that slide is
     * rendered.
     */
    @Override
    public void setLaunchMode(LaunchMode mode) {
        this.mLaunchMode = mode;
    }

}
