package norrolio.common.services.sync.impl;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;

/**
 * Keeps each category's adapters in registration order.
 */
public class SyncAdapterProviderImpl implements SyncAdapterProvider {

    private final Map<SyncAdapterCategory, List<SyncAdapter>> mAdapters = new EnumMap<SyncAdapterCategory, List<SyncAdapter>>(SyncAdapterCategory.class);

    @Override
    public synchronized void registerSyncAdapter(SyncAdapter adapter, SyncAdapterCategory category) {
        List<SyncAdapter> adapters = mAdapters.get(category);
        if (adapters == null) {
            adapters = new ArrayList<SyncAdapter>();
            mAdapters.put(category, adapters);
        }
        if (!adapters.contains(adapter)) {
            adapters.add(adapter);
        }
    }

    @Override
    public synchronized List<SyncAdapter> getAdapters(SyncAdapterCategory category) {
        final List<SyncAdapter> adapters = mAdapters.get(category);
        return adapters == null ? new ArrayList<SyncAdapter>() : new ArrayList<SyncAdapter>(adapters);
    }
}
