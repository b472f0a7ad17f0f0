package norrolio.gameconsole.services;

/**
 * Holds the part of the guided tour that is running now (shared by the catalog and the award dialog).
 */
public class GuidedTourManagerImpl implements IGuidedTourManager {

    private volatile int mPart = NONE;

    @Override
    public void setPart(int part) {
        mPart = part;
    }

    @Override
    public int getPart() {
        return mPart;
    }
}
