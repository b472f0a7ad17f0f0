package norrolio.common.services.sync;

import norrolio.common.utils.Countdown;

/**
 * One unit of sync work, run by SyncIntentService within the category it was registered for.
 */
public interface SyncAdapter {

    /** Name shown in the sync logs and analytics ("Sync/Timely/&lt;name&gt;=Success/...") */
    String getAdapterName();

    /** True when the adapter runs only for users who launched the game lately */
    boolean isForActiveUsersOnly();

    /**
     * @param countdown the time left for the whole sync
     * @return true on success
     */
    boolean sync(Countdown countdown) throws Exception;
}
