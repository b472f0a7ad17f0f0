/*
 * Shows a market dialog screen in one of two layouts, chosen by a dialog-type extra, and hands the
 * intent extras to an injected controller that drives the injected view. The controller follows
 * the activity's lifecycle and receives this activity as its control provider on each resume.
 */
package norrolio.gameconsole.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;

import norrolio.common.utils.MoDi;
import norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl;
import norrolio.gameconsole.views.IRedirectToMarketView;

import dalrodex.norrolio.gameconsole.com.R;

public class RedirectToMarketActivity extends BaseActivity {

    public static final String RATE_ME_LEVEL_KEY = "norrolio.gameconsole.activities.RedirectToMarketActivity.RATE_ME_LEVEL_KEY";
    public static final String DIALOG_TYPE_KEY = "norrolio.gameconsole.activities.RedirectToMarketActivity.DIALOG_TYPE_KEY";

    public static enum DialogType { RedirectForDownload, RateUs }

    private IRedirectToMarketView mView;
    private RedirectToMarketViewControllerImpl mController;

    private ViewGroup mRootLayout;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        mView = MoDi.getInjector(this).getInstance(IRedirectToMarketView.class);
        mController = MoDi.getInjector(this).getInstance(RedirectToMarketViewControllerImpl.class);

        mRootLayout = (ViewGroup) findViewById(android.R.id.content);

        Bundle extraData = getIntent().getExtras();
        // The type travels as an int matched against enum ordinals, so senders must put
        // DialogType.X.ordinal(); a missing key yields 0, which is RedirectForDownload.
        int dialogType = extraData.getInt(DIALOG_TYPE_KEY);

        if (dialogType == DialogType.RedirectForDownload.ordinal()) {
            setContentView(R.layout.redirect_to_market_dialog);
        } else if (dialogType == DialogType.RateUs.ordinal()) {
            setContentView(R.layout.rate_us_dialog);
            // Only the rate-us layout uses a rate level and the bundled font.
            mController.setRateLevel(extraData.getInt(RATE_ME_LEVEL_KEY));
            mView.setSpecialTypeface(Typeface.createFromAsset(getAssets(), "fonts/Fawn.ttf"));
        }

        // After setContentView, the first child of the content frame is the root of the inflated
        // layout.
        mView.setRootLayout(mRootLayout.getChildAt(0));
        mController.setView(mView);
        mController.onCreate(extraData);
    }

    @Override
    public void onPause() {
        super.onPause();
        mController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mController.onResume();
        mController.setActivityControlProvider(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mController.onDestroy();
    }
}
