package norrolio.common.services.catalog;

import android.content.Intent;

/**
 * Routes a game's launch intent to the console screen it asks for.
 */
public interface ICatalogService {

    /**
     * @param launchIntent the intent the game's activity was started (or re-launched) with
     * @return an intent for the console screen (catalog or game page) the launch intent asks for,
     *         or null when it asks only for the game
     */
    Intent getTargetIntentFromLaunchIntent(Intent launchIntent);
}
