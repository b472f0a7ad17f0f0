/*
 * Carries out the host console's commands against the running app under Robolectric. Each command
 * either calls a public SDK action or changes the simulated device (alarms, installed packages,
 * connectivity), then prints what the app reports back, one indented line per fact. run dispatches
 * on the command word and its arguments. status prints the app's state in one pass, and viewsSeen
 * carries over between calls, so a later status prints only the page views added since the
 * previous one.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.List;
import java.util.TreeMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import LorlaTro.tools.Indicators;
import LorlaTro.tools.Variables;
import norrolio.common.DalrodexSdk;
import norrolio.common.analytics.GoogleAnalytics;
import norrolio.common.services.account.IAccountService;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.MoDi;
import norrolio.gameconsole.services.IAppManager;
import norrolio.publicsdk.ChargeCoinsCallback;
import norrolio.publicsdk.DalrodexPublicActions;
import platforms.Android.LorlaTro_2;

/**
 * The start command's console lines (see StartApp): status; sdk deposit N|charge N|unlock BADGE
 * (public calls), sdk pause (the game pauses and resumes), sdk alarm (the next alarm goes off now);
 * intent EVENT; package added PKG [VERSIONCODE]|removed PKG; network on|off.
 */
class SdkDriver {
    /**
     * Index of the first page view not yet printed; shared by every status call in this JVM and
     * not reset here.
     */
    private static int viewsSeen;

