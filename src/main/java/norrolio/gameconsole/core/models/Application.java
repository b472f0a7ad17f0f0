package norrolio.gameconsole.core.models;

/**
 * A game of the catalog (not android.app.Application). Filled by the catalog sync from the
 * catalog JSON; its State follows the device (see IAppManager.updateAppState).
 */
public class Application {

    public enum State {
        /** Not on the device: can be installed from the market or downloaded */
        Remote,
        /** Being downloaded (non-market apps) */
        Downloading,
        /** On the device and up to date */
        Installed,
        /** On the device, but the catalog has a newer version code */
        Updatable
    }

    private long mID;
    private String mExternalId;
    private String mPackage;
    private String mName;
    private String mDescription;
    private boolean mMarketApp;
    private String mDownloadUrl;
    private String mThumbnailUri;
    private String mCategories;
    private boolean mPromoted;
    private int mSortOrder;
    private int mVersionCode;
    private String mVersionName;
    private boolean mUpdateMandatory;
    private State mState = State.Remote;

    /** Catalog id of the game (the repository's key) */
    public long getID() {
        return mID;
    }

    public void setID(long id) {
        mID = id;
    }

    /** Game id used by the server and by {@link Mission#getGameId()} */
    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String externalId) {
        mExternalId = externalId;
    }

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String packageName) {
        mPackage = packageName;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /** True when the game is installed from the market, false when it is downloaded from {@link #getDownloadUrl()} */
    public boolean isMarketApp() {
        return mMarketApp;
    }

    public void setMarketApp(boolean marketApp) {
        mMarketApp = marketApp;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    /** Where the thumbnail is fetched from; its bytes are kept by the repository under this uri */
    public String getThumbnailUri() {
        return mThumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        mThumbnailUri = thumbnailUri;
    }

    /** Catalog categories of the game, comma separated */
    public String getCategories() {
        return mCategories;
    }

    public void setCategories(String categories) {
        mCategories = categories;
    }

    public boolean isInCategory(String category) {
        if (mCategories == null || category == null) {
            return false;
        }
        for (String c : mCategories.split(",")) {
            if (c.trim().equals(category)) {
                return true;
            }
        }
        return false;
    }

    /** Shown in the promoted games (the catalog's first filter) */
    public boolean isPromoted() {
        return mPromoted;
    }

    public void setPromoted(boolean promoted) {
        mPromoted = promoted;
    }

    /** Position in the catalog, ascending */
    public int getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    /** Latest version code of the game in the catalog */
    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    /** Latest version name of the game in the catalog, e.g. "1.2.30" */
    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    /** Whether updating to the latest version is mandatory */
    public boolean isUpdateMandatory() {
        return mUpdateMandatory;
    }

    public void setUpdateMandatory(boolean updateMandatory) {
        mUpdateMandatory = updateMandatory;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    @Override
    public String toString() {
        return "Application[" + mID + ", " + mExternalId + ", " + mPackage + ", " + mState + "]";
    }
}
