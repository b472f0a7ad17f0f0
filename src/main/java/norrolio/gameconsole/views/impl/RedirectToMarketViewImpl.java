/*
 * Wires the market redirect dialog's OK and cancel buttons to the listeners and fills the optional
 * special text. setRootLayout finds the buttons and, when the layout has it, the special text. It
 * then applies a typeface stored by an earlier setSpecialTypeface call; a call made after the
 * layout applies the typeface at once.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norrolio.common.mvc.BaseView;
import norrolio.common.utils.AndroidUtils;
import norrolio.common.utils.Inject;
import norrolio.gameconsole.views.IRedirectToMarketView;

import dalrodex.norrolio.gameconsole.com.R;

/**
 * The market redirect dialog, for download or for rate us. Only the rate-us layout has the special
 * text, which takes the special typeface and the player's level.
 */
public class RedirectToMarketViewImpl extends BaseView implements IRedirectToMarketView, View.OnClickListener {

    private View mOkButton;
    private View mCancelButton;
    private TextView mSpecialText;
    private Typeface mSpecialTypeface;

    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    @Inject
    public RedirectToMarketViewImpl(Context context) {
        super(context);
    }

    @Override
    public void setRootLayout(View root) {
        super.setRootLayout(root);
        mOkButton = root.findViewById(R.id.redirect_ok_button);
        mCancelButton = root.findViewById(R.id.redirect_cancel_button);
        // Null in layouts without this view; the typeface code checks for that.
        mSpecialText = (TextView) root.findViewById(R.id.rate_us_special_text);
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        // Applies a typeface that arrived before the layout.
        if (mSpecialText != null && mSpecialTypeface != null) {
            mSpecialText.setTypeface(mSpecialTypeface);
        }
    }

    /**
     * May come before the layout; it is applied when the layout is set.
     */
    @Override
    public void setSpecialTypeface(Typeface typeface) {
        mSpecialTypeface = typeface;
        if (mSpecialText != null) {
            mSpecialText.setTypeface(typeface);
        }
    }

    @Override
    public void setRateLevel(int level) {
        // The format string takes the level as its only argument.
        mSpecialText.setText(AndroidUtils.usFormat(mContext.getString(R.string.rate_us_special_text), level));
    }

    @Override
    public void addListener(Listener listener) {
        // There is no duplicate check here, so a listener added twice is called twice per click.
        mListeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onClick(View v) {
        // Each listener gets the call matching the clicked button; other views produce no call.
        for (Listener listener : mListeners) {
            if (v == mOkButton) {
                listener.onRedirectOkClicked();
            } else if (v == mCancelButton) {
                listener.onRedirectCancelClicked();
            }
        }
    }
}
