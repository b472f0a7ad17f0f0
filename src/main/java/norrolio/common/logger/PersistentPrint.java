package norrolio.common.logger;

import norrolio.common.utils.Ln;

/**
 * Writes Ln's lines to logcat and into the remote log. RemoteLogger queues lines logged before it
 * is activated.
 */
public class PersistentPrint extends Ln.Print {
    @Override
    public int println(int priority, String msg) {
        int result = super.println(priority, msg);
        RemoteLogger.getInstance().log(RemoteLogger.fromAndroidLogLevel(priority), getTag(), msg, null, false);
        return result;
    }
}
