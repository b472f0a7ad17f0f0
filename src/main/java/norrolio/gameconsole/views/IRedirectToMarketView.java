package norrolio.gameconsole.views;

import android.graphics.Typeface;

import norrolio.common.mvc.IView;

/**
 * The market redirect dialog (download or rate us): an OK and a cancel button.
 */
public interface IRedirectToMarketView extends IView {

    void setSpecialTypeface(Typeface typeface);

    /**
     * Shows the level in the rate-us special text.
     */
    void setRateLevel(int level);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    public static interface Listener {
        void onRedirectOkClicked();

        void onRedirectCancelClicked();
    }
}
