package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

/**
 * The player's rank, experience and coins bar.
 */
public interface IPersonalBarView extends IView {

    void setRank(int rank);

    /**
     * xp is shown as the value, and the bar is filled by progress out of max.
     */
    void setExperience(int xp, int progress, int max);

    void setCoins(int coins);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    public static interface Listener {
        void onPersonalBarClicked();
    }
}