    /**
     * a holds the words after the command: sdk, intent, package and network read a[0], and
     * deposit, charge, unlock, added and removed also read a[1]. An unknown command word matches
     * no case and prints nothing.
     */
    static void run(AppHost host, String cmd, String[] a) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (cmd) {
            case "status": status(app); break;
            case "sdk":
                if (a[0].equals("deposit")) DalrodexPublicActions.depositCoins(Integer.parseInt(a[1]));
                else if (a[0].equals("charge")) say("charge " + a[1] + " -> purchase " + DalrodexPublicActions.chargeCoins(Integer.parseInt(a[1]), "script", new ChargeCoinsCallback() {
                    public void onSuccess(String transactionId, int amount, String item) { say("charged " + amount); }
                    public void onFail(String transactionId, int amount, String item) { say("charge of " + amount + " failed"); }
                }));
                else if (a[0].equals("unlock")) DalrodexPublicActions.unlockBadge(a[1]);
                else if (a[0].equals("pause")) { host.game.pause(); host.idle(1500); host.game.resume(); }
                else if (a[0].equals("alarm")) {
                    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                    // Takes the alarm due soonest; at least one must be scheduled for sdk alarm.
                    ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
                    // The alarm is cancelled before its PendingIntent is sent by hand, so it
                    // leaves the schedule and does not also go off later.
                    alarms.cancel(next.operation);
                    next.operation.send();
                    host.idle(1500);
                }
                // Any sdk command with a second word, other than deposit and charge, takes that
                // word as a badge; for example, sdk unlock BADGE prints whether BADGE is now
                // unlocked. Every sdk command then prints the coin balance.
                if (a.length > 1 && !a[0].equals("charge") && !a[0].equals("deposit")) say("badge " + a[1] + " unlocked: " + DalrodexPublicActions.isBadgeUnlocked(a[1]));
                say("coins " + DalrodexPublicActions.queryCoinBalance());
                break;
            case "intent": {
                // The event rides under the bundled launch key, as in a launch intent. It is
                // delivered as a new intent, and the catalog service is then asked which screen
                // that intent leads to.
                Intent i = new Intent(Intent.ACTION_MAIN).putExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, a[0]);
                host.game.newIntent(i);
                say("leads to " + DalrodexSdk.getCatalogService().getTargetIntentFromLaunchIntent(i));
                break;
            }
            case "package": {
                if (a[0].equals("added")) {
                    PackageInfo info = new PackageInfo();
                    info.packageName = a[1];
                    // Version code defaults to 1 without a third word; package added PKG 7
                    // installs version 7.
                    info.versionCode = a.length > 2 ? Integer.parseInt(a[2]) : 1;
                    shadowOf(app.getPackageManager()).installPackage(info);
                } else {
                    shadowOf(app.getPackageManager()).removePackage(a[1]);
                }
                // The broadcast goes out after the package manager has changed, so receivers that
                // query it see the new state.
                app.sendBroadcast(new Intent(a[0].equals("added") ? Intent.ACTION_PACKAGE_ADDED : Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + a[1])));
                host.idle(100);
                // Looks the package up in the local catalog repository; a package the catalog
                // doesn't list prints as not in the catalog.
                norrolio.gameconsole.core.models.Application entry = MoDi.getInjector(app).getInstance(IAppManager.class).getLocalRepository().getByPackage(a[1]);
                say(a[1] + (entry == null ? " is not in the catalog" : " state " + entry.getState()));
                break;
            }
            case "network": {
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                // on installs a connected Wi-Fi network as the active one; off leaves no active
                // network.
                NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                // The type name is set through reflection so that code reading the network's type
                // name sees WIFI.
                ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
                shadowOf(cm).setActiveNetworkInfo(a[0].equals("on") ? wifi : null);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                host.idle(100);
                // Prints the connectivity monitor's own view after the broadcast and 100 ms of
                // idling, not the value just set.
                say("connected: " + MoDi.getInjector(app).getInstance(norrolio.gameconsole.services.IConnectivityMonitor.class).isConnected());
                break;
            }
        }
    }

    private static void status(Application app) throws Exception {
        List<GoogleAnalytics.PageView> views = GoogleAnalytics.getPageViews();
        while (viewsSeen < views.size()) say("page view " + views.get(viewsSeen++));
        IAccountService account = DalrodexSdk.getAccountService();
        LorlaTro_2 game = LorlaTro_2.Instance;
        say("player level " + account.getPlayerLevel() + " xp " + account.getPlayerXp() + " coins " + DalrodexPublicActions.queryCoinBalance()
                + " (engine: level " + game.dalrodexUserLevel() + " xp " + game.dalrodexUserXp() + ")");
        String probability;
        try {
            // Any exception from reading the variable is printed in place of its value, so status
            // still runs to the end.
            probability = String.valueOf(account.getCloudVariable("interstitial_probability@1"));
        } catch (Exception e) {
            probability = e.toString();
        }
        say("cloud interstitial_probability@1 " + probability + ", engine global_intCloud[0] " + Variables.global_intCloud[0]);
        // The ad container is read by reflection; when it is null or empty the line says no ad
        // view, otherwise it gives its first child's visibility.
        android.view.ViewGroup ads = ReflectionHelpers.getField(game, "mAdContainer");
        say("banner shown " + game.isBannerShown() + (ads == null || ads.getChildCount() == 0 ? ", no ad view" : ", ad view " + (ads.getChildAt(0).getVisibility() == android.view.View.VISIBLE ? "visible" : "gone")));
        say("catalog version " + account.getLatestGameVersion() + " mandatory " + account.isUpdateMandatory()
                + ", isLatestVersion " + Indicators.isLatestVersion() + " shouldUpdate " + Indicators.shouldUpdate());
        // Copying into a TreeMap prints the sync records sorted by key.
        say("sync records " + new TreeMap<String, Object>(new FilePref(app, "norrolio.SyncIntentService.prefs").getAll()));
        for (String id : AppHost.server.getServerUserIds().values()) say("server user data " + id + ": " + AppHost.server.getUserData(id));
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Seconds until each alarm, by integer division of trigger time minus the wall clock;
            // 59999 ms prints 59 s.
            say("alarm in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s: " + shadowOf(alarm.operation).getSavedIntent() + " " + shadowOf(alarm.operation).getSavedIntent().getExtras());
        }
    }

    private static void say(String s) {
        System.out.println("  " + s);
    }
}
