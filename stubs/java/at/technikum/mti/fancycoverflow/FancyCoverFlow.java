// Stand-in for FancyCoverFlow: a horizontal cover flow built on android.widget.Gallery. Children
// shrink and fade the further their centre is from the gallery's centre.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {
    /**
     * Fixed values in this stub; the real FancyCoverFlow lets callers set the unselected scale and
     * alpha (setUnselectedScale, setUnselectedAlpha).
     */
    private static final float MIN_SCALE = 0.75f;
    private static final float MIN_ALPHA = 0.5f;

    public FancyCoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        float centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f + getPaddingLeft();
        float childCentre = child.getLeft() + child.getWidth() / 2f;
        float distance = centre <= 0 ? 0 : Math.min(1f, Math.abs(childCentre - centre) / centre);
        float scale = 1f - (1f - MIN_SCALE) * distance;
        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1f - (1f - MIN_ALPHA) * distance);
        t.getMatrix().setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }

    /** Layout parameters for the cover flow's items. */
    public static class LayoutParams extends Gallery.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
