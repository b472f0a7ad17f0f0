package norrolio.common.services.sync;

import java.util.List;

import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;

/**
 * Starts syncs (run by SyncIntentService), keeps which categories are blocked, and tells its
 * listeners how each sync goes.
 */
public interface SyncService {

    /** Removes the categories from the blocked ones */
    void allowSyncOf(SyncAdapterCategory... categories);

    /** Adds the categories to the blocked ones; a sync skips blocked categories */
    void disallowSyncOf(SyncAdapterCategory... categories);

    /** @return a copy of the blocked categories */
    List<SyncAdapterCategory> getBlockedCategories();

    /**
     * Starts a sync of all categories.
     *
     * @param syncId id passed back to the listeners
     * @param force true to sync even if the last sync of a category is recent
     * @param timeoutMs time allowed for the sync
     */
    void syncNow(int syncId, boolean force, long timeoutMs);

    void addListener(SyncListener listener);

    void removeListener(SyncListener listener);

    /** Has the next periodic sync scheduled */
    void schedulePeriodicSync();

    /**
     * @param commaList category names separated by SyncIntentService.SYNC_CATEGORY_SEPARATOR
     * @return those categories; all categories when commaList is null
     */
    List<SyncAdapterCategory> parseAdapterCategories(String commaList);
}
