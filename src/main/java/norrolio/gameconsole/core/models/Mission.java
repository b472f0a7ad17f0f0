package norrolio.gameconsole.core.models;

import java.util.Date;

/**
 * A mission of a catalog game: unlocking the game's badge {@link #getBadgeId()} completes it and
 * grants its XP and coins. Filled by the missions sync from the missions JSON; the completed flag
 * is the player's progress.
 */
public class Mission {

    private long mID;
    private String mGameId;
    private String mBadgeId;
    private String mTitle;
    private String mBeforeDesc;
    private String mAfterDesc;
    private String mAwardDialogTitle;
    private String mAwardDialogSubtitle;
    private String mAwardDialogDescription;
    private String mIconUri;
    private int mXp;
    private int mCoins;
    private Date mCreationDate = new Date(0);
    private int mSortOrder;
    private boolean mCompleted;
    private boolean mDeprecated;

    public long getID() {
        return mID;
    }

    public void setID(long id) {
        mID = id;
    }

    /** External id of the game ({@link Application#getExternalId()}) */
    public String getGameId() {
        return mGameId;
    }

    public void setGameId(String gameId) {
        mGameId = gameId;
    }

    public String getBadgeId() {
        return mBadgeId;
    }

    public void setBadgeId(String badgeId) {
        mBadgeId = badgeId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Description shown while the mission is open */
    public String getBeforeDesc() {
        return mBeforeDesc;
    }

    public void setBeforeDesc(String beforeDesc) {
        mBeforeDesc = beforeDesc;
    }

    /** Description shown once the mission is completed */
    public String getAfterDesc() {
        return mAfterDesc;
    }

    public void setAfterDesc(String afterDesc) {
        mAfterDesc = afterDesc;
    }

    public String getAwardDialogTitle() {
        return mAwardDialogTitle;
    }

    public void setAwardDialogTitle(String awardDialogTitle) {
        mAwardDialogTitle = awardDialogTitle;
    }

    public String getAwardDialogSubtitle() {
        return mAwardDialogSubtitle;
    }

    public void setAwardDialogSubtitle(String awardDialogSubtitle) {
        mAwardDialogSubtitle = awardDialogSubtitle;
    }

    public String getAwardDialogDescription() {
        return mAwardDialogDescription;
    }

    public void setAwardDialogDescription(String awardDialogDescription) {
        mAwardDialogDescription = awardDialogDescription;
    }

    /** Where the icon is fetched from; its bytes are kept by the repository under this uri */
    public String getIconUri() {
        return mIconUri;
    }

    public void setIconUri(String iconUri) {
        mIconUri = iconUri;
    }

    public int getXp() {
        return mXp;
    }

    public void setXp(int xp) {
        mXp = xp;
    }

    public int getCoins() {
        return mCoins;
    }

    public void setCoins(int coins) {
        mCoins = coins;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Date creationDate) {
        mCreationDate = creationDate;
    }

    /** Featured order, higher first */
    public int getSortOrder() {
        return mSortOrder;
    }

    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    /** A deprecated mission can no longer be completed */
    public boolean isDeprecated() {
        return mDeprecated;
    }

    public void setDeprecated(boolean deprecated) {
        mDeprecated = deprecated;
    }

    @Override
    public String toString() {
        return "Mission[" + mID + ", game " + mGameId + ", badge " + mBadgeId + ", " + mTitle + (mCompleted ? ", completed]" : "]");
    }
}
