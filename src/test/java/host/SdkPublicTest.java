/*
 * Drives the public SDK end to end inside one running host, the way another game would. The
 * catalog starts empty, then init completes against the local server, and after that the coin,
 * badge, award, console-screen, package and pause steps run in order. Each step reads the state
 * the earlier ones left: the coin balance, the player's XP and level, and the list of intents the
 * host has started. The class-level hooks start the shared `AppHost.server` once and stop it after
 * the last test. Analytics page names, collected by `pages()`, show that init and pause synced.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.services.account.IAccountService;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.core.models.Application.State;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.publicsdk.ChargeCoinsCallback;
import norrolio.publicsdk.DalrodexPublicActions;
import norrolio.publicsdk.DalrodexPublicSdk;

/** Another game's use of the public SDK: lifecycle, init, coins, badges and awards, console screens, package changes, pause. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class SdkPublicTest {

    @BeforeClass
    public static void serve() throws IOException {
        AppHost.serve();
    }

    @AfterClass
    public static void shutDown() {
        AppHost.server.stop();
    }

    @Test
    public void aGameCallsThePublicSdk() throws Exception {
        AppHost host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();
        final DalrodexPublicSdk.DalrodexLifecycleListener sdk = DalrodexPublicSdk.getLifecycleListener(app);
        sdk.onApplicationCreate();
        assertFalse("no catalog before init", DalrodexPublicActions.isBadgeUnlocked("level_1_complete"));
        ExecutorService main = Executors.newSingleThreadExecutor();
        // `execute()` runs on its own thread so this thread can keep idling the host in 50 ms
        // steps until the future completes; if init never completes, this loop never ends.
        Future<DalrodexSdk.DalrodexInitResult> init = main.submit(() -> sdk.onMainActivityCreate().execute());
        while (!init.isDone()) host.idle(50);
        main.shutdown();
        assertEquals(DalrodexSdk.DalrodexInitResult.SUCCESS, init.get());
        assertTrue(pages().contains("Sync/Preroll/Success/conn=WIFI"));
        sdk.onGameStart();

        // coins: deposit, charge, a charge above the balance fails with its code
        DalrodexPublicActions.depositCoins(100);
        final List<String> results = new ArrayList<>();
        ChargeCoinsCallback cb = new ChargeCoinsCallback() {
            public void onSuccess(String t, int amount, String item) { results.add("ok " + amount + " " + item + " " + t); }
            public void onFail(String t, int amount, String item) { results.add("fail " + amount + " " + item + " " + t); }
        };
        String sword = DalrodexPublicActions.chargeCoins(30, "sword", cb);
        String castle = DalrodexPublicActions.chargeCoins(500, "castle", cb);
        // No idle runs between the charges and this check, so both callbacks must already have run
        // when `chargeCoins` returned. Each string that `chargeCoins` returned must equal the `t`
        // its callback received.
        assertEquals("[ok 30 sword " + sword + ", fail 500 castle " + castle + "]", results.toString());
        // 100 deposited − 30 for the sword = 70. The failed 500 charge leaves the balance
        // untouched.
        assertEquals(70, DalrodexPublicActions.queryCoinBalance());
        IAccountService account = DalrodexSdk.getAccountService();
        // Starts at -1 so that a spend which never calls `onSpendFailed` leaves -1 and fails the
        // assertion below. 71 is one coin above the balance of 70.
        final int[] code = {-1};
        account.spendCoins(IAwardsManager.CoinType.Regular, "castle", 71, new IAccountService.SpendCoinsCallback() {
            public void onSpendCompleted(String itemId, String purchaseId) { }
            public void onSpendFailed(String itemId, String purchaseId, int reason) { code[0] = reason; }
        });
        assertEquals(IAccountService.SPEND_FAILURE_INSUFFICIENT_FUNDS, code[0]);

        // a badge completes its mission: XP 100+150 reaches rank 2 by ranks.json, coins 25 and its 5% bonus
        DalrodexPublicActions.unlockBadge("level_5_complete");
        assertTrue(DalrodexPublicActions.isBadgeUnlocked("level_5_complete"));
        assertEquals(250, account.getPlayerXp());
        assertEquals(2, account.getPlayerLevel());
        // The balance of 70 left by the charges plus the 27 coins granted with the badge.
        assertEquals(70 + 27, DalrodexPublicActions.queryCoinBalance());
        DalrodexPublicActions.unlockBadge("no_such_badge");
        // The unknown badge leaves XP at the 250 set by the earlier badge.
        assertEquals("a badge with no mission grants nothing", 250, account.getPlayerXp());
        IAwardsManager awards = MoDi.getInjector(app).getInstance(IAwardsManager.class);
        // The no-op callback is ignored here. After 100 ms of idling, the queue is checked by
        // simple class name for both messages.
        awards.pollForAwards(() -> { });
        host.idle(100);
        List<String> queued = new ArrayList<>();
        for (MailslotMessage m : awards.getPolledAwards()) queued.add(m.getClass().getSimpleName());
        assertTrue(queued.toString(), queued.contains("MissionCompletedMessage") && queued.contains("LevelUpMessage"));

        // console screens
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        DalrodexPublicActions.showCatalog(game);
        host.idle(20);
        DalrodexPublicActions.showGamePage(game);
        host.idle(20);
        // Exactly two intents since the host started, so `showCatalog` and `showGamePage` must
        // each start one.
        assertEquals(2, host.started.size());
        assertEquals("norrolio.gameconsole.views.impl.Catalog", host.started.get(0).getComponent().getClassName());
        assertEquals("launchEvent_gameMissionPage", host.started.get(1).getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY));

        // a package added or removed updates its catalog app's state
        assertEquals(State.Updatable, packageChanged(host, Intent.ACTION_PACKAGE_ADDED, "norrolio.Generic_Android.murka", 1));
        assertEquals(State.Installed, packageChanged(host, Intent.ACTION_PACKAGE_ADDED, "norrolio.Generic_Android.bobik", 3));
        assertEquals(State.Remote, packageChanged(host, Intent.ACTION_PACKAGE_REMOVED, "norrolio.Generic_Android.bobik", 0));

        // pausing sends the user's data up
        sdk.onGamePause();
        // Pausing should upload the user's data. The first user id the server knows about is then
        // checked for the XP of 250 set above.
        host.idle(1000);
        String id = AppHost.server.getServerUserIds().values().iterator().next();
        assertTrue(AppHost.server.getUserData(id), AppHost.server.getUserData(id).contains("\"xp\":250"));
        assertTrue(pages().contains("Sync/Suspend/Success/conn=WIFI"));
    }

    /**
     * A `versionCode` above 0 installs the package in Robolectric's shadow package manager; 0 or
     * less removes it. It then broadcasts `action` with a `package:` URI, idles 20 ms and reads
     * the app's state from the local repository. A package with no catalog entry would fail here,
     * because `getState()` is called on whatever `getByPackage` returns.
     */
    private static State packageChanged(AppHost host, String action, String pkg, int versionCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (versionCode > 0) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionCode = versionCode;
            shadowOf(app.getPackageManager()).installPackage(info);
        } else {
            shadowOf(app.getPackageManager()).removePackage(pkg);
        }
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        host.idle(20);
        return MoDi.getInjector(app).getInstance(IAppManager.class).getLocalRepository().getByPackage(pkg).getState();
    }

    /**
     * Page names in the order `GoogleAnalytics.getPageViews()` returns them.
     */
    static List<String> pages() {
        List<String> out = new ArrayList<>();
        for (GoogleAnalytics.PageView v : GoogleAnalytics.getPageViews()) out.add(v.page);
        return out;
    }
}
