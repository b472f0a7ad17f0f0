package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import dalrodex.norrolio.gameconsole.com.R;
import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.gameconsole.activities.AwardDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.publicsdk.DalrodexPublicActions;
import platforms.Android.LorlaTro_2;

/**
 * The game page as the game opens it ("Missions"), and the award dialog that it opens for the
 * awards its missions queued (one app start per JVM: the engine's state is static).
 */
public class ScreenGamePageTest extends HostTestBase {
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
    public void gamePageShowsItsMissionsAndTheAwardsQueuedForThemOneAfterAnother() throws Exception {
        Activity page = openGamePage("level_3_complete", "level_5_complete");
        assertEquals("Repka", text(page, R.id.game_page_game_title));
        assertEquals(4, ((ListView) page.findViewById(R.id.MissionWallListView)).getAdapter().getCount());
        // the upward user-data sync is held off while the page is paused, and runs again on resume
        new Instrumentation().callActivityOnPause(page);
        assertTrue(DalrodexSdk.getSyncService().getBlockedCategories().contains(SyncAdapterCategory.UserDataUp));
        new Instrumentation().callActivityOnResume(page);
        assertFalse(DalrodexSdk.getSyncService().getBlockedCategories().contains(SyncAdapterCategory.UserDataUp));

        Activity dialog = host.open(last(AwardDialogActivity.class));
        assertEquals("Halfway there", text(dialog, R.id.ad_sub_title));
        dialog.findViewById(R.id.ad_close_ok_Btn).performClick();
        assertEquals("Whole family", text(dialog, R.id.ad_sub_title));
        dialog.findViewById(R.id.ad_close_ok_Btn).performClick();
        assertTrue(dialog.findViewById(R.id.levelup_more_button).isShown());
        assertTrue(text(dialog, R.id.ad_sub_title).contains("2"));
        // More closes the dialog with 4096: the game page opens the catalog on the mission wall
        dialog.findViewById(R.id.levelup_more_button).performClick();
        host.idle(100);
        assertTrue(dialog.isFinishing());
        assertTrue(last(Catalog.class).getBooleanExtra("openMissionWall", false));

        // the mailslot is empty now: an award dialog opened again closes itself
        assertTrue(host.open(new Intent(page, AwardDialogActivity.class)).isFinishing());
        page.findViewById(R.id.all_games_button).performClick();
        host.idle(100);
        last(Catalog.class);
    }
}
