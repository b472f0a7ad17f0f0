package norrolio.gameconsole.bootstrap;

import java.io.IOException;

/**
 * A step run once by the BootstrapService before the console is used for the first time, e.g.
 * creating the mailslots or filling the repositories from the bundled assets.
 */
public interface Bootstrapper {

    /**
     * @param timeoutMillis how long the step may take
     * @throws IOException when the step failed (the bootstrap is then reported as failed)
     */
    void bootstrap(long timeoutMillis) throws IOException;
}
