/*
 * Shows the catalog's games in a grid. setController builds the adapter with the ImageCache taken
 * from the context's injector, refreshAdapter makes it re-read its data, and release tears it
 * down. setController must come before refreshAdapter, which uses the adapter without a null
 * check.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import norrolio.common.utils.MoDi;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.services.ImageCache;

/**
 * The catalog's grid of games, fed by an AppsAdapter over the catalog controller.
 */
public class ConsoleGridView extends GridView {

    private AppsAdapter mAdapter;

    public ConsoleGridView(Context context) {
        super(context);
    }

    public ConsoleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConsoleGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setController(CatalogController controller) {
        // Each call creates a new adapter and replaces the current one.
        mAdapter = new AppsAdapter(getContext(), this, MoDi.getInjector(getContext()).getInstance(ImageCache.class));
        mAdapter.setController(controller);
        setAdapter(mAdapter);
    }

    public void refreshAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Stops the adapter observing the controller and drops the cached thumbnails.
     */
    public void release() {
        if (mAdapter != null) {
            mAdapter.release();
            // Clearing the field makes repeated release calls do nothing; afterwards
            // refreshAdapter needs setController again.
            mAdapter = null;
        }
    }
}
