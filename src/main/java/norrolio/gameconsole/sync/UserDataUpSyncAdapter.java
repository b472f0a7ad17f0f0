/*
 * Collects the player's XP, both coin balances, completed mission ids and every game's finite
 * cloud variables into one JSON user-data object, then posts it under the server user id. login
 * maps the account's client user id to that server id, caching the pair in a FilePref store that
 * also holds the last-synced timestamp. UserDataDownSyncAdapter also calls the package-private
 * login, upload, postUserData and timestamp methods. login must come first in any sync, because
 * every post needs the id it returns and a new client id resets last synced.
 */
package norrolio.gameconsole.sync;

import java.io.IOException;
import java.util.Map;

import android.content.Context;
import android.net.Uri;

import norrolio.common.services.account.IAccountService;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the player's progress. Login: GET getServerIDUri with {clientUserId} and {idType} filled
 * in, reply {"d":"&lt;serverUserId&gt;"} (kept per client user id). Update: POST syncUri with
 * {"serverUserId":"...","userData":&lt;user data&gt; or null}; the server keeps non-null user data and
 * replies {"d":&lt;the kept user data&gt; or null}. User data:
 * {"updated":&lt;ms&gt;,"xp":250,"coins":40,"premiumCoins":0,"completedMissions":[101],
 * "cloudVariables":{"&lt;game external id&gt;":{"&lt;key&gt;":1.0}}}
 */
public class UserDataUpSyncAdapter implements SyncAdapter {

    /**
     * Thirty-second read timeout used for both the login GET and the POSTs.
     */
    static final int REQUEST_TIMEOUT_MS = 30000;
    /**
     * Name of the FilePref store that holds the three keys below.
     */
    private static final String PREFS_NAME = "norrolio.gameconsole.sync.userdata";
    private static final String CLIENT_USER_ID_KEY = "client.user.id";
    private static final String SERVER_USER_ID_KEY = "server.user.id";
    /**
     * Holds the "updated" time of the last state exchanged with the server; 0 means none yet.
     */
    private static final String LAST_SYNCED_KEY = "last.synced";

    private final ServerRetrivalStrategy mServer;
    private final IAccountService mAccountService;
    private final IAwardsManager mAwardsManager;
    private final IAppRepository mAppRepository;
    private final IMissionRepository mMissionRepository;
    private final ICloudVariableRepository mCloudRepository;
    private final FilePref mPrefs;
    private String mSyncUri;
    private String mGetServerIdUri;

    @Inject
    public UserDataUpSyncAdapter(Context context, ServerRetrivalStrategy server, IAccountService accountService,
            IAwardsManager awardsManager, IAppRepository appRepository, IMissionRepository missionRepository,
            ICloudVariableRepository cloudRepository) {
        mServer = server;
        mAccountService = accountService;
        mAwardsManager = awardsManager;
        mAppRepository = appRepository;
        mMissionRepository = missionRepository;
        mCloudRepository = cloudRepository;
        mPrefs = new FilePref(context, PREFS_NAME);
    }

    public void setSyncUri(String syncUri) {
        mSyncUri = syncUri;
    }

    public void setGetServerIDUri(String getServerIdUri) {
        mGetServerIdUri = getServerIdUri;
    }

    @Override
    public String getAdapterName() {
        return "UserDataUp";
    }

    @Override
    public boolean isForActiveUsersOnly() {
        // Unlike the down adapter, this one also runs for users who are not active.
        return false;
    }

    @Override
    public boolean sync(Countdown countdown) throws IOException, JSONException {
        String serverUserId = login(mGetServerIdUri);
        if (countdown.expired()) {
            return false;
        }
        upload(mSyncUri, serverUserId);
        return true;
    }

