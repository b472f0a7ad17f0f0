package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import dalrodex.norrolio.gameconsole.com.R;
import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.publicsdk.DalrodexPublicActions;
import platforms.Android.LorlaTro_2;

/**
 * The game page as the game opens it ("Missions"), and the award dialog and rate-us dialog that
 * it opens when the game's missions queued awards.
 */
@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class ScreenGamePageTest {
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void serve() throws IOException {
        AppHost.serve();
    }

    @AfterClass
    public static void shutDown() {
        AppHost.server.stop();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Starts the game, completes the missions of the badges, and opens the game page from the game. */
    private Activity openGamePage(String... badges) throws Exception {
        host.start();
        assertTrue(host.waitForLevel(1, 10000));
        host.idle(3000);
        for (String badge : badges) DalrodexPublicActions.unlockBadge(badge);
        LorlaTro_2.Instance.openGameMissions();
        host.idle(100);
        Activity page = host.open(last(GamePageActivity.class));
        host.idle(500);
        return page;
    }

    private Intent last(Class<?> screen) {
        Intent i = host.started.get(host.started.size() - 1);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void gamePageShowsThisGamesMissionsAndAllGamesOpensTheCatalog() throws Exception {
        Activity page = openGamePage();
        assertEquals("Repka", text(page, R.id.game_page_game_title));
        ListView missions = (ListView) page.findViewById(R.id.MissionWallListView);
        assertEquals(4, missions.getAdapter().getCount());
        page.findViewById(R.id.all_games_button).performClick();
        host.idle(100);
        last(Catalog.class);
    }

    @Test
    public void awardDialogShowsTheQueuedAwardsOneAfterAnotherAndMoreOpensTheMissionWall() throws Exception {
        openGamePage("level_3_complete", "level_5_complete");
        Activity dialog = host.open(last(AwardDialogActivity.class));
        assertEquals("Halfway there", text(dialog, R.id.ad_sub_title));
        dialog.findViewById(R.id.ad_close_ok_Btn).performClick();
        assertEquals("Whole family", text(dialog, R.id.ad_sub_title));
        dialog.findViewById(R.id.ad_close_ok_Btn).performClick();
        assertTrue(dialog.findViewById(R.id.levelup_more_button).isShown());
        assertTrue(text(dialog, R.id.ad_sub_title).contains("2"));
        dialog.findViewById(R.id.levelup_more_button).performClick();
        host.idle(100);
        assertTrue(dialog.isFinishing());
        assertTrue(last(Catalog.class).getBooleanExtra("openMissionWall", false));
    }

    @Test
    public void awardDialogOpenedWithAnEmptyMailslotClosesItself() throws Exception {
        Activity page = openGamePage();
        assertTrue(host.open(new Intent(page, AwardDialogActivity.class)).isFinishing());
    }

    @Test
    public void reachingRankThreeEndsTheAwardsWithRateUsWhichOpensTheMarket() throws Exception {
        Activity page = openGamePage("turnip_out");
        Activity dialog = host.open(last(AwardDialogActivity.class));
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
