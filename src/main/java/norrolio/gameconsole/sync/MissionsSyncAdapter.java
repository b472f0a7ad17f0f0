/*
 * Fetches and parses the mission list through a retrieval strategy, replaces the repository's
 * missions, queues mailslot messages for new and changed missions, records the server's timestamp,
 * and finally downloads missing icons through CatalogSyncAdapter.storeImages. Server sync and
 * bootstrap share one synchronized method, so two runs on the same instance never interleave.
 * Messages depend on a timestamp kept in a private preferences file: until a positive timestamp
 * has been recorded, no messages are queued. Any run, bootstrap included, replaces the stored
 * timestamp only when its strategy reports a positive one.
 */
package norrolio.gameconsole.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.FilePref;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.bootstrap.Bootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.MissionUpdatedMessage;
import norrolio.gameconsole.core.models.messages.NewMissionMessage;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.sync.retrival.LocalAssetsRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.SyncDataRetrivalStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the missions (and their icons) from the server, or on bootstrap from
 * assets/dalrodex_bootstrap/missions.json, and tells the notification mailslot of missions created
 * or changed since the last server sync. Format (server replies may be wrapped as {"d": ...}):
 * {"missions":[{"id":101,"gameId":"repka","badgeId":"first_level","title":"...","beforeDesc":"...",
 * "afterDesc":"...","awardTitle":"...","awardSubtitle":"...","awardDescription":"...","icon":"&lt;image uri&gt;",
 * "xp":50,"coins":10,"created":1388534400000,"sortOrder":5,"deprecated":false}]}
 */
public class MissionsSyncAdapter implements SyncAdapter, Bootstrapper {

    private static final int REQUEST_TIMEOUT_MS = 30000;
    private static final String PREFS_NAME = "norrolio.gameconsole.sync.missions";
    private static final String LAST_SERVER_TIME_KEY = "last.server.time";

    private final Context mContext;
    private final IResourceHelper mResourceHelper;
    private final ServerRetrivalStrategy mServer;
    private final IMissionRepository mRepository;
    private final IConsoleStorageProvider mStorage;
    private final MailslotService mMailslotService;

    @Inject
    public MissionsSyncAdapter(Context context, IResourceHelper resourceHelper, ServerRetrivalStrategy server,
            IMissionRepository repository, IConsoleStorageProvider storage, MailslotService mailslotService) {
        mContext = context;
        mResourceHelper = resourceHelper;
        mServer = server;
        mRepository = repository;
        mStorage = storage;
        mMailslotService = mailslotService;
    }

    public void configure(String categoriesUrl, String resolutionsUrl, String catalogUrl, String missionsUrl) {
        mServer.configure(categoriesUrl, resolutionsUrl, catalogUrl, missionsUrl);
    }

    @Override
    public String getAdapterName() {
        return "Missions";
    }

    @Override
    public boolean isForActiveUsersOnly() {
        return true;
    }

    @Override
    public boolean sync(Countdown countdown) throws IOException, JSONException {
        return sync(mServer, countdown);
    }

    @Override
    public void bootstrap(long timeoutMillis) throws IOException {
        try {
            // Like the catalog bootstrap, a timeout, bad JSON and runtime failures all surface as
            // IOException.
            if (!sync(new LocalAssetsRetrivalStrategy(mContext, mResourceHelper), new Countdown(timeoutMillis))) {
                throw new IOException("Missions bootstrap timed out");
            }
        } catch (JSONException e) {
            throw new IOException("Invalid bootstrap missions", e);
        } catch (RuntimeException e) {
            throw new IOException("Can't read bootstrap missions", e);
        }
    }

