/*
 * Serves the player account of the running app, found in the local catalog by the context's
 * package name. Cloud variables and badge unlocking go through getApplication and throw
 * ApplicationNotFoundException when the app is missing. The version, update and badge-enabled
 * queries use findApplication and fall back to null or false instead. Coins and experience go
 * straight to the awards manager with no catalog lookup, and the client id comes from device ids
 * or from a stored GUID.
 */
package norrolio.common.services.account.impl;

import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.WithdrawException;

/**
 * The account of the player in the running game: its catalog entry (found by the package name),
 * cloud variables, badges, coins and experience.
 */
public class AccountServiceImpl implements IAccountService {

    /**
     * Preference key of the generated GUID, read and written in the general prefs only when
     * neither an IMSI nor an ANDROID_ID is available.
     */
    private static final String CLIENT_GUID_KEY = "AccountService.ClientGuid";

    private final Context mContext;
    private final IAppManager mAppManager;
    private final IAwardsManager mAwardsManager;
    private final ICloudVariableRepository mCloudRepository;

    @Inject
    public AccountServiceImpl(Context context, IAppManager appManager, IAwardsManager awardsManager,
            ICloudVariableRepository cloudRepository) {
        mContext = context;
        mAppManager = appManager;
        mAwardsManager = awardsManager;
        mCloudRepository = cloudRepository;
    }

    /**
     * @return the catalog entry of the running game
     */
    protected Application getApplication() throws ApplicationNotFoundException {
        // The app is looked up again on every call. An IOException from the repository and a null
        // result both become ApplicationNotFoundException, and the first keeps its cause.
        final String packageName = mContext.getPackageName();
        Application app;
        try {
            app = mAppManager.getLocalRepository().getByPackage(packageName);
        } catch (IOException e) {
            throw new ApplicationNotFoundException(packageName, e);
        }
        if (app == null) {
            throw new ApplicationNotFoundException(packageName);
        }
        return app;
    }

    /**
     * Turns the exception into a logged warning and null, for callers that answer with a default
     * instead of throwing.
     */
    private Application findApplication() {
        try {
            return getApplication();
        } catch (ApplicationNotFoundException e) {
            Ln.w(e.getMessage());
            return null;
        }
    }

