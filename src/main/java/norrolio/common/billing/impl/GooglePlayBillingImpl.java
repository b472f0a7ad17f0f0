package norrolio.common.billing.impl;

import norrolio.common.billing.GooglePlayBilling;
import norrolio.common.utils.Ln;

/**
 * Stand-in for the Play billing client: no billing service is reachable here, so nothing is ever
 * confirmed as paid.
 */
public class GooglePlayBillingImpl implements GooglePlayBilling {

    @Override
    public void init(String base64PublicKey) {
        Ln.w("No billing service: purchases stay unpaid");
    }
}
