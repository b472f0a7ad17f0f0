package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.IOException;
import java.util.concurrent.Callable;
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
import norrolio.publicsdk.ChargeCoinsCallback;
import norrolio.publicsdk.DalrodexPublicActions;
import norrolio.publicsdk.DalrodexPublicSdk;

/**
 * The public SDK as another game calls it (see README): a plain Application, its lifecycle calls,
 * init, then the public actions, printing what each returns and the activity each starts. Not a
 * test; run it with -Dtest=PublicSdkExample.
 */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class PublicSdkExample {

    @BeforeClass
    public static void serve() throws IOException {
        AppHost.serve();
    }

    @AfterClass
    public static void shutDown() {
        AppHost.server.stop();
    }

    @Test
    public void run() throws Exception {
        // Its constructor brings up a connected Wi-Fi network and automatic alarms; no game
        // activity is started.
        final AppHost host = new AppHost();
        Application app = RuntimeEnvironment.getApplication();

        final DalrodexPublicSdk.DalrodexLifecycleListener sdk = DalrodexPublicSdk.getLifecycleListener(app);
        sdk.onApplicationCreate();
        say("onApplicationCreate done");
        // The game's main activity: init blocks its caller, while the host runs the sync service.
        ExecutorService mainActivity = Executors.newSingleThreadExecutor();
        // execute() blocks its caller, so it runs on its own thread while this thread keeps idling
        // the host, which runs the sync service the init waits on.
        Future<DalrodexSdk.DalrodexInitResult> init = mainActivity.submit(new Callable<DalrodexSdk.DalrodexInitResult>() {
            public DalrodexSdk.DalrodexInitResult call() {
                return sdk.onMainActivityCreate().execute();
            }
        });
        while (!init.isDone()) host.idle(100);
        mainActivity.shutdown();
        // get() returns at once since the future is done, rethrowing any init failure wrapped in
        // an ExecutionException.
        say("onMainActivityCreate().execute() -> " + init.get());
        sdk.onGameStart();
        say("onGameStart done");

        DalrodexPublicActions.depositCoins(100);
        say("depositCoins(100); queryCoinBalance() -> " + DalrodexPublicActions.queryCoinBalance());
        charge(30);
        // With 100 deposited and 30 charged, 500 goes beyond the balance, so the output shows how
        // a charge larger than the balance ends.
        charge(500);
        say("queryCoinBalance() -> " + DalrodexPublicActions.queryCoinBalance());
        say("isBadgeUnlocked(level_1_complete) -> " + DalrodexPublicActions.isBadgeUnlocked("level_1_complete"));
        DalrodexPublicActions.unlockBadge("level_1_complete");
        say("unlockBadge(level_1_complete); isBadgeUnlocked(level_1_complete) -> " + DalrodexPublicActions.isBadgeUnlocked("level_1_complete")
                + "; queryCoinBalance() -> " + DalrodexPublicActions.queryCoinBalance());

        // The game's own activity opens the console screens.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        DalrodexPublicActions.showCatalog(game);
        // Each idle moves the started intents into host.started; the screens themselves are not
        // built.
        host.idle(50);
        DalrodexPublicActions.showGamePage(game);
        host.idle(50);
        for (Intent i : host.started) say("started " + i + " extras " + i.getExtras());

        sdk.onGamePause();
        // The 1.5 s idle lets whatever the pause scheduled run before the server's data for every
        // user is printed.
        host.idle(1500);
        for (String id : AppHost.server.getServerUserIds().values()) say("onGamePause: the server keeps " + AppHost.server.getUserData(id));
        sdk.onGameExit();
        say("onGameExit done");
    }

    private static void charge(int amount) {
        // Prints the purchase value chargeCoins returns and, when the callback is called, which
        // outcome it reported.
        String purchase = DalrodexPublicActions.chargeCoins(amount, "example item", new ChargeCoinsCallback() {
            public void onSuccess(String transactionId, int amount, String item) {
                say("  ChargeCoinsCallback.onSuccess(" + transactionId + ", " + amount + ", " + item + ")");
            }

            public void onFail(String transactionId, int amount, String item) {
                say("  ChargeCoinsCallback.onFail(" + transactionId + ", " + amount + ", " + item + ")");
            }
        });
        say("chargeCoins(" + amount + ") -> " + purchase);
    }

    private static void say(String s) {
        System.out.println(s);
    }
}
