/*
 * Opens one game's page from a bundle whose package name was written by setBundlePackageName,
 * looks that package up in the local catalog repository, and fills the view with the title, the
 * install state and a thumbnail decoded in the background. setView must come before onCreate,
 * which writes to the view. onResume registers the page as the view's listener and reads the
 * game's state from the device again. The play button goes through the shared CatalogController,
 * which decides whether to launch, redirect to the market or download. The cached mApp drives
 * isInstalled, showGame and onGameActionClicked; when it is null the page falls back to the
 * PackageManager.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.IOException;

import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.impl.Catalog;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * One game's page: its name, thumbnail and a play or install button, and the way to all games.
 * Games start, install or download through the catalog controller.
 */
public class GamePageControllerImpl implements IGamePageView.Listener {

	/**
	 * Written by setBundlePackageName and read back by onCreate, so a caller that builds the
	 * page's bundle should use that method to keep the keys in step.
	 */
	private static final String BUNDLED_PACKAGE_NAME_KEY = "norrolio.gameconsole.controllers.impl.GamePageControllerImpl.PACKAGE_NAME";
	/**
	 * Read in onCreate as the analytics source, and written by onAllGamesClicked into the extras
	 * that open the catalog.
	 */
	private static final String LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";
	private static final String BUNDLED_PACKAGE_NAME_EXTRA = "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY";

	private final Context mContext;
	private final IAppManager mAppManager;
	private final IAnalyticsManager mAnalyticsManager;
	private final CatalogController mCatalogController;
	private final ImageCache mImageCache;

	private IGamePageView mView;
	private ActivityControlProvider mActivityControlProvider;
	private String mPackageName;
	/**
	 * Null when the package is not in the catalog or the repository read failed; the page then
	 * shows the device label, no thumbnail, and the action button only logs.
	 */
	private Application mApp;

	@Inject
	public GamePageControllerImpl(Context context, IAppManager appManager, IAnalyticsManager analyticsManager,
			CatalogController catalogController, ImageCache imageCache) {
		mContext = context;
		mAppManager = appManager;
		mAnalyticsManager = analyticsManager;
		mCatalogController = catalogController;
		mImageCache = imageCache;
	}

	public static void setBundlePackageName(Bundle bundle, String packageName) {
		bundle.putString(BUNDLED_PACKAGE_NAME_KEY, packageName);
	}

	public void setView(IGamePageView view) {
		mView = view;
	}

	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvider = provider;
	}

	/**
	 * Reads the game's package, and reports how the page was opened: the launch event, or else
	 * the intent's action.
	 */
	public void onCreate(Bundle creationArgs) {
		mPackageName = creationArgs.getString(BUNDLED_PACKAGE_NAME_KEY);
		String launchEvent = creationArgs.getString(LAUNCH_EVENT_KEY);
		// The launch event wins when both keys are present; the intent's action is used only when
		// no launch event was passed.
		String source = launchEvent != null ? launchEvent : creationArgs.getString(GamePageActivity.BUNDLED_ACTION_KEY);
		mAnalyticsManager.launched("GamePage", source, mPackageName);

		try {
			// A failed read only logs and leaves mApp null, so showGame still runs and uses the
			// fallbacks.
			mApp = mAppManager.getLocalRepository().getByPackage(mPackageName);
		} catch (IOException e) {
			Ln.e(e, "Cannot read the game %s", mPackageName);
		}
		showGame();
	}

	/**
	 * The game may have been installed or removed while the page was away.
	 */
	public void onResume() {
		// Removing first means a second onResume without an onPause in between does not add the
		// listener again.
		mView.removeListener(this);
		mView.addListener(this);
		if (mApp != null) {
			try {
				// Reads the game's state from the device before showState uses it; if the update
				// fails, the last known state is shown.
				mAppManager.updateAppState(mApp);
			} catch (IOException e) {
				Ln.e(e, "Cannot update the state of %s", mApp);
			}
		}
		showState();
	}

	public void onPause() {
		mView.removeListener(this);
	}

	public void onDestroy() {
		if (mView != null) {
			mView.removeListener(this);
		}
		mView = null;
		mActivityControlProvider = null;
	}

	private void showState() {
		boolean installed = isInstalled();
		mView.setGameInstalled(installed);
		// The description follows the same installed flag as the button, so the two never
		// disagree.
		mView.setGameDescription(mContext.getString(installed ? R.string.play_game_and_mission_desc : R.string.install_game_and_mission_desc));
	}

	private boolean isInstalled() {
		if (mApp != null) {
			return mApp.getState() == Application.State.Installed || mApp.getState() == Application.State.Updatable;
		}
		// Without a catalog entry, the game counts as installed when the device can give a launch
		// intent for its package.
		return mContext.getPackageManager().getLaunchIntentForPackage(mPackageName) != null;
	}

	/**
	 * A game missing from the catalog shows its label from the device and no thumbnail.
	 */
	private void showGame() {
		// The package name stays as the title when the game is in neither the catalog nor the
		// device.
		String title = mPackageName;
		if (mApp != null) {
			title = mApp.getName();
		} else {
			try {
				PackageManager pm = mContext.getPackageManager();
				title = pm.getApplicationLabel(pm.getApplicationInfo(mPackageName, 0)).toString();
			} catch (PackageManager.NameNotFoundException e) {
				Ln.w("Game %s is neither in the catalog nor on the device", mPackageName);
			}
		}
		mView.setGameTitle(title);
		showState();

		if (mApp != null) {
			// The id is copied to a final local so the image provider does not read mApp later.
			final long appId = mApp.getID();
			mView.setShowLoading(true);
			mImageCache.decodeAsync(new ImageCache.ImageDataProvider() {
				@Override
				public byte[] getImageData() throws IOException {
					return mAppManager.getLocalRepository().getThumbnail(appId);
				}
			}, new ImageCache.DecodeCallback() {
				@Override
				public void handleResult(Bitmap result) {
					// The decode can finish after onDestroy has cleared mView; the result is then
					// dropped.
					if (mView != null) {
						mView.setShowLoading(false);
						mView.setGameImage(result);
					}
				}
			});
		}
	}

	/**
	 * This very game is already running under the page, so playing it closes the page.
	 */
	@Override
	public void onGameActionClicked() {
		// Compares the page's package with this app's own; any other installed game goes through
		// launchApp below.
		if (mContext.getPackageName().equals(mPackageName) && isInstalled()) {
			mActivityControlProvider.closeActivity();
		} else if (mApp != null) {
			launchApp(mApp);
		} else {
			Ln.w("Game %s is not in the catalog, cannot start or install it", mPackageName);
		}
	}

	@Override
	public void onAllGamesClicked() {
		Bundle extras = new Bundle();
		extras.putString(LAUNCH_EVENT_KEY, "launchEvent_moreGames");
		// The catalog gets this page's package and the more-games launch event as its extras.
		extras.putString(BUNDLED_PACKAGE_NAME_EXTRA, mPackageName);
		mActivityControlProvider.startLocalActivity(Catalog.class, extras);
	}

	/**
	 * Starts the game, or installs or downloads it when it is not on the device.
	 */
	public void launchApp(Application app) {
		try {
			// appActivated updates the game's state first; if that throws, the error is logged
			// here and nothing starts.
			mCatalogController.appActivated(app);
		} catch (IOException e) {
			Ln.e(e, "Cannot launch %s", app);
		}
	}
}
