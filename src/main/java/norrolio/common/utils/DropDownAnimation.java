package norrolio.common.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height from 0 to a dimension resource (expand) or back to 0 (collapse).
 */
public class DropDownAnimation extends Animation {
    private final View mTarget;
    private final boolean mExpand;
    private final int mHeight;

    public DropDownAnimation(View target, boolean expand, int dimenResId) {
        mTarget = target;
        mExpand = expand;
        mHeight = target.getResources().getDimensionPixelSize(dimenResId);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float fraction = mExpand ? interpolatedTime : 1f - interpolatedTime;
        mTarget.getLayoutParams().height = (int) (mHeight * fraction);
        mTarget.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
