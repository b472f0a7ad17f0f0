/*
 * Broadcast receiver that only writes a debug log line with the receiving package name.
 */
package platforms.Android;

import LorlaTro.tools.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Game-Wakeup!!! " + context.getPackageName());
	}
}
