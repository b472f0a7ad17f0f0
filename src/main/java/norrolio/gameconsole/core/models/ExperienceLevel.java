/*
 * A plain holder of one player rank's values (name, rank number, required experience, icon uri,
 * bonus percent and a rate-us flag), with a getter and setter for each and no checks on what is
 * set.
 */
package norrolio.gameconsole.core.models;

/**
 * A player rank, read from assets/ranks.json.
 */
public class ExperienceLevel {

    private String mName;
    private int mRank;
    private int mRequiredExperience;
    private String mIconUri;
    private int mBonusPercent;
    private boolean mShowRateUs;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public int getRequiredExperience() {
        return mRequiredExperience;
    }

    public void setRequiredExperience(int requiredExperience) {
        mRequiredExperience = requiredExperience;
    }

    public String getIconUri() {
        return mIconUri;
    }

    public void setIconUri(String iconUri) {
        mIconUri = iconUri;
    }

    public int getBonusPercent() {
        return mBonusPercent;
    }

    public void setBonusPercent(int bonusPercent) {
        mBonusPercent = bonusPercent;
    }

    public boolean isShowRateUs() {
        return mShowRateUs;
    }

    public void setShowRateUs(boolean showRateUs) {
        mShowRateUs = showRateUs;
    }

    @Override
    public String toString() {
        // Joins rank and name with one space, so rank 3 named Gold prints as "3 Gold"; a null name
        // prints as "null".
        return mRank + " " + mName;
    }
}