    /** @return the server's id of this player, asked from the server once per client user id */
    synchronized String login(String loginUrl) throws IOException, JSONException {
        IAccountService.ClientUserId client = mAccountService.getClientUserId();
        // Compares the whole client id by its toString, so a change of either user id or id type
        // counts as a new user.
        if (client.toString().equals(mPrefs.getString(CLIENT_USER_ID_KEY, null))) {
            return mPrefs.getString(SERVER_USER_ID_KEY, null);
        }
        // Only the user id is URL-encoded; the type's enum name is inserted as it is.
        String url = loginUrl.replace("{clientUserId}", Uri.encode(client.getUserId()))
                .replace("{idType}", client.getType().name());
        Object reply = ServerRetrivalStrategy.unwrap(mServer.getText(url, REQUEST_TIMEOUT_MS));
        // Any reply other than a non-empty string, such as JSON null, an object, a number or "",
        // fails login with IOException and leaves the stored pair untouched.
        if (!(reply instanceof String) || ((String) reply).length() == 0) {
            throw new IOException("No server user id for " + client);
        }
        // Written in one commit. Resetting last synced to 0 makes the next down sync restore
        // whatever the server keeps for this user.
        mPrefs.edit().putString(CLIENT_USER_ID_KEY, client.toString()).putString(SERVER_USER_ID_KEY, (String) reply)
                .putLong(LAST_SYNCED_KEY, 0).commit();
        Ln.d("Client user %s is server user %s", client, reply);
        return (String) reply;
    }

    /** Posts the player's current progress and remembers it as the last synced state. */
    void upload(String syncUrl, String serverUserId) throws IOException, JSONException {
        // buildUserData stamps "updated" with the device clock. The same value becomes last
        // synced, so a later down sync restores only a server copy stamped after this upload.
        JSONObject userData = buildUserData();
        postUserData(syncUrl, serverUserId, userData);
        // Reached only when the post did not throw, so a failed post leaves last synced as it was.
        setLastSynced(userData.getLong("updated"));
        Ln.d("Uploaded user data: xp %d", userData.getInt("xp"));
    }

    /** @return the user data the server keeps, or null when it keeps none */
    JSONObject postUserData(String syncUrl, String serverUserId, JSONObject userData) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("serverUserId", serverUserId);
        // JSONObject.NULL is needed because org.json's put with a Java null removes the key, while
        // this sends "userData":null explicitly.
        body.put("userData", userData != null ? userData : JSONObject.NULL);
        Object reply = ServerRetrivalStrategy.unwrap(mServer.postJson(syncUrl, body.toString(), REQUEST_TIMEOUT_MS));
        // JSON null unwraps to JSONObject.NULL, which is not a JSONObject, so it maps to null here
        // along with strings, arrays and numbers.
        return reply instanceof JSONObject ? (JSONObject) reply : null;
    }

    long getLastSynced() {
        return mPrefs.getLong(LAST_SYNCED_KEY, 0);
    }

    void setLastSynced(long updated) {
        mPrefs.edit().putLong(LAST_SYNCED_KEY, updated).commit();
    }

    private JSONObject buildUserData() throws IOException, JSONException {
        JSONObject userData = new JSONObject();
        userData.put("updated", System.currentTimeMillis());
        userData.put("xp", mAwardsManager.getExperiencePoints());
        userData.put("coins", mAwardsManager.getCoinBalance(IAwardsManager.CoinType.Regular));
        userData.put("premiumCoins", mAwardsManager.getCoinBalance(IAwardsManager.CoinType.Premium));

        JSONArray completed = new JSONArray();
        // Only completed missions are listed, by id.
        for (Mission mission : mMissionRepository.getAll()) {
            if (mission.isCompleted()) {
                completed.put(mission.getID());
            }
        }
        userData.put("completedMissions", completed);

        JSONObject cloudVariables = new JSONObject();
        for (Application app : mAppRepository.getAll()) {
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Float> value : mCloudRepository.getAllCloudValues(app).entrySet()) {
                // NaN and infinite floats are dropped because org.json rejects non-finite numbers
                // with JSONException.
                if (!value.getValue().isNaN() && !value.getValue().isInfinite()) {
                    values.put(value.getKey(), value.getValue().doubleValue());
                }
            }
            // A game with no finite values gets no key, so an empty map adds nothing.
            if (values.length() > 0) {
                cloudVariables.put(app.getExternalId(), values);
            }
        }
        userData.put("cloudVariables", cloudVariables);
        return userData;
    }
}
