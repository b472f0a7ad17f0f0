/*
 * Checks single rules that the console's services rely on, each against the same application and
 * `MoDi` injector. The rules are: one instance serving two interfaces, coin balances that
 * round-trip and refuse overdrafts, launch intents mapped to screens, and connectivity read from
 * the active network.
 */
package norrolio.gameconsole.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.HostRunner;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.ILockSyncProvider;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.IConnectivityMonitor;

/** Rules the console's jobs rest on: wiring, the coin store, launch routing, network state. */
@RunWith(HostRunner.class)
public class SdkRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MoDi di = MoDi.getInjector(app);

    @Test
    public void storageAndSyncLockShareOneHelper() {
        // The injector must hand back the very same object for both interfaces, not two equal
        // ones.
        assertSame(di.getInstance(IConsoleStorageProvider.class), di.getInstance(ILockSyncProvider.class));
    }

    @Test
    public void coinBalancesRoundTripUnderTheEmptyKey() {
        // 0, 7 and 745000 must each decode back to the value that was encoded.
        for (int balance : new int[] {0, 7, 745000}) assertEquals(balance, AwardsManagerImpl.decodeBalance(AwardsManagerImpl.encodeBalance(balance)));
        IAwardsManager awards = di.getInstance(IAwardsManager.class);
        awards.setCoinBalance(IAwardsManager.CoinType.Regular, 12);
        awards.setCoinBalance(IAwardsManager.CoinType.Premium, 3);
        assertEquals(12, awards.getCoinBalance(IAwardsManager.CoinType.Regular));
        assertEquals(3, awards.getCoinBalance(IAwardsManager.CoinType.Premium));
        // Withdrawing 13 from a balance of 12 must throw `WithdrawException`. If the call returns,
        // the `AssertionError` is not caught by this handler and fails the test. The balance must
        // still be 12 afterwards.
        try {
            awards.withdrawAmount(IAwardsManager.CoinType.Regular, 13);
            throw new AssertionError("a withdrawal above the balance went through");
        } catch (norrolio.gameconsole.services.WithdrawException e) {
            assertEquals(12, awards.getCoinBalance(IAwardsManager.CoinType.Regular));
        }
    }

    @Test
    public void launchIntentsRouteToConsoleScreens() {
        Intent page = DalrodexSdk.getCatalogService().getTargetIntentFromLaunchIntent(new Intent(DalrodexSdk.SHOW_GAME_PAGE_ACTION));
        assertEquals("norrolio.gameconsole.activities.GamePageActivity", page.getComponent().getClassName());
        Intent exit = DalrodexSdk.getCatalogService().getTargetIntentFromLaunchIntent(
                new Intent(Intent.ACTION_MAIN).putExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_EXIT_GAME));
        assertEquals("norrolio.gameconsole.views.impl.Catalog", exit.getComponent().getClassName());
        // A plain MAIN intent with no launch event maps to no screen, so the result is null.
        assertNull(DalrodexSdk.getCatalogService().getTargetIntentFromLaunchIntent(new Intent(Intent.ACTION_MAIN)));
    }

    @Test
    public void connectivityFollowsTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        IConnectivityMonitor monitor = di.getInstance(IConnectivityMonitor.class);
        assertTrue(monitor.isConnected());
        // Robolectric starts with an active network, so the monitor first reports connected.
        // Clearing it must flip the result, which shows the monitor reads the network state on
        // each call rather than a cached value.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(monitor.isConnected());
    }
}