    /**
     * The snapshot of stored missions, the replace and the timestamp update happen in one locked
     * run, so the diff always compares against the missions as they were just before this replace.
     */
    private synchronized boolean sync(SyncDataRetrivalStrategy strategy, Countdown countdown) throws IOException, JSONException {
        JSONObject json = (JSONObject) ServerRetrivalStrategy.unwrap(strategy.getMissionsJson(REQUEST_TIMEOUT_MS));
        JSONArray jsonMissions = json.getJSONArray("missions");
        List<Mission> missions = new ArrayList<Mission>(jsonMissions.length());
        for (int i = 0; i < jsonMissions.length(); i++) {
            missions.add(parseMission(jsonMissions.getJSONObject(i)));
        }
        // This is the only check before writing; once missions are replaced, expiry can stop only
        // the icon downloads.
        if (countdown.expired()) {
            return false;
        }

        // Missions as they were before replacement, keyed by id, used below to tell new missions
        // from changed ones.
        Map<Long, Mission> stored = new HashMap<Long, Mission>();
        for (Mission mission : mRepository.getAll()) {
            stored.put(mission.getID(), mission);
        }
        mRepository.replaceAll(missions);
        Ln.d("Missions synced: %d missions", missions.size());

        FilePref prefs = new FilePref(mContext, PREFS_NAME);
        long lastServerTime = prefs.getLong(LAST_SERVER_TIME_KEY, 0);
        // Zero means no server time has been recorded yet, as on first install, so the first sync
        // queues no messages.
        if (lastServerTime > 0) {
            for (Mission mission : missions) {
                Mission old = stored.get(mission.getID());
                // A mission counts as new only if its id was unknown and it was created after the
                // last recorded server time. For example, with last time 1000, an unknown mission
                // created at 900 queues nothing.
                if (old == null && mission.getCreationDate().getTime() > lastServerTime) {
                    NewMissionMessage msg = new NewMissionMessage();
                    msg.MissionId = mission.getID();
                    msg.Game = mission.getGameId();
                    mMailslotService.enqueue(msg);
                } else if (old != null && !describe(old).equals(describe(mission))) {
                    MissionUpdatedMessage msg = new MissionUpdatedMessage();
                    msg.MissionId = mission.getID();
                    msg.Game = mission.getGameId();
                    mMailslotService.enqueue(msg);
                }
            }
        }
        // A timestamp of zero or less means none was reported, and the previous value is kept.
        if (strategy.getServerCurrentTimestamp() > 0) {
            prefs.edit().putLong(LAST_SERVER_TIME_KEY, strategy.getServerCurrentTimestamp()).commit();
        }

        List<String> icons = new ArrayList<String>(missions.size());
        for (Mission mission : missions) {
            icons.add(mission.getIconUri());
        }
        // Missions are already saved, so false here means only that some icons are still missing.
        return CatalogSyncAdapter.storeImages(strategy, mStorage, icons, countdown);
    }

    private static String describe(Mission m) {
        // Only the title, both descriptions, xp, coins and the deprecated flag take part in change
        // detection.
        return m.getTitle() + '|' + m.getBeforeDesc() + '|' + m.getAfterDesc() + '|' + m.getXp() + '|' + m.getCoins()
                + '|' + m.isDeprecated();
    }

    private static Mission parseMission(JSONObject json) throws JSONException {
        Mission mission = new Mission();
        mission.setID(json.getLong("id"));
        mission.setGameId(json.getString("gameId"));
        mission.setBadgeId(json.getString("badgeId"));
        mission.setTitle(CatalogSyncAdapter.optString(json, "title"));
        mission.setBeforeDesc(CatalogSyncAdapter.optString(json, "beforeDesc"));
        mission.setAfterDesc(CatalogSyncAdapter.optString(json, "afterDesc"));
        mission.setAwardDialogTitle(CatalogSyncAdapter.optString(json, "awardTitle"));
        mission.setAwardDialogSubtitle(CatalogSyncAdapter.optString(json, "awardSubtitle"));
        mission.setAwardDialogDescription(CatalogSyncAdapter.optString(json, "awardDescription"));
        mission.setIconUri(CatalogSyncAdapter.optString(json, "icon"));
        // xp and coins are required, unlike the other numbers; a missing one fails the whole sync
        // before anything is written.
        mission.setXp(json.getInt("xp"));
        mission.setCoins(json.getInt("coins"));
        // A missing created value gives the epoch, which is never after a positive last server
        // time, so such a mission never triggers a new-mission message.
        mission.setCreationDate(new Date(json.optLong("created")));
        mission.setSortOrder(json.optInt("sortOrder"));
        mission.setDeprecated(json.optBoolean("deprecated"));
        return mission;
    }
}
