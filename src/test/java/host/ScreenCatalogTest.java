/*
 * Opens the catalog the way the game's More games entry does and checks it against the games the
 * test server serves: grid order, rank, and a tap on a game that is not installed, which leads
 * through the redirect dialog to a market link. It also checks the installed and category filters.
 * openCatalog waits for level 1 and lets the launch work settle before asking the game for the
 * catalog. Each screen is opened from the last intent the host recorded, so every step asserts
 * that intent's target first.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import dalrodex.norrolio.gameconsole.com.R;
import norrolio.gameconsole.activities.RedirectToMarketActivity;
import norrolio.gameconsole.views.impl.Catalog;
import platforms.Android.LorlaTro_2;

/** The catalog as the game opens it ("More games"): the server's games, a tap on one, the filters (one app start per JVM). */
public class ScreenCatalogTest extends HostTestBase {
    /** The game's "More games" opens the catalog without the first-run tour; the grid shows the synced catalog. */
    private Activity openCatalog() throws Exception {
        host.start();
        assertTrue(host.waitForLevel(1, 10000));
        // Three seconds of idling lets the work started at launch settle before the catalog is
        // requested.
        host.idle(3000);
        LorlaTro_2.Instance.openMoreGames();
        host.idle(100);
        Intent i = host.started.get(host.started.size() - 1);
        assertEquals(Catalog.class.getName(), i.getComponent().getClassName());
        Activity catalog = host.open(i);
        // The tour's award flipper is absent, so the catalog opened without the first-run tour.
        assertNull(catalog.findViewById(R.id.gt_award_flipper));
        host.idle(1500);
        return catalog;
    }

    /**
     * Reads the title text of the grid child at that position; only views already laid out are
     * children, so row must be one of them.
     */
    private static String title(GridView grid, int row) {
        return ((TextView) grid.getChildAt(row).findViewById(R.id.txtGameTitle)).getText().toString();
    }

    @Test
    public void catalogShowsTheServersGamesSendsOneNotInstalledToTheMarketAndFilters() throws Exception {
        Activity catalog = openCatalog();
        GridView grid = (GridView) catalog.findViewById(R.id.gridview);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Repka", title(grid, 0));
        assertEquals("Bobik", title(grid, 1));
        assertEquals("1", ((TextView) catalog.findViewById(R.id.pb_rankTextView)).getText().toString());

        // Bobik, second in the grid, is the game not installed, so its tap starts the redirect
        // screen rather than the game.
        grid.getChildAt(1).performClick();
        host.idle(100);
        Intent redirect = host.started.get(host.started.size() - 1);
        assertEquals(RedirectToMarketActivity.class.getName(), redirect.getComponent().getClassName());
        Activity dialog = host.open(redirect);
        dialog.findViewById(R.id.redirect_ok_button).performClick();
        host.idle(100);
        // OK on the redirect dialog starts a market intent for Bobik's package and finishes the
        // dialog.
        assertEquals("market://details?id=norrolio.Generic_Android.bobik", host.started.get(host.started.size() - 1).getDataString());
        assertTrue(dialog.isFinishing());

        // the toolbar's filters go through the CatalogController: installed games, then a category
        catalog.findViewById(R.id.top_toolbar_my_games).performClick();
        host.idle(1500);
        // Only Repka counts as installed, so the my-games filter leaves one game.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Repka", title(grid, 0));

        catalog.findViewById(R.id.top_toolbar_categories).performClick();
        host.idle(1500);
        // The categories filter shows its own toolbar and a two-game grid with Murka in second
        // place.
        assertTrue(catalog.findViewById(R.id.categories_toolbar).isShown());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Murka", title(grid, 1));
    }
}
