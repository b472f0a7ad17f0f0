package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import norrolio.common.DalrodexSdk;

/** Launch routing: the game starts the console screen its launch intent (or a later one) asks for once init ends. */
public class SdkLaunchTest extends HostTestBase {
    @Test
    public void aLaterIntentWinsOverTheLaunchIntent() {
        host.start(new Intent(Intent.ACTION_MAIN).putExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_MORE_GAMES));
        host.game.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_MISSION_PAGE));
        assertTrue(host.waitForLevel(1, 10000));
        host.waitFor(() -> !host.started.isEmpty(), 20000);
        assertEquals(1, host.started.size());
        assertEquals("norrolio.gameconsole.activities.GamePageActivity", host.started.get(0).getComponent().getClassName());
        // once init has ended, a new intent starts nothing more
        host.game.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_MORE_GAMES));
        host.idle(300);
        assertEquals(1, host.started.size());
    }
}
