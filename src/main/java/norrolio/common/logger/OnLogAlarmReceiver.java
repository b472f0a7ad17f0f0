/*
 * Handles the two log-shipping alarms that RemoteLogger arms: a repeating one and a one-shot
 * deferred one. Both ask the logger singleton to dump now. For the deferred alarm, a dump that
 * fails to start lengthens the next deferred delay, and the pending-alarm flag is then cleared.
 */
package norrolio.common.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import norrolio.common.utils.L;

public class OnLogAlarmReceiver extends BroadcastReceiver
{
    public static final String ACTION_ALARM_START_FROM_REPEATING_DUMP = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_REPEATING";
    public static final String ACTION_ALARM_START_FROM_DEFERRED_DUMP = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals(ACTION_ALARM_START_FROM_REPEATING_DUMP) || action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP))
        {
            RemoteLogger remoteLogger = RemoteLogger.getInstance();

            String source = action.equals(ACTION_ALARM_START_FROM_REPEATING_DUMP) ? "Repeating Dump" : "Deferred Dump";
            L.d("OnLogAlarmReceiver - Log alarm triggered - shipping logs, source: " + source);
            boolean started = remoteLogger.dumpNow();
            if (!started)
            {
                if (action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP))
                {
                    // Alarm was triggered by a failed deferred dump, penalize this deferred dump a little further by delaying the
                    // next alarm even more.
                    remoteLogger.penalizeDumpDeferredDelay("OnLogAlarmReceiver (invoked by deferredDump() alarm) - dumpNow()  failed.");
                }
            }

            // This runs only after dumpNow(), so a dumpDeferred() reached inside that call still
            // sees the flag set and just marks a later dump instead of arming a new alarm.
            if (action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP))
            {
                remoteLogger.enableDeferredDump();
            }
        }
    }
}