    @Override
    public Version getLatestGameVersion() {
        final Application app = findApplication();
        if (app == null || app.getVersionName() == null) {
            return null;
        }
        // "major.minor.build"; missing parts are 0
        final String[] parts = app.getVersionName().trim().split("\\.");
        final int[] numbers = new int[3];
        try {
            for (int i = 0; i < parts.length && i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            Ln.w(e, "Invalid catalog version of %s: %s", app.getPackage(), app.getVersionName());
            return null;
        }
        final Version version = new Version();
        version.major = numbers[0];
        version.minor = numbers[1];
        version.build = numbers[2];
        return version;
    }

    @Override
    public boolean isUpdateMandatory() {
        final Application app = findApplication();
        // A missing app counts as no mandatory update.
        return app != null && app.isUpdateMandatory();
    }

    /**
     * The IMSI when there is one, else the ANDROID_ID, else a GUID made once and kept.
     */
    @Override
    public ClientUserId getClientUserId() {
        // Sources are tried in a fixed order, IMSI and then ANDROID_ID, and an empty string counts
        // as absent, so the next source is tried.
        final String imsi = AndroidUtils.getSubscriberId(mContext);
        if (imsi != null && imsi.length() > 0) {
            return new ClientUserId(imsi, ClientUserId.UserIdType.IMSI);
        }
        final String androidId = AndroidUtils.getAndroidId(mContext);
        if (androidId != null && androidId.length() > 0) {
            return new ClientUserId(androidId, ClientUserId.UserIdType.AndroidId);
        }
        // The lock covers the read, check and write of the GUID, so two concurrent calls on this
        // instance cannot each store a different one; once stored, the same GUID is returned.
        synchronized (this) {
            final FilePref prefs = new FilePref(mContext, DalrodexSdk.GENERAL_PREFS_NAME);
            String guid = prefs.getString(CLIENT_GUID_KEY, null);
            if (guid == null) {
                guid = UUID.randomUUID().toString();
                prefs.edit().putString(CLIENT_GUID_KEY, guid).commit();
            }
            return new ClientUserId(guid, ClientUserId.UserIdType.GUID);
        }
    }

    @Override
    public void setCloudVariable(String key, float value) throws ApplicationNotFoundException {
        // Each cloud call resolves the app first, so a missing catalog entry throws before the
        // repository is touched.
        mCloudRepository.storeCloudValue(getApplication(), key, value);
    }

    @Override
    public float getCloudVariable(String key) throws ApplicationNotFoundException {
        return mCloudRepository.getCloudValue(getApplication(), key);
    }

    @Override
    public Map<String, Float> getAllCloudVariables() throws ApplicationNotFoundException {
        return mCloudRepository.getAllCloudValues(getApplication());
    }

    @Override
    public void setAllCloudVariables(Map<String, Float> allVariables) throws ApplicationNotFoundException {
        mCloudRepository.storeAllCloudValues(getApplication(), allVariables);
    }

    @Override
    public boolean isBadgeUnlocked(String badgeId) throws ApplicationNotFoundException {
        return mAwardsManager.isBadgeUnlocked(getApplication(), badgeId);
    }

    /**
     * A badge is enabled when the catalog has a live (not deprecated) mission for it.
     */
    @Override
    public boolean isBadgeEnabled(String badgeId) {
        // Unlike isBadgeUnlocked, a missing app gives false instead of throwing.
        final Application app = findApplication();
        if (app == null) {
            return false;
        }
        final Mission mission = mAwardsManager.getMission(app, badgeId);
        return mission != null && !mission.isDeprecated();
    }

    @Override
    public void unlockBadge(String badgeId) throws ApplicationNotFoundException {
        mAwardsManager.unlockBadge(getApplication(), badgeId);
    }

    @Override
    public void earnCoins(IAwardsManager.CoinType coinType, int amount) {
        try {
            // A WithdrawException from a deposit is logged and not rethrown, so callers get no
            // sign that it failed.
            mAwardsManager.depositAmount(coinType, amount);
        } catch (WithdrawException e) {
            Ln.e(e, "Cannot add %d %s coins", amount, coinType);
        }
    }

    @Override
    public int queryCoinBalance(IAwardsManager.CoinType coinType) {
        return mAwardsManager.getCoinBalance(coinType);
    }

    /**
     * Takes the amount off the balance at once; the callback hears of the result before this
     * returns.
     *
     * @return the id of this purchase
     */
    @Override
    public String spendCoins(IAwardsManager.CoinType coinType, String itemId, int amount, SpendCoinsCallback cb) {
        // The id is made before any check, so the callback and the return value carry the same id
        // on success and on failure.
        final String purchaseId = UUID.randomUUID().toString();
        // Zero or negative amounts fail with SPEND_FAILURE_INVALID_AMOUNT without calling the
        // awards manager.
        if (amount <= 0) {
            Ln.w("Invalid amount %d for %s", amount, itemId);
            cb.onSpendFailed(itemId, purchaseId, SPEND_FAILURE_INVALID_AMOUNT);
            return purchaseId;
        }
        try {
            // Exactly one callback runs per call, on the calling thread: onSpendFailed with
            // SPEND_FAILURE_INSUFFICIENT_FUNDS when the withdrawal throws, otherwise
            // onSpendCompleted after it returns.
            final int balance = mAwardsManager.withdrawAmount(coinType, amount);
            Ln.d("Spent %d %s coins on %s (purchase %s), balance %d", amount, coinType, itemId, purchaseId, balance);
        } catch (WithdrawException e) {
            Ln.w("Cannot spend %d %s coins on %s: balance %d", amount, coinType, itemId, e.getBalance());
            cb.onSpendFailed(itemId, purchaseId, SPEND_FAILURE_INSUFFICIENT_FUNDS);
            return purchaseId;
        }
        cb.onSpendCompleted(itemId, purchaseId);
        return purchaseId;
    }

    @Override
    public int getPlayerLevel() {
        // Gives the rank of the current experience level, not the experience points.
        return mAwardsManager.getCurrentExperienceLevel().getRank();
    }

    @Override
    public int getPlayerXp() {
        return mAwardsManager.getExperiencePoints();
    }
}
