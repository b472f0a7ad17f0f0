package norrolio.gameconsole.services;

import norrolio.gameconsole.core.models.Application;

/**
 * Starts (or, when missing, installs) a catalog game on behalf of a screen.
 */
public interface IAppLaunchProvider {

    void launchApp(Application app);
}
