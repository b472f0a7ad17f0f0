/*
 * Answers connectivity checks by passing the injected context to a shared Android helper. It keeps
 * no state but that context and caches no earlier answer.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.services.IConnectivityMonitor;

/**
 * Asks the connectivity service whether a network is connected.
 */
public class ConnectivityMonitor implements IConnectivityMonitor {

    private final Context mContext;

    @Inject
    public ConnectivityMonitor(Context context) {
        mContext = context;
    }

    @Override
    public boolean isConnected() {
        return AndroidUtils.isConnected(mContext);
    }
}
