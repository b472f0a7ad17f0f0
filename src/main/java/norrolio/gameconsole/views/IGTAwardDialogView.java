/*
 * Declares a paged guided-tour view that steps forward and back through screens and reports the
 * current index. It is told whether it was launched from a game or from Dalrodex, and it notifies
 * listeners of next, back and completion.
 */
package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

/**
 * View interface for showing guided tour (FTUE)
 */
public interface IGTAwardDialogView extends IView {
    int WELCOME_SCREEN_INDEX = 0;
    int XP_SCREEN_INDEX = 1;
    int COINS_SCREEN_INDEX = 2;
    int OPEN_MISSION_WALL = 3;

    public enum LaunchMode {
        Game,
        Dalrodex
    }

    public void setLaunchMode(LaunchMode launchMode);

    public void showPrevious();

    public void showNext();

    public int getCurrentViewIndex();

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public interface Listener {
        void onWizardCompleted();

        void onNextClicked();

        void onBackClicked();
    }
}
