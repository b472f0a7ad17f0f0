package norrolio.publicsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.impl.Catalog;

/**
 * Static entry points over the account service and the console activities. Each call fetches the
 * service again from DalrodexSdk, and none of them keeps any state.
 */
public class DalrodexPublicActions {

    /**
     * Add a positive number of coins to the user account
     */
    public static void depositCoins(int amount) {
        IAccountService accountService = DalrodexSdk.getAccountService();
        // The amount is passed on unchanged. This method does not check that it is positive.
        accountService.earnCoins(IAwardsManager.CoinType.Regular, amount);
    }

    /**
     * Reduce a specific amount of coins from the user account
     * The character string coinsSpent should contain the reason for spending coins
     */
    public static String chargeCoins(int amount, String coinsSpent, final ChargeCoinsCallback callback) {
        IAccountService accountService = DalrodexSdk.getAccountService();
        IAccountService.SpendCoinsCallback wrappedCallback = new IAccountService.SpendCoinsCallback() {
            @Override
            public void onSpendFailed(String item, String transactionId, int failureReason) {
                // The failure callback gets the requested amount, not failureReason. The reason
                // the service reports is not passed on.
                callback.onFail(transactionId, amount,item);
            }

            @Override
            public void onSpendCompleted(String item, String transactionId) {
                callback.onSuccess(transactionId, amount, item);
            }
        };
        // Returns whatever spendCoins returns. Success or failure is reported only through the
        // callback.
        return accountService.spendCoins(IAwardsManager.CoinType.Regular, coinsSpent, amount, wrappedCallback);
    }

    /**
     * Get the current balance of coins for this user.
     */
    public static int queryCoinBalance() {
        IAccountService accountService = DalrodexSdk.getAccountService();
        return accountService.queryCoinBalance(IAwardsManager.CoinType.Regular);
    }

    /**
     * Check whether a specific badge is unlocked in the user account.
     */
    public static boolean isBadgeUnlocked(String badgeId) {
        IAccountService accountService = DalrodexSdk.getAccountService();
        boolean isBadgeUnlocked = false;
        try {
            isBadgeUnlocked = accountService.isBadgeUnlocked(badgeId);
        }
        catch(ApplicationNotFoundException ex) {
            Ln.e(ex, "PublicSdk isBadgeUnlocked failure!");
        }
        return isBadgeUnlocked;
    }

    /**
     * Mark a specific badge as 'unlocked' in the user account.
     */
    public static void unlockBadge(String badgeId) {
        IAccountService accountService = DalrodexSdk.getAccountService();
        try {
            accountService.unlockBadge(badgeId);
        }
        catch(ApplicationNotFoundException ex) {
            Ln.e(ex, "PublicSdk unlockBadge failure!");
        }
    }

    /**
     * Show the catalog activity.
     */
    public static void showCatalog(Context context) {
        try {
            Intent i = new Intent(context, Catalog.class);
            // These extra keys are literal strings, so they must match what the target activity
            // reads. The launch event records which entry point opened the page.
            i.putExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", context.getPackageName());
            i.putExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", "launchEvent_moreGames");
            i.setAction(Intent.ACTION_VIEW);
            context.startActivity(i);
        }
        catch(ActivityNotFoundException ex) {
            Ln.e(ex, "PublicSdk showCatalog failure!");
        }
    }

    /**
     * Show the game mission page of the current game.
     */
    public static void showGamePage(Context context) {
        try {
            Intent i = new Intent(context, GamePageActivity.class);
            i.putExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", context.getPackageName());
            i.putExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", "launchEvent_gameMissionPage");
            i.setAction(Intent.ACTION_VIEW);
            context.startActivity(i);
        }
        catch(ActivityNotFoundException ex) {
            Ln.e(ex, "PublicSdk showGamePage failure!");
        }
    }

}
