package norrolio.common.mvc;

import android.view.View;

/**
 * A screen part a controller drives: its root layout, a status line and closing.
 */
public interface IView {
    void setRootLayout(View rootLayout);

    View getRootLayout();

    /** Detaches the root layout from the view group holding it. */
    void removeFromParent();

    void close();

    void closeWithResult(int resultCode);

    void setStatusText(int textId);
}
