package norrolio.common.mvc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import dalrodex.norrolio.gameconsole.com.R;
import norrolio.common.utils.Inject;

/**
 * Base of the views: keeps the context it was made with and the root layout, shows status texts
 * as toasts and messages as dialogs. Closing finishes the activity the view was made with; a view
 * made with another context is taken off its parent instead.
 */
public class BaseView implements IView {
    protected Context mContext;
    private View mRootLayout;

    @Inject
    public BaseView(Context context) {
        mContext = context;
    }

    @Override
    public void setRootLayout(View rootLayout) {
        mRootLayout = rootLayout;
    }

    @Override
    public View getRootLayout() {
        return mRootLayout;
    }

    @Override
    public void removeFromParent() {
        if (mRootLayout != null && mRootLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootLayout.getParent()).removeView(mRootLayout);
        }
    }

    @Override
    public void close() {
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        } else {
            removeFromParent();
        }
    }

    @Override
    public void closeWithResult(int resultCode) {
        if (mContext instanceof Activity) {
            ((Activity) mContext).setResult(resultCode);
        }
        close();
    }

    @Override
    public void setStatusText(int textId) {
        setStatusText(mContext.getString(textId));
    }

    public void setStatusText(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /** A message with an OK button when ok is set. */
    public void showMessage(Activity owner, String title, String text, boolean ok) {
        AlertDialog.Builder builder = createBuilder(owner, title, text);
        if (ok) {
            builder.setPositiveButton(R.string.OK, null);
        }
        builder.show();
    }

    public void showMessage(Activity owner, String title, String text,
                            DialogInterface.OnClickListener onButton1, boolean showCancelButton) {
        AlertDialog.Builder builder = createBuilder(owner, title, text);
        builder.setPositiveButton(R.string.OK, onButton1);
        if (showCancelButton) {
            builder.setNegativeButton(R.string.Cancel, null);
        }
        builder.show();
    }

    /** With tellMeLater the user may also dismiss the question without answering. */
    public void showYesNoMessage(Activity owner, String title, String text,
                                 DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo,
                                 boolean tellMeLater) {
        createBuilder(owner, title, text)
                .setPositiveButton(android.R.string.yes, onYes)
                .setNegativeButton(android.R.string.no, onNo)
                .setCancelable(tellMeLater)
                .show();
    }

    /** buttons holds the texts of the first and, when given, the second button. */
    public void showCustomMessage(Activity owner, String title, String text, ArrayList<String> buttons,
                                  DialogInterface.OnClickListener onButton1, DialogInterface.OnClickListener onButton2,
                                  boolean tellMeLater) {
        AlertDialog.Builder builder = createBuilder(owner, title, text);
        builder.setPositiveButton(buttons.get(0), onButton1);
        if (buttons.size() > 1) {
            builder.setNegativeButton(buttons.get(1), onButton2);
        }
        builder.setCancelable(tellMeLater).show();
    }

    private AlertDialog.Builder createBuilder(Activity owner, String title, String text) {
        return new AlertDialog.Builder(owner).setTitle(title).setMessage(text);
    }
}
