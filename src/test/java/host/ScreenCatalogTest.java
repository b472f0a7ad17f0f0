package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.IOException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import dalrodex.norrolio.gameconsole.com.R;
import norrolio.gameconsole.views.impl.Catalog;
import platforms.Android.LorlaTro_2;

/** The catalog as the game opens it ("More games"): its grid of games, their launch, its filters. */
@RunWith(HostRunner.class)
@Config(shadows = HostSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class ScreenCatalogTest {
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

    @Test
    public void debug() throws Exception {
        host.start();
        host.waitForLevel(1, 10000);
        host.idle(3000);
        LorlaTro_2.Instance.openMoreGames();
        host.idle(300);
        Activity catalog = host.open(host.started.get(host.started.size() - 1));
        catalog.findViewById(R.id.gt_close_ok_btn).performClick();
        host.idle(1000);
        GridView grid = (GridView) catalog.findViewById(R.id.gridview);
        System.out.println("grid " + grid.getWidth() + "x" + grid.getHeight() + " count " + grid.getAdapter().getCount() + " children " + grid.getChildCount() + " first " + grid.getFirstVisiblePosition() + " last " + grid.getLastVisiblePosition());
        for (int i = 0; i < grid.getChildCount(); i++) { View c = grid.getChildAt(i); System.out.println(" child " + c.getTop() + " " + c.getHeight()); }
        host.idle(2000);
        System.out.println("grid " + grid.getWidth() + "x" + grid.getHeight() + " count " + grid.getAdapter().getCount() + " children " + grid.getChildCount() + " first " + grid.getFirstVisiblePosition() + " last " + grid.getLastVisiblePosition());
        for (int i = 0; i < grid.getChildCount(); i++) { View c = grid.getChildAt(i); System.out.println(" child " + c.getTop() + " " + c.getHeight() + " " + ((norrolio.gameconsole.views.impl.GameCatalogView) c).getViewState() + " " + ((android.widget.ImageView) c.findViewById(R.id.ThumbnailView)).getDrawable() + " vis " + c.findViewById(R.id.txtLoading).getVisibility()); }
    }
}
