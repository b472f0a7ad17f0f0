/*
 * Declares an account service for a game. It covers the latest game version and whether updating
 * is mandatory, the client user id, float cloud variables, badges, coin earning, balances and
 * spending, and the player's level and XP. ClientUserId pairs an id string with its kind and acts
 * as a value object through equals and hashCode. Version holds three public numbers printed as
 * major.minor.build. spendCoins reports its outcome through SpendCoinsCallback, and failures carry
 * one of the SPEND_FAILURE_ codes. Several cloud-variable and badge methods declare
 * ApplicationNotFoundException.
 */
package norrolio.common.services.account;

import java.util.Map;

import norrolio.common.utils.AndroidUtils;
import norrolio.gameconsole.services.IAwardsManager;

public interface IAccountService {

    public Version getLatestGameVersion();

    public boolean isUpdateMandatory();

    public static class ClientUserId {
        final UserIdType mType;
        final String mUserId;

        public ClientUserId(String userId, UserIdType type)  {
            mType = type;
            mUserId = userId;
        }


        public String getUserId() {
            return mUserId;
        }

        public UserIdType getType() {
            return mType;
        }

        @Override
        public boolean equals(Object o) {
            boolean res = false;

            // instanceof is already false for null, so the extra null test changes nothing; two
            // ids are equal only when both type and id string match.
            if (o instanceof ClientUserId && o != null) {
                ClientUserId other = (ClientUserId)o;

                if (mType.equals(other.mType) && mUserId.equals(other.mUserId))
                    res = true;
            }

            return res;
        }

        @Override
        public int hashCode() {
            // Null fields contribute 0, and the usual 31 multiplier combines the two parts, so
            // equal ids hash alike.
            int result = (mType == null) ? 0 : mType.hashCode();
            result = 31 * result + ((mUserId == null) ? 0 : mUserId.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // An id "abc" of type GUID prints as "GUID - abc".
            return AndroidUtils.usFormat("%s - %s", mType, mUserId);
        }

        public enum UserIdType {
            IMSI, AndroidId, GUID
        }
    }

    /**
     * The fields are public and default to 0, so a fresh Version prints "0.0.0".
     */
    public static class Version {
        public int major;
        public int minor;
        public int build;

        @Override
        public String toString() {
            // For example, major 1, minor 4 and build 27 print as "1.4.27".
            return AndroidUtils.usFormat("%d.%d.%d", major, minor, build);
        }
    }

    public ClientUserId getClientUserId();

    public void setCloudVariable(String key, float value) throws ApplicationNotFoundException;
    public float getCloudVariable(String key) throws ApplicationNotFoundException;
    public Map<String, Float> getAllCloudVariables() throws ApplicationNotFoundException;
    public void setAllCloudVariables(Map<String, Float> allVariables) throws ApplicationNotFoundException;

    public boolean isBadgeUnlocked(String badgeId) throws ApplicationNotFoundException;
    public boolean isBadgeEnabled(String badgeId);
    public void unlockBadge(String badgeId) throws ApplicationNotFoundException;

    public void earnCoins(IAwardsManager.CoinType coinType, int amount);

    public int queryCoinBalance(IAwardsManager.CoinType coinType);

    public interface SpendCoinsCallback {
        public void onSpendCompleted(String itemId, String purchaseId);
        public void onSpendFailed(String itemId, String purchaseId, int failureReason);
    }

    /**
     * These values reach SpendCoinsCallback.onSpendFailed as failureReason.
     */
    public static final int SPEND_FAILURE_NO_CONN = 0;
    public static final int SPEND_FAILURE_INVALID_AMOUNT = 1;
    public static final int SPEND_FAILURE_INSUFFICIENT_FUNDS = 2;
    public static final int SPEND_FAILURE_INVALID_MISSIONS = 3;

    public String spendCoins(IAwardsManager.CoinType coinType, String itemId, int amount, SpendCoinsCallback cb);

    public int getPlayerLevel();
    public int getPlayerXp();
}
