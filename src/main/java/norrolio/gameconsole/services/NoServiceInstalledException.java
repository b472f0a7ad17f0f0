package norrolio.gameconsole.services;

/**
 * Thrown when the standalone console app, whose service holds the old user data, is not installed.
 */
public class NoServiceInstalledException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoServiceInstalledException(String message) {
        super(message);
    }
}
