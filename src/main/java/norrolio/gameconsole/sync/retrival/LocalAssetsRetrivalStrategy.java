/*
 * Implements the sync data retrieval strategy by reading bundled asset files through the resource
 * helper instead of a server. Categories, resolutions and missions each come from one fixed JSON
 * asset. The catalog path is built from the requested size, and images are read from assets by the
 * uri they are given.
 */
package norrolio.gameconsole.sync.retrival;

import android.content.Context;

import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Ln;
import norrolio.gameconsole.common.IResourceHelper;

/**
 * Serves sync data from assets bundled under dalrodex_bootstrap instead of a server. Every
 * timeout argument is ignored.
 */
public class LocalAssetsRetrivalStrategy implements SyncDataRetrivalStrategy {

    private final IResourceHelper mResourceHelper;
    private static final String DALRODEX_BOOTSTRAP_FOLDER = "dalrodex_bootstrap";
    private static final String BOOTSTRAP_CATEGORIES_FILE = "dalrodex_bootstrap/categories.json";
    private static final String BOOTSTRAP_RESOLUTIONS_FILE = "dalrodex_bootstrap/resolutions.json";
    private static final String BOOTSTRAP_MISSIONS_FILE = "dalrodex_bootstrap/missions.json";
    private static final String BOOTSTRAP_CATALOG_PATH = "dalrodex_bootstrap/catalogs";

    /**
     * Only the resource helper is kept; the context is not stored.
     */
    public LocalAssetsRetrivalStrategy(Context context, IResourceHelper resourceHelper) {
        mResourceHelper = resourceHelper;
    }

    @Override
    public String getCategoriesJson(int timeout) {
        Ln.d("Retrieving categories from: %s", BOOTSTRAP_CATEGORIES_FILE);
        return mResourceHelper.readAsset(BOOTSTRAP_CATEGORIES_FILE);
    }

    @Override
    public String getResolutionsJson(int timeout) {
        Ln.d("Retrieving resolutions from: %s", BOOTSTRAP_RESOLUTIONS_FILE);
        return mResourceHelper.readAsset(BOOTSTRAP_RESOLUTIONS_FILE);
    }

    @Override
    public String getCatalogJson(CatalogSize size, int timeout) {
        // The path is built from the size's Width and Height. For example, 480 and 800 give
        // dalrodex_bootstrap/catalogs/480/800.
        String catalogFile = AndroidUtils.usFormat("%s/%s/%s", BOOTSTRAP_CATALOG_PATH, size.Width, size.Height);
        Ln.d("Retrieving catalog from: %s", catalogFile);

        return mResourceHelper.readAsset(catalogFile);
    }

    @Override
    public String getMissionsJson(int timeout) {
        Ln.d("Retrieving missions from: %s", BOOTSTRAP_MISSIONS_FILE);
        return mResourceHelper.readAsset(BOOTSTRAP_MISSIONS_FILE);
    }

    /**
     * The uri is used as the asset path as given, and noCache has no effect because nothing is
     * fetched remotely.
     */
    @Override
    public byte[] getImage(String uri, boolean noCache, int timeout) {
        return mResourceHelper.readImageFromAssets(uri);
    }

    /**
     * Returns 0 because there is no server clock to report.
     */
    @Override
    public long getServerCurrentTimestamp() {
        return 0;
    }
}
