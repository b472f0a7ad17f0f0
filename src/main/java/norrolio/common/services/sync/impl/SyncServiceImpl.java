package norrolio.common.services.sync.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.services.sync.SyncListener;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.common.StringUtils;

/**
 * Starts SyncIntentService and relays the broadcasts it sends to the listeners (on the main
 * thread). The blocked categories are kept in the service's preferences, so a block set on exit
 * or crash still holds in the next run.
 */
public class SyncServiceImpl implements SyncService {

    private static final String[] SYNC_ACTIONS = {
        SyncIntentService.SYNC_STARTED_ACTION, SyncIntentService.SYNC_SUCCESS_ACTION,
        SyncIntentService.SYNC_FAILURE_ACTION, SyncIntentService.SYNC_TIMEOUT_ACTION,
        SyncIntentService.ADAPTER_STARTED_ACTION, SyncIntentService.ADAPTER_SUCCESS_ACTION,
        SyncIntentService.ADAPTER_FAILURE_ACTION
    };

    private final Context mContext;
    private final List<SyncListener> mListeners = new CopyOnWriteArrayList<SyncListener>();
    private final List<SyncAdapterCategory> mBlockedCategories = new ArrayList<SyncAdapterCategory>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final int syncId = intent.getIntExtra(SyncIntentService.SYNC_ID, -1);
            final Class<?> adapterClass = getAdapterClass(intent.getStringExtra(SyncIntentService.ADAPTER_CLASS_EXTRA_KEY));
            for (SyncListener listener : mListeners) {
                if (SyncIntentService.SYNC_STARTED_ACTION.equals(action)) {
                    listener.onSyncStarted(syncId);
                } else if (SyncIntentService.SYNC_SUCCESS_ACTION.equals(action)) {
                    listener.onSyncSuccess(syncId);
                } else if (SyncIntentService.SYNC_FAILURE_ACTION.equals(action)) {
                    listener.onSyncFailure(syncId);
                } else if (SyncIntentService.SYNC_TIMEOUT_ACTION.equals(action)) {
                    listener.onSyncTimeout(syncId);
                } else if (SyncIntentService.ADAPTER_STARTED_ACTION.equals(action)) {
                    listener.onAdapterStart(syncId, adapterClass);
                } else if (SyncIntentService.ADAPTER_SUCCESS_ACTION.equals(action)) {
                    listener.onAdapterSuccess(syncId, adapterClass);
                } else if (SyncIntentService.ADAPTER_FAILURE_ACTION.equals(action)) {
                    listener.onAdapterFailure(syncId, adapterClass);
                }
            }
        }
    };

    @Inject
    public SyncServiceImpl(Context context) {
        mContext = context;
        mBlockedCategories.addAll(parseAdapterCategories(getPrefs().getString(SyncIntentService.SYNC_BLOCKED, "")));

        // The service sends its broadcasts with CATEGORY_DEFAULT and data package://<our package>
        final IntentFilter filter = new IntentFilter();
        for (String action : SYNC_ACTIONS) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        filter.addDataAuthority(context.getPackageName(), null);
        context.registerReceiver(mReceiver, filter);
    }

    private FilePref getPrefs() {
        return new FilePref(mContext, SyncIntentService.SHARED_PREFERENCES);
    }

    private Class<?> getAdapterClass(String className) {
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className, false, mContext.getClassLoader());
        } catch (ClassNotFoundException e) {
            Ln.w(e, "Unknown sync adapter class %s", className);
            return null;
        }
    }

    @Override
    public synchronized void allowSyncOf(SyncAdapterCategory... categories) {
        mBlockedCategories.removeAll(Arrays.asList(categories));
        storeBlockedCategories();
    }

    @Override
    public synchronized void disallowSyncOf(SyncAdapterCategory... categories) {
        for (SyncAdapterCategory category : categories) {
            if (!mBlockedCategories.contains(category)) {
                mBlockedCategories.add(category);
            }
        }
        storeBlockedCategories();
    }

    private void storeBlockedCategories() {
        getPrefs().edit().putString(SyncIntentService.SYNC_BLOCKED,
                StringUtils.join(mBlockedCategories, SyncIntentService.SYNC_CATEGORY_SEPARATOR)).commit();
    }

    @Override
    public synchronized List<SyncAdapterCategory> getBlockedCategories() {
        return new ArrayList<SyncAdapterCategory>(mBlockedCategories);
    }

    @Override
    public void syncNow(int syncId, boolean force, long timeoutMs) {
        final Intent intent = new Intent(mContext, SyncIntentService.class);
        intent.setAction(Intent.ACTION_SYNC);
        intent.putExtra(SyncIntentService.SYNC_ID, syncId);
        intent.putExtra(SyncIntentService.KEY_FORCE_SYNC, force);
        intent.putExtra(SyncIntentService.KEY_SYNC_TIMEOUT, timeoutMs);
        mContext.startService(intent);
    }

    @Override
    public void addListener(SyncListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(SyncListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void schedulePeriodicSync() {
        final Intent intent = new Intent(mContext, SyncIntentService.class);
        intent.setAction(SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION);
        mContext.startService(intent);
    }

    @Override
    public List<SyncAdapterCategory> parseAdapterCategories(String commaList) {
        if (commaList == null) {
            return new ArrayList<SyncAdapterCategory>(Arrays.asList(SyncAdapterCategory.values()));
        }
        final List<SyncAdapterCategory> categories = new ArrayList<SyncAdapterCategory>();
        for (String name : commaList.split(SyncIntentService.SYNC_CATEGORY_SEPARATOR)) {
            name = name.trim();
            if (name.length() > 0) {
                categories.add(SyncAdapterCategory.valueOf(name));
            }
        }
        return categories;
    }
}
