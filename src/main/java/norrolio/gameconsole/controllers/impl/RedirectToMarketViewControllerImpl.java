/*
 * Backs the market redirect dialog. onCreate reads the target package and the dialog type from the
 * extras. setView and setRateLevel must be called before onCreate, which writes the rate level to
 * a rate-us view. The buttons reach this listener only between onResume and onPause.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IRedirectToMarketView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * OK opens the market page of the package in the extras (this app's by default) and closes the
 * dialog; for rate us it also records that the app was rated, so the prompt is not shown again.
 * Cancel only closes it.
 */
public class RedirectToMarketViewControllerImpl implements IRedirectToMarketView.Listener {

	/**
	 * Extras key for the package whose market page opens; CatalogController sets it for the
	 * download redirect.
	 */
	public static final String PACKAGE_NAME = "norrolio.gameconsole.controllers.impl.RedirectToMarketViewControllerImpl.PACKAGE_NANE";

	private final Context mContext;
	private final IAwardsManager mAwardsManager;
	private IRedirectToMarketView mView;
	private ActivityControlProvider mActivityControlProvider;
	private String mPackageName;
	private boolean mRateUs;
	/**
	 * Used only by the rate-us dialog; if setRateLevel was not called before onCreate, the view
	 * gets the int default of 0.
	 */
	private int mRateLevel;

	@Inject
	public RedirectToMarketViewControllerImpl(Context context, IAwardsManager awardsManager) {
		mContext = context;
		mAwardsManager = awardsManager;
	}

	public void setRateLevel(int level) {
		mRateLevel = level;
	}

	public void setView(IRedirectToMarketView view) {
		mView = view;
	}

	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
	}

	public void onCreate(Bundle extras) {
		// Without the key, the dialog points at this app's own market page.
		mPackageName = extras.getString(PACKAGE_NAME, mContext.getPackageName());
		// An absent type reads as 0, so it counts as rate us only when RateUs is the first
		// DialogType constant.
		mRateUs = extras.getInt(RedirectToMarketActivity.DIALOG_TYPE_KEY) == RedirectToMarketActivity.DialogType.RateUs.ordinal();
		if (mRateUs) {
			mView.setRateLevel(mRateLevel);
		}
	}

	public void onResume() {
		// Removing first keeps a repeated onResume from registering the listener twice.
		mView.removeListener(this);
		mView.addListener(this);
	}

	public void onPause() {
		mView.removeListener(this);
	}

	public void onDestroy() {
		mView.removeListener(this);
		mView = null;
		mActivityControlProvider = null;
	}

	@Override
	public void onRedirectOkClicked() {
		if (mRateUs) {
			mAwardsManager.appRated();
		}
		// market_uri is a format string that takes the package name.
		String uri = AndroidUtils.usFormat(mContext.getString(R.string.market_uri), mPackageName);
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// mContext is an injected Context rather than the dialog's activity, and starting an
		// activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(market);
		// The dialog closes only after the market intent has been sent.
		mActivityControlProvider.closeActivity();
	}

	@Override
	public void onRedirectCancelClicked() {
		mActivityControlProvider.closeActivity();
	}
}
