package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import dalrodex.norrolio.gameconsole.com.R;
import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.publicsdk.DalrodexPublicActions;
import platforms.Android.LorlaTro_2;

/** The rate-us dialog (RedirectToMarketActivity) as the award dialog opens it when a rank asks for it. */
public class ScreenRateUsTest extends HostTestBase {
    private Intent last(Class<?> screen) {
        Intent i = host.started.get(host.started.size() - 1);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void reachingRankThreeEndsTheAwardsWithRateUsWhichOpensTheMarket() throws Exception {
        host.start();
        assertTrue(host.waitForLevel(1, 10000));
        host.idle(3000);
        DalrodexPublicActions.unlockBadge("turnip_out");
        LorlaTro_2.Instance.openGameMissions();
        host.idle(100);
        Activity page = host.open(last(norrolio.gameconsole.activities.GamePageActivity.class));
        Activity dialog = host.open(last(AwardDialogActivity.class));
        // the mission's 50 coins reach rank 3, whose bonus is 10%: 5 more
        assertEquals("50 (+5 bonus, 10%)", ((TextView) dialog.findViewById(R.id.ad_coin_value)).getText().toString());
        dialog.findViewById(R.id.ad_close_ok_Btn).performClick();
        // the first level up shows the guided tour (only More enabled); X skips to the rate-us
        dialog.findViewById(R.id.ad_x_btn).performClick();
        host.idle(100);
        Activity rateUs = host.open(last(RedirectToMarketActivity.class));
        assertTrue(rateUs.findViewById(R.id.rate_us_stars).isShown());
        rateUs.findViewById(R.id.redirect_ok_button).performClick();
        host.idle(100);
        assertEquals("market://details?id=" + page.getPackageName(), host.started.get(host.started.size() - 1).getDataString());
        assertTrue(rateUs.isFinishing() && dialog.isFinishing());
    }
}
