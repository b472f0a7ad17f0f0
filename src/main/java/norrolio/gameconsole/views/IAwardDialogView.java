/*
 * Declares what an award dialog view must offer. It fills in the award or level-up message with
 * coin and bonus figures, and chooses which buttons appear and whether the confirm button reads
 * Next or Close. It notifies registered listeners of button, close and back presses, and it can
 * hand off to the guided tour.
 */
package norrolio.gameconsole.views;

import android.graphics.Bitmap;

import norrolio.common.mvc.IView;

/**
 * View interface for showing alert dialog
 */
public interface IAwardDialogView extends IView {
    /**
     * Each constant is a separate bit, so several can be combined with OR into one int; MORE|SHARE
     * is 3 and all three together give 7.
     */
    public static final int MORE = 1;
    public static final int SHARE = 2;
    public static final int CLOSE = 4;

    void setConfirmButtonVisibility(int visibility);

    enum ConfirmButtonState {
        Next,
        Close
    }

    public void showGuidedTour();

    void setConfirmButtonState(ConfirmButtonState state);

    void setAwardDialogButtonState(int buttonState);

    public void setLevelUpBonusCoins(int bonusCoins);

    //set the 2 lines that come above level number
    public void setMessageFields(String titleText, String firstTextString, String secondTextString, int xpEarned, Bitmap bitmapFromFile, int backgroundDrawableResId);

    public void setMessageFieldsWhenLevelUp(int levelNumber, String levelUpText, Bitmap bitmap);

    public void setVisibility(int visibility);

    public void onBackPressed();

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    void setMissionDialogCoins(int coinsEarned, int bonusCoins, int bonusPercent);

    public interface Listener {

        void onMoreButtonClicked();

        void onShareButtonClicked();

        void onNextOrCloseButtonClicked();

        void onXButtonClicked();

        void onBackClicked();
    }
}
