package norrolio.common.services.account;

/**
 * The running game is not in the local catalog (bootstrap or sync has not brought it yet).
 */
public class ApplicationNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplicationNotFoundException(String packageName) {
        super("Application not found in the catalog: " + packageName);
    }

    public ApplicationNotFoundException(String packageName, Throwable cause) {
        super("Application not found in the catalog: " + packageName, cause);
    }
}
