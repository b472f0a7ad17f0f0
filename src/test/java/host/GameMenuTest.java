/*
 * Opens the in-game menu with BACK over level 3 and checks its items by what they do: Resume, Skip
 * to level 4, Restart of level 4, and Main menu back to level 2. The play, menu and back helpers
 * are shared with the exit and music tests.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import LorlaTro.tools.Defines;
import LorlaTro.tools.Variables;

/** The in-game menu on BACK: Resume, Skip, Restart and Main menu do what they say. */
public class GameMenuTest extends HostTestBase {
    static void play(AppHost host) {
        host.start();
        // Level 2 is the main menu, whose play button is at (400,140).
        assertTrue(host.waitForLevel(2, 15000));
        host.idle(300);
        host.tap(400, 140);
        GameLevelsTest.reach(host, 3);
    }

    static String menu(AppHost host) {
        String top = null;
        // The screen stack is reported bottom first, so the last match is the menu on top; null
        // when no menu shows.
        for (String l : host.report()) if (l.startsWith("screen BasicMenu [")) top = l;
        return top;
    }

    static void back(AppHost host) {
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.report().toString(), menu(host) != null);
    }

    @Test
    public void itemsResumeSkipRestartAndGoToTheMainMenu() {
        play(host);
        back(host);
        assertEquals("screen BasicMenu [RESUME] [MUSIC: 100] [RESTART] [MAIN MENU] [EXIT] [Skip]", menu(host));
        String flier = GameLevelsTest.sprite(host, "type 34 ");
        assertTrue(host.tapItem("Resume"));
        assertEquals(null, menu(host));
        host.idle(300);
        // The flier's report line holds its position, so a change shows the game moves again.
        assertFalse("the game runs again", flier.equals(GameLevelsTest.sprite(host, "type 34 ")));

        back(host);
        assertTrue(host.tapItem("Skip"));
        GameLevelsTest.reach(host, 4);
        assertTrue(GameLevelsTest.waitFor(host, "type 39 ", 2500));
        host.idle(3000);
        // Three seconds in, the bugs have raised global 1 by at least a whole unit and the clock
        // in global 0 has fallen.
        assertTrue(Variables.global_intVolatile[1] >= Defines.PRECISION && Variables.global_intVolatile[0] < 780000);
        back(host);
        assertTrue(host.tapItem("Restart"));
        GameLevelsTest.reach(host, 4);
        // the globals come back as they were when the level was entered
        assertTrue(Variables.global_intVolatile[1] <= Defines.PRECISION && Variables.global_intVolatile[0] > 820000);

        back(host);
        assertTrue(host.tapItem("Main menu"));
        GameLevelsTest.reach(host, 2);
    }
}
