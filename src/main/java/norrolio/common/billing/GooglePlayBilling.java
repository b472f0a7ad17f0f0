package norrolio.common.billing;

/**
 * In-app billing through Google Play.
 */
public interface GooglePlayBilling {

    /**
     * @param base64PublicKey the app's licence key from the Play console
     */
    void init(String base64PublicKey);
}
