package norrolio.gameconsole.views;

import android.graphics.Bitmap;

import norrolio.common.mvc.IView;

/**
 * One game's page: title, description, image, a play or install button and a button back to all
 * games.
 */
public interface IGamePageView extends IView {

    void setGameTitle(String title);

    void setGameDescription(String description);

    void setGameImage(Bitmap image);

    /**
     * True shows the play button, false the install button.
     */
    void setGameInstalled(boolean installed);

    void setShowLoading(boolean show);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    public static interface Listener {
        void onGameActionClicked();

        void onAllGamesClicked();
    }
}
