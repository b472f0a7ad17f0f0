package norrolio.publicsdk;

/**
 * Result of DalrodexPublicActions.chargeCoins.
 */
public interface ChargeCoinsCallback {

    /** The coins were taken off the balance */
    void onSuccess(String transactionId, int amount, String item);

    /** The coins were not charged (e.g. the balance is too low) */
    void onFail(String transactionId, int amount, String item);
}
