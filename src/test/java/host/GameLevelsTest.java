package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import LorlaTro.tools.Defines;
import LorlaTro.tools.Variables;

/** The game from its start: splash, loading room, main menu, and levels 3-6 played to their ends (one app start). */
public class GameLevelsTest extends HostTestBase {
    /** The report line of the first sprite whose line contains the text, or null. */
    static String sprite(AppHost host, String text) {
        for (String l : host.report()) if (l.startsWith("sprite") && l.contains(text)) return l;
        return null;
    }

    static boolean waitFor(AppHost host, String text, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (sprite(host, text) == null && System.currentTimeMillis() < end) host.idle(50);
        return sprite(host, text) != null;
    }

    /** Waits for the level and for its loading room to be left: true when the game shows that level. */
    static void reach(AppHost host, int level) {
        assertTrue("level " + level + " never came: " + host.report(), host.waitForLevel(level, 8000));
        host.idle(300);
    }

    @Test
    public void splashLoadsTheMenuAndEachLevelPlaysToItsEnd() {
        host.start();
        assertTrue(host.waitForLevel(1, 10000));
        // splash -> loading room with its bar filled -> main menu
        assertTrue(host.waitForLevel(0, 10000));
        assertTrue(host.report().toString(), waitFor(host, "groups [2] at 284,223 size 232x33 fill 232", 1000));
        reach(host, 2);
        assertTrue(sprite(host, "groups [11]") != null && sprite(host, "groups [10]") != null && sprite(host, "groups [9]") != null);

        // a tap on empty space changes nothing
        host.changes();
        host.tap(700, 450);
        host.idle(500);
        assertEquals("[]", host.changes().toString());

        // play -> level 3: drag the three pieces onto the picture, which changes with each
        host.tap(400, 140);
        reach(host, 3);
        host.drag(706, 214, 276, 334);
        assertTrue(sprite(host, "type 35 ") != null && sprite(host, "type 14 ") == null);
        host.drag(669, 309, 276, 334);
        assertTrue(sprite(host, "type 36 ") != null && sprite(host, "type 15 ") == null);
        host.drag(681, 418, 276, 334);
        assertTrue(sprite(host, "type 37 ") != null && sprite(host, "type 16 ") == null);
        assertTrue(waitFor(host, "type 38 ", 4000));
        host.tap(80, 150);
        reach(host, 4);

        // level 4: a bug a second raises global 1; each tapped away lowers it; the clock (global 0) runs out
        assertTrue(waitFor(host, "type 39 ", 1500));
        int bugs = Variables.global_intVolatile[1];
        assertTrue(host.tapSprites(39) > 0);
        assertTrue(Variables.global_intVolatile[1] < bugs + Defines.PRECISION);
        int clock = Variables.global_intVolatile[0];
        long end = System.currentTimeMillis() + 33000;
        while (sprite(host, "type 42 ") == null && System.currentTimeMillis() < end) {
            host.tapSprites(39);
            host.idle(300);
        }
        assertTrue(host.report().toString(), sprite(host, "type 42 ") != null);
        assertTrue(Variables.global_intVolatile[0] < clock && Variables.global_intVolatile[0] < 28800);
        host.tap(80, 150);
        reach(host, 5);

        // level 5: swipe, then each square in its order followed by a swipe (global 5 steps up)
        int[] squares = {325, 425, 525, 625, 725};
        host.drag(60, 320, 200, 320);
        assertEquals(Defines.PRECISION, Variables.global_intVolatile[5]);
        for (int x : squares) {
            host.tap(x, 125);
            host.drag(60, 320, 200, 320);
        }
        assertEquals(31680, Variables.global_intVolatile[5]);
        assertTrue(waitFor(host, "type 48 ", 4000));
        host.tap(350, 290);
        reach(host, 2);

        // the middle button -> level 6; its picture leads back to the menu
        host.tap(400, 260);
        reach(host, 6);
        host.tap(400, 240);
        reach(host, 2);
    }
}
