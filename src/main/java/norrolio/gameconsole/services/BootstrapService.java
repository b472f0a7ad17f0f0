package norrolio.gameconsole.services;

import java.io.IOException;

import norrolio.gameconsole.bootstrap.Bootstrapper;

/**
 * Runs the registered bootstrappers once, before the first sync.
 */
public interface BootstrapService {

    boolean isBootstrapped();

    void bootstrap(long timeout) throws IOException;

    void addBootstrapper(Bootstrapper bootstrapper);
}
