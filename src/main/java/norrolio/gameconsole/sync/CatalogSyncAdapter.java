/*
 * Fetches categories, the list of catalog sizes and the catalog itself through a retrieval
 * strategy, then writes them to the local app repository and downloads missing thumbnails. Regular
 * sync uses the injected server strategy; bootstrap uses a local-assets strategy and turns every
 * failure into IOException. The countdown is checked between steps, and the repository is written
 * only after all three documents are fetched and parsed, so an expired or failed sync leaves
 * stored data as it was. Thumbnail fetching comes last and can still stop partway and return
 * false. Each parsed app keeps the state already stored for its id.
 */
package norrolio.gameconsole.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.DisplayMetrics;

import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.utils.Countdown;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.bootstrap.Bootstrapper;
import norrolio.gameconsole.common.IResourceHelper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.sync.retrival.LocalAssetsRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.ServerRetrivalStrategy;
import norrolio.gameconsole.sync.retrival.SyncDataRetrivalStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the catalog's categories and games (and their thumbnails) from the server, or on bootstrap
 * from assets/dalrodex_bootstrap. Server replies may be wrapped as {"d": ...}. Formats:
 * categories: ["Arcade","Puzzle"]; resolutions: [{"width":480,"height":800}] (the sizes a catalog
 * is made for; the one nearest the screen is fetched); catalog (per size):
 * {"apps":[{"id":1,"externalId":"repka","package":"norrolio.Generic_Android.repka","name":"Repka",
 * "description":"...","marketApp":true,"downloadUrl":null,"thumbnail":"&lt;image uri&gt;","categories":"Arcade,Puzzle",
 * "promoted":true,"sortOrder":1,"versionCode":1,"versionName":"1.0.0","updateMandatory":false}]}
 */
public class CatalogSyncAdapter implements SyncAdapter, Bootstrapper {

    /**
     * Timeout applied to each request. The overall countdown is checked only between requests, so
     * a slow request can overrun it by up to this much.
     */
    private static final int REQUEST_TIMEOUT_MS = 30000;

    private final Context mContext;
    private final IResourceHelper mResourceHelper;
    private final ServerRetrivalStrategy mServer;
    private final IAppManager mAppManager;
    private final IConsoleStorageProvider mStorage;

    @Inject
    public CatalogSyncAdapter(Context context, IResourceHelper resourceHelper, ServerRetrivalStrategy server,
            IAppManager appManager, IConsoleStorageProvider storage) {
        mContext = context;
        mResourceHelper = resourceHelper;
        mServer = server;
        mAppManager = appManager;
        mStorage = storage;
    }

    public void configure(String categoriesUrl, String resolutionsUrl, String catalogUrl, String missionsUrl) {
        // All four URLs go to the server strategy, including the missions URL that this adapter
        // never requests.
        mServer.configure(categoriesUrl, resolutionsUrl, catalogUrl, missionsUrl);
    }

