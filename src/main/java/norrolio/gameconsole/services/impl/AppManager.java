/*
 * Compares a catalog game with the package manager's record of its package, works out the new
 * state, and writes the game back to the repository only when that state changed.
 */
package norrolio.gameconsole.services.impl;

import java.io.IOException;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import norrolio.common.utils.Inject;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.services.IAppManager;

/**
 * Keeps the catalog games' state in step with the packages installed on the device.
 */
public class AppManager implements IAppManager {

    private final Context mContext;
    private final IAppRepository mRepository;

    @Inject
    public AppManager(Context context, IAppRepository repository) {
        mContext = context;
        mRepository = repository;
    }

    @Override
    public IAppRepository getLocalRepository() {
        return mRepository;
    }

    @Override
    public void updateAppState(Application app) throws IOException {
        Application.State state;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // sends control to the catch below.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(app.getPackage(), 0);
            // The installed versionCode is compared with the catalog's. Installed 3 against
            // catalog 5 gives Updatable, and installed 5 or higher gives Installed.
            state = info.versionCode < app.getVersionCode() ? Application.State.Updatable : Application.State.Installed;
        } catch (PackageManager.NameNotFoundException e) {
            // a download in progress stays so until its package shows up
            state = app.getState() == Application.State.Downloading ? Application.State.Downloading : Application.State.Remote;
        }
        // Unchanged states skip the repository write, so repeated checks cost nothing. The passed
        // object is changed before the update stores it.
        if (state != app.getState()) {
            app.setState(state);
            mRepository.update(app);
        }
    }
}
