/*
 * Hosts the award dialog screen: it inflates the layout, takes the award view and controller plus
 * a guided-tour view and controller from the MoDi injector, and wires each view to its controller.
 * It forwards the activity lifecycle and back presses to them. It also listens for guided-tour
 * completion or cancellation and reports each as an analytics page view.
 */
package norrolio.gameconsole.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;

import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.controllers.IGTAwardDialogController;
import norrolio.gameconsole.controllers.impl.AwardDialogControllerImpl;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.views.IAwardDialogView;
import norrolio.gameconsole.views.IGTAwardDialogView;

import dalrodex.norrolio.gameconsole.com.R;

public class AwardDialogActivity extends BaseActivity implements IGTAwardDialogController.IOnGTStatusChange {

    /**
     * Custom result code 4096, well above Activity.RESULT_FIRST_USER (1), so it cannot collide
     * with RESULT_OK or RESULT_CANCELED.
     */
    public static final int RESULT_MORE_CLICKED = 0x1000;

    private ViewGroup mRootLayout;
    private IAwardDialogView mView;
    private AwardDialogControllerImpl mController;
    private IGTAwardDialogController mGTController;
    private IGTAwardDialogView mGTView;
    private IAnalyticsManager mAnalyticsManager;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle written here comes back to onCreate when the activity is recreated, where it
        // is handed to the controller's own onCreate.
        mController.SaveCurrentMessage(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.award_dialog);
        mRootLayout = (ViewGroup) findViewById(android.R.id.content);

        MoDi injector = MoDi.getInjector(this);
        mView = injector.getInstance(IAwardDialogView.class);
        mController = injector.getInstance(AwardDialogControllerImpl.class);

        mGTView = injector.getInstance(IGTAwardDialogView.class);
        mGTController = injector.getInstance(IGTAwardDialogController.class);

        mAnalyticsManager = injector.getInstance(IAnalyticsManager.class);

        // The inflated layout is the first child of the content frame
        mView.setRootLayout(mRootLayout.getChildAt(0));
        // The view must be set before mController.onCreate runs; that call also receives the saved
        // bundle.
        mController.setView(mView);
        // A rate-us message shown from onCreate already needs the control provider.
        mController.setActivityControlProvider(this);
        mController.onCreate(savedInstanceState);

        mGTController.setView(mGTView);
        // Registers this activity for the onGTComplete and onGTCanceled callbacks.
        mGTController.setOnGTStatusChange(this);

        Resources resources = getResources();
        // The share strings are set only after mController.onCreate has run.
        mController.setShareText(resources.getString(R.string.levelup_share_title),
                resources.getString(R.string.levelup_share_subject),
                resources.getString(R.string.levelup_share_text),
                resources.getString(R.string.market_uri));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume both reach the guided-tour controller before the award controller.
        mGTController.onPause();
        mController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set again on every resume, not just in onCreate, before either controller's onResume
        // runs.
        mController.setActivityControlProvider(this);
        mGTController.onResume();
        mController.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGTController.onDestroy();
        mController.onDestroy();
    }

    @Override
    public void onGTComplete() {
        GoogleAnalytics.reportDalrodexAnalyticsPageView("tutorial/2/ExitGame/end");
    }

    @Override
    public void onGTCanceled() {
        GoogleAnalytics.reportDalrodexAnalyticsPageView("tutorial/2/ExitGame/abort");
    }

    @Override
    public void onBackPressed() {
        // The view hears about the back press before the base class handles it.
        mView.onBackPressed();
        super.onBackPressed();
    }
}
