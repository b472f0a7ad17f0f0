/*
 * Keeps a list of bootstrappers and a persisted flag. bootstrap runs each bootstrapper in order
 * under one shared time budget and sets the flag only after the last one returns, so any exception
 * leaves it unset and the whole list runs again on the next call. bootstrap and addBootstrapper
 * are both synchronized on the instance, so a registration cannot interleave with a running
 * bootstrap from another thread.
 */
package norrolio.gameconsole.services.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.bootstrap.Bootstrapper;
import norrolio.gameconsole.services.BootstrapService;

/**
 * Runs the registered bootstrappers in the order they were added (mailslots, then the catalog and
 * the missions from assets/dalrodex_bootstrap), once: when all succeeded it is remembered across runs.
 */
public class BootstrapServiceImpl implements BootstrapService {

    private static final String PREFS_NAME = "norrolio.gameconsole.bootstrap";
    private static final String BOOTSTRAPPED_KEY = "bootstrapped";

    private final FilePref mPrefs;
    private final List<Bootstrapper> mBootstrappers = new ArrayList<Bootstrapper>();

    @Inject
    public BootstrapServiceImpl(Context context) {
        mPrefs = new FilePref(context, PREFS_NAME);
    }

    @Override
    public boolean isBootstrapped() {
        return mPrefs.getBoolean(BOOTSTRAPPED_KEY, false);
    }

    @Override
    public synchronized void bootstrap(long timeout) throws IOException {
        // The flag lives in a FilePref file, so a completed bootstrap is skipped even after the
        // app restarts.
        if (isBootstrapped()) {
            return;
        }
        // The deadline is fixed once, and each bootstrapper gets only what remains. With a 10000
        // ms timeout, if the first takes 4000 ms, the second gets about 6000 ms.
        long deadline = System.currentTimeMillis() + timeout;
        // Iterates over a copy, so a bootstrapper that registers another during its run does not
        // disturb this loop. The newly added one is not run in this pass.
        for (Bootstrapper bootstrapper : new ArrayList<Bootstrapper>(mBootstrappers)) {
            long left = deadline - System.currentTimeMillis();
            // If an earlier bootstrapper used up the whole budget, this throws before the next one
            // starts, and the flag stays unset.
            if (left <= 0) {
                throw new IOException("Bootstrap timed out before " + bootstrapper.getClass().getSimpleName());
            }
            Ln.d("Bootstrapping %s", bootstrapper.getClass().getSimpleName());
            bootstrapper.bootstrap(left);
        }
        // Reached only when every bootstrapper returned without throwing.
        mPrefs.edit().putBoolean(BOOTSTRAPPED_KEY, true).commit();
    }

    @Override
    public synchronized void addBootstrapper(Bootstrapper bootstrapper) {
        // A bootstrapper already in the list, as judged by equals, is not added again, so it
        // cannot run twice in one pass.
        if (!mBootstrappers.contains(bootstrapper)) {
            mBootstrappers.add(bootstrapper);
        }
    }
}
