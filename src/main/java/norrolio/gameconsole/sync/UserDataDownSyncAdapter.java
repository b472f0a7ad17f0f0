/*
 * Restores the player's progress from the server, then uploads any missions queued meanwhile.
 * Every network and persistence step goes through the up adapter: login maps the account to a
 * server user id, and postUserData with null fetches the server's kept copy. That copy is applied
 * to the awards manager, mission repository and cloud variables only when its "updated" time is
 * later than the stored last-synced time, which is then advanced. Missions queued through
 * addCompletedMission are guarded by this object's lock; when any are pending and time remains,
 * the full current state is uploaded and the queue is cleared.
 */
package norrolio.gameconsole.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import android.content.Context;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAwardsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brings the player's progress back from the server (POST syncUri with "userData":null; formats
 * in UserDataUpSyncAdapter) and restores it when it is newer than what this device last synced.
 * Missions completed meanwhile outside a sync (the old console's data) are then uploaded.
 */
public class UserDataDownSyncAdapter implements SyncAdapter {

    private final Context mContext;
    private final UserDataUpSyncAdapter mUpAdapter;
    private final IAwardsManager mAwardsManager;
    private final IAppRepository mAppRepository;
    private final IMissionRepository mMissionRepository;
    private final ICloudVariableRepository mCloudRepository;
    /**
     * Only its emptiness matters: upload rebuilds the user data from the repositories rather than
     * sending these objects. Every access happens under this object's monitor.
     */
    private final List<Mission> mCompletedMissions = new ArrayList<Mission>();
    private String mSyncUri;
    private String mGetServerIdUri;

    @Inject
    public UserDataDownSyncAdapter(Context context, UserDataUpSyncAdapter upAdapter, IAwardsManager awardsManager,
            IAppRepository appRepository, IMissionRepository missionRepository, ICloudVariableRepository cloudRepository) {
        mContext = context;
        mUpAdapter = upAdapter;
        mAwardsManager = awardsManager;
        mAppRepository = appRepository;
        mMissionRepository = missionRepository;
        mCloudRepository = cloudRepository;
    }

    public void setSyncUri(String syncUri) {
        mSyncUri = syncUri;
    }

    public void setGetServerIDUri(String getServerIdUri) {
        mGetServerIdUri = getServerIdUri;
    }

    /** A mission completed outside a sync; it goes up with the next down sync. */
    public synchronized void addCompletedMission(Mission mission) {
        mCompletedMissions.add(mission);
    }

    @Override
    public String getAdapterName() {
        return "UserDataDown";
    }

    @Override
    public boolean isForActiveUsersOnly() {
        return true;
    }

    @Override
    public boolean sync(Countdown countdown) throws IOException, JSONException {
        // Login reaches the network only when the client user id changed since the last one
        // stored. A new id also resets last synced to 0, so the comparison below restores whatever
        // the server keeps.
        String serverUserId = mUpAdapter.login(mGetServerIdUri);
        // Stops before the post if time has run out; false reports the sync as unfinished.
        if (countdown.expired()) {
            return false;
        }
        // A null userData asks for the server's kept copy without replacing it; null comes back
        // when the server keeps none.
        JSONObject userData = mUpAdapter.postUserData(mSyncUri, serverUserId, null);
        // Example: stored last synced 1000 and server "updated" 1500 means restore, then store
        // 1500. A server value of 1000 or less means this device already has that state or a newer
        // one, so nothing is overwritten.
        if (userData != null && userData.getLong("updated") > mUpAdapter.getLastSynced()) {
            restore(userData);
            mUpAdapter.setLastSynced(userData.getLong("updated"));
        }
        // Set once the download step completes, whether or not anything was restored.
        DalrodexSdk.setFullSyncPerformed(mContext, true);

        // Holding the lock across upload and clear makes a mission added meanwhile wait, then stay
        // queued for the next sync instead of being cleared unsent.
        synchronized (this) {
            if (!mCompletedMissions.isEmpty() && !countdown.expired()) {
                // The upload sends the whole current state, including missions just restored, and
                // moves last synced to its new "updated" time.
                mUpAdapter.upload(mSyncUri, serverUserId);
                mCompletedMissions.clear();
            }
        }
        return true;
    }

    /**
     * Applies awards first, then missions, then cloud variables. A missing "xp", "coins",
     * "completedMissions" or "cloudVariables" throws JSONException partway, which leaves the
     * earlier parts applied and last synced unchanged. A missing "premiumCoins" reads as 0 through
     * optInt.
     */
    private void restore(JSONObject userData) throws IOException, JSONException {
        mAwardsManager.setExperiencePoints(userData.getInt("xp"));
        mAwardsManager.setCoinBalance(IAwardsManager.CoinType.Regular, userData.getInt("coins"));
        mAwardsManager.setCoinBalance(IAwardsManager.CoinType.Premium, userData.optInt("premiumCoins"));

        JSONArray completed = userData.getJSONArray("completedMissions");
        for (int i = 0; i < completed.length(); i++) {
            Mission mission = mMissionRepository.get(completed.getLong(i));
            // Missions are only ever marked completed here, never reset. Unknown ids are skipped,
            // and missions already completed are not rewritten.
            if (mission != null && !mission.isCompleted()) {
                mission.setCompleted(true);
                mMissionRepository.update(mission);
            }
        }

        JSONObject cloudVariables = userData.getJSONObject("cloudVariables");
        for (Iterator<String> games = cloudVariables.keys(); games.hasNext();) {
            String gameId = games.next();
            // Cloud values are keyed by the game's external id, the same key buildUserData writes
            // in the up adapter.
            Application app = mAppRepository.getByExternalId(gameId);
            if (app == null) {
                Ln.w("Restoring user data: game %s is not in the catalog", gameId);
                continue;
            }
            JSONObject values = cloudVariables.getJSONObject(gameId);
            Map<String, Float> map = new HashMap<String, Float>();
            for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, (float) values.getDouble(key));
            }
            mCloudRepository.storeAllCloudValues(app, map);
        }
        Ln.d("Restored user data from the server: xp %d", userData.getInt("xp"));
    }
}
