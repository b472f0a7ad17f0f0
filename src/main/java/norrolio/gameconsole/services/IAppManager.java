package norrolio.gameconsole.services;

import java.io.IOException;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;

/**
 * Access to the catalog games and their installed state on this device.
 */
public interface IAppManager {

    IAppRepository getLocalRepository();

    /** Re-reads whether the app is installed (and which version) and stores the new state. */
    void updateAppState(Application app) throws IOException;
}
