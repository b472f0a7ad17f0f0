package norrolio.common.services.catalog.impl;

import android.content.Context;
import android.content.Intent;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.views.impl.Catalog;

/**
 * A launch intent asks for a console screen through the SHOW_GAME_PAGE action, or through its
 * launch event (the bundled launch event extra, else the game launch source extra): "more games"
 * and "exit game" open the catalog, "mission page" the game page. Launcher and notification
 * launches open the game itself.
 */
public class CatalogServiceImpl implements ICatalogService {

    private final Context mContext;

    @Inject
    public CatalogServiceImpl(Context context) {
        mContext = context;
    }

    @Override
    public Intent getTargetIntentFromLaunchIntent(Intent launchIntent) {
        if (launchIntent == null) {
            return null;
        }
        String launchEvent = launchIntent.getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY);
        if (launchEvent == null) {
            launchEvent = launchIntent.getStringExtra(DalrodexSdk.GAME_LAUNCH_SOURCE_EXTRA);
        }
        String packageName = launchIntent.getStringExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY);
        if (packageName == null) {
            packageName = mContext.getPackageName();
        }

        final Intent target;
        if (DalrodexSdk.SHOW_GAME_PAGE_ACTION.equals(launchIntent.getAction())) {
            // The game page reports the action as its source when there is no launch event
            target = new Intent(mContext, GamePageActivity.class);
            target.setAction(DalrodexSdk.SHOW_GAME_PAGE_ACTION);
        } else if (DalrodexSdk.LAUNCH_EVENT_MISSION_PAGE.equals(launchEvent)) {
            target = new Intent(mContext, GamePageActivity.class);
            target.setAction(Intent.ACTION_VIEW);
        } else if (DalrodexSdk.LAUNCH_EVENT_MORE_GAMES.equals(launchEvent)
                || DalrodexSdk.LAUNCH_EVENT_EXIT_GAME.equals(launchEvent)) {
            target = new Intent(mContext, Catalog.class);
            target.setAction(Intent.ACTION_VIEW);
        } else {
            return null;
        }

        target.putExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, packageName);
        if (launchEvent != null) {
            target.putExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, launchEvent);
        }
        Ln.d("Launch intent %s leads to %s", launchIntent, target);
        return target;
    }
}
