package norrolio.common.services.sync;

/**
 * Hears of the syncs run by SyncIntentService. Every call carries the id of the sync it is about
 * (-1 for the periodic sync); adapter calls carry the adapter's class.
 */
public interface SyncListener {

    void onSyncStarted(int syncId);

    void onSyncSuccess(int syncId);

    void onSyncFailure(int syncId);

    /** Sent instead of onSyncFailure when the sync failed after its timeout expired */
    void onSyncTimeout(int syncId);

    void onAdapterStart(int syncId, Class<?> adapterClass);

    void onAdapterSuccess(int syncId, Class<?> adapterClass);

    void onAdapterFailure(int syncId, Class<?> adapterClass);
}
