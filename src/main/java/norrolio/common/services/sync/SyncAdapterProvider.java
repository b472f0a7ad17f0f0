package norrolio.common.services.sync;

import java.util.List;

/**
 * Holds the registered sync adapters by category.
 */
public interface SyncAdapterProvider {

    /**
     * Categories in the order a sync runs them when no category list is given.
     */
    enum SyncAdapterCategory {
        Catalog,
        UserDataDown,
        UserDataUp,
        Notifications,
        Promotions
    }

    /** Registering the same adapter twice in a category keeps one entry */
    void registerSyncAdapter(SyncAdapter adapter, SyncAdapterCategory category);

    /** @return the category's adapters in registration order; empty, never null */
    List<SyncAdapter> getAdapters(SyncAdapterCategory category);
}