    @Override
    public String getAdapterName() {
        return "Catalog";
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
            // false means the countdown ran out, which bootstrap reports as an error rather than a
            // partial success.
            if (!sync(new LocalAssetsRetrivalStrategy(mContext, mResourceHelper), new Countdown(timeoutMillis))) {
                throw new IOException("Catalog bootstrap timed out");
            }
        } catch (JSONException e) {
            throw new IOException("Invalid bootstrap catalog", e);
        } catch (RuntimeException e) {
            // Covers, for example, a ClassCastException from the casts in sync when a bootstrap
            // file holds an object where an array is expected.
            throw new IOException("Can't read bootstrap catalog", e);
        }
    }

    private boolean sync(SyncDataRetrivalStrategy strategy, Countdown countdown) throws IOException, JSONException {
        IAppRepository repository = mAppManager.getLocalRepository();

        // The cast assumes an array after unwrapping. Any other shape throws ClassCastException,
        // which only bootstrap converts to IOException.
        JSONArray jsonCategories = (JSONArray) ServerRetrivalStrategy.unwrap(strategy.getCategoriesJson(REQUEST_TIMEOUT_MS));
        List<String> categories = new ArrayList<String>(jsonCategories.length());
        for (int i = 0; i < jsonCategories.length(); i++) {
            categories.add(jsonCategories.getString(i));
        }
        if (countdown.expired()) {
            return false;
        }

        // The catalog request depends on the size picked from this list, so categories,
        // resolutions and catalog must be fetched in this order.
        SyncDataRetrivalStrategy.CatalogSize size = pickSize(
                (JSONArray) ServerRetrivalStrategy.unwrap(strategy.getResolutionsJson(REQUEST_TIMEOUT_MS)));
        if (countdown.expired()) {
            return false;
        }

        JSONObject catalog = (JSONObject) ServerRetrivalStrategy.unwrap(strategy.getCatalogJson(size, REQUEST_TIMEOUT_MS));
        JSONArray jsonApps = catalog.getJSONArray("apps");
        List<Application> apps = new ArrayList<Application>(jsonApps.length());
        for (int i = 0; i < jsonApps.length(); i++) {
            Application app = parseApp(jsonApps.getJSONObject(i));
            // Server data overwrites every field except the locally stored state, which is copied
            // over for apps already known by id.
            Application stored = repository.get(app.getID());
            if (stored != null) {
                app.setState(stored.getState());
            }
            apps.add(app);
        }
        if (countdown.expired()) {
            return false;
        }

        // Categories and apps are replaced only here, after every entry parsed, so one malformed
        // app entry leaves the old catalog intact.
        repository.setCategories(categories);
        repository.replaceAll(apps);
        for (Application app : apps) {
            // The app manager is asked to update the state of every app that was just stored.
            mAppManager.updateAppState(app);
        }
        Ln.d("Catalog synced: %d categories, %d apps (%dx%d)", categories.size(), apps.size(), size.Width, size.Height);

        List<String> thumbnails = new ArrayList<String>(apps.size());
        for (Application app : apps) {
            thumbnails.add(app.getThumbnailUri());
        }
        // The catalog is already saved at this point, so false here means only that some
        // thumbnails are still missing.
        return storeImages(strategy, mStorage, thumbnails, countdown);
    }

    /** Fetches the images that storage lacks; false when the countdown ran out first. */
    static boolean storeImages(SyncDataRetrivalStrategy strategy, IConsoleStorageProvider storage, List<String> uris,
            Countdown countdown) throws IOException {
        // Also used by MissionsSyncAdapter for mission icons. Null URIs and images already stored
        // are skipped before the countdown check, so a run where everything is cached returns true
        // even after expiry.
        for (String uri : uris) {
            if (uri == null || storage.hasImage(uri)) {
                continue;
            }
            if (countdown.expired()) {
                return false;
            }
            byte[] image = strategy.getImage(uri, false, REQUEST_TIMEOUT_MS);
            // A missing image is only logged; storage still lacks it, so the next sync asks for it
            // again.
            if (image != null) {
                storage.storeImage(uri, image);
            } else {
                Ln.w("No image at %s", uri);
            }
        }
        return true;
    }

    private SyncDataRetrivalStrategy.CatalogSize pickSize(JSONArray resolutions) throws JSONException {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Sizes are compared in portrait, with the smaller side as width, so rotating the device
        // doesn't change the choice.
        int width = Math.min(metrics.widthPixels, metrics.heightPixels);
        int height = Math.max(metrics.widthPixels, metrics.heightPixels);
        SyncDataRetrivalStrategy.CatalogSize best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < resolutions.length(); i++) {
            JSONObject resolution = resolutions.getJSONObject(i);
            int w = resolution.getInt("width");
            int h = resolution.getInt("height");
            // Sum of the side differences. On a 720x1280 screen, 480x800 scores 240+480=720 and
            // 800x1280 scores 80+0=80, so 800x1280 wins.
            int distance = Math.abs(w - width) + Math.abs(h - height);
            // Strict less-than keeps the first of equally near sizes.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new SyncDataRetrivalStrategy.CatalogSize(w, h);
            }
        }
        if (best == null) {
            // An empty list is a parse error and fails the whole sync before anything is written.
            throw new JSONException("No catalog resolutions");
        }
        return best;
    }

    private static Application parseApp(JSONObject json) throws JSONException {
        Application app = new Application();
        app.setID(json.getLong("id"));
        app.setExternalId(json.getString("externalId"));
        app.setPackage(json.getString("package"));
        app.setName(json.getString("name"));
        app.setDescription(optString(json, "description"));
        // marketApp defaults to true when absent; the other optional booleans and numbers default
        // to false or 0.
        app.setMarketApp(json.optBoolean("marketApp", true));
        app.setDownloadUrl(optString(json, "downloadUrl"));
        app.setThumbnailUri(optString(json, "thumbnail"));
        app.setCategories(optString(json, "categories"));
        app.setPromoted(json.optBoolean("promoted"));
        app.setSortOrder(json.optInt("sortOrder"));
        app.setVersionCode(json.optInt("versionCode"));
        app.setVersionName(optString(json, "versionName"));
        app.setUpdateMandatory(json.optBoolean("updateMandatory"));
        return app;
    }

    static String optString(JSONObject json, String key) {
        // Gives null for a missing key or JSON null. optString alone never returns null.
        return json.isNull(key) ? null : json.optString(key);
    }
}
