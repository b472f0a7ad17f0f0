/*
 * Fetches the remotely controlled variables for one game and stores them as that game's cloud
 * variables. sync builds the URL from the configured download URI plus a gameId query parameter,
 * GETs and unwraps the JSON reply, and turns each entry of its "variables" object into a float. It
 * hands the whole map to the cloud variable repository under the Application found for this app's
 * own package name. setDownloadUri and setGameId must be called before sync, because sync reads
 * both fields directly.
 */
package norrolio.gameconsole.sync;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import android.content.Context;
import android.net.Uri;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the game's remotely controlled variables and stores them as the game's cloud variables.
 * GET downloadUri with the query parameter gameId; reply (may be wrapped as {"d": ...}):
 * {"gameId":"repka","variables":{"BonusLevelEnabled":1.0,"AdsFrequency":3.0}}
 */
public class RemotelyControlledVarsSyncAdapter implements SyncAdapter {

    /**
     * Read timeout for the single GET: 30000 ms is thirty seconds.
     */
    private static final int REQUEST_TIMEOUT_MS = 30000;

    private final Context mContext;
    private final ServerRetrivalStrategy mServer;
    private final IAppRepository mAppRepository;
    private final ICloudVariableRepository mCloudRepository;
    private String mDownloadUri;
    private String mGameId;

    @Inject
    public RemotelyControlledVarsSyncAdapter(Context context, ServerRetrivalStrategy server, IAppRepository appRepository,
            ICloudVariableRepository cloudRepository) {
        mContext = context;
        mServer = server;
        mAppRepository = appRepository;
        mCloudRepository = cloudRepository;
    }

    public void setDownloadUri(String downloadUri) {
        mDownloadUri = downloadUri;
    }

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    @Override
    public String getAdapterName() {
        return "RemotelyControlledVars";
    }

    @Override
    public boolean isForActiveUsersOnly() {
        return true;
    }

    @Override
    public boolean sync(Countdown countdown) throws IOException, JSONException {
        // The catalog entry is looked up by this app's package name, not by mGameId. Without it
        // there is nothing to store the values under, so sync reports failure before any network
        // call.
        Application app = mAppRepository.getByPackage(mContext.getPackageName());
        if (app == null) {
            Ln.w("Game %s is not in the catalog, can't store its remote variables", mContext.getPackageName());
            return false;
        }
        String url = Uri.parse(mDownloadUri).buildUpon().appendQueryParameter("gameId", mGameId).build().toString();
        // unwrap strips a sole "d" key, so both {"d":{...}} and the bare object reach the next
        // line as the same JSONObject.
        JSONObject reply = (JSONObject) ServerRetrivalStrategy.unwrap(mServer.getText(url, REQUEST_TIMEOUT_MS));
        JSONObject variables = reply.getJSONObject("variables");
        Map<String, Float> values = new HashMap<String, Float>();
        // Each value is read with getDouble and narrowed to float, so 3.0 becomes 3.0f. A
        // non-numeric value throws JSONException and nothing is stored.
        for (Iterator<String> keys = variables.keys(); keys.hasNext();) {
            String key = keys.next();
            values.put(key, (float) variables.getDouble(key));
        }
        mCloudRepository.storeAllCloudValues(app, values);
        // The count logged is the number of distinct keys read from "variables".
        Ln.d("Stored %d remote variables of %s", values.size(), mGameId);
        return true;
    }
}
