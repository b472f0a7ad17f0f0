package norrolio.common.services.sync;

import java.util.concurrent.locks.Lock;

/**
 * Gives the lock that keeps a sync from running while another sync (or a migration) works on the
 * console's storage.
 */
public interface ILockSyncProvider {

    /** @return one lock shared by all callers */
    Lock getSyncLock();
}
