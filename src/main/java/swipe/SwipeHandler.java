/*
 * Holds the target view, its container, margins, a cached size and the scale divisors shared by
 * both swipe strategies. Subclasses supply the geometry tests and the way position and scale are
 * applied. setScaleX and setScaleY must be given nonzero values before the subclasses divide by
 * them. setHeight and setWidth require RelativeLayout parameters on the target.
 */
package swipe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Abstract class for classes that handle the use case of swiping and translating, scaleing a View.
 */
public abstract class SwipeHandler {
    /**
     * The view being swiped and resized.
     */
    public final View target;
    /**
     * The view whose size the edge and half-screen tests compare against.
     */
    public final View container;
    public int marginY;
    public int marginX;
    public int height;
    public int width;
    public float scaleX;
    public float scaleY;

    public SwipeHandler(View target, View container) {
        this.target = target;
        this.container = container;
    }


    public int getMarginY() {
        return marginY;
    }

    public int getMarginX() {
        return marginX;
    }

    public int getHeight() {
        // Zero means the size is not yet known, so the measured height is read again on each call
        // until it becomes nonzero. After that, the cached value is kept even if the view is
        // measured again.
        if (height == 0) height = target.getMeasuredHeight();
        return height;
    }

    public int getWidth() {
        if (width == 0) width = target.getMeasuredWidth();
        return width;
    }

    public abstract int getExpandedHeight();

    public abstract int getExpandedWidth();

    public View getContainer() {
        return container;
    }

    public View getTarget() {
        return target;
    }

    public abstract void applyPosition(float position);

    public abstract void applyScale(float position);

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public abstract boolean isNearLeft();

    public abstract boolean isNearRight();

    public abstract boolean isAtBottom();

    public abstract boolean isAtRightEdge();

    public boolean isInTopHalf() {
        // Uses getY, which includes translation. isAtTop uses getTop, which does not.
        return (target.getY() + target.getHeight() * 0.5f) < container.getHeight() * 0.5;
    }

    public boolean isAtTop() {
        return target.getTop() == 0;
    }

    public void setMarginY(int margin) {
        this.marginY = Math.round(margin);
    }

    public void setMarginX(int margin) {
        this.marginX = Math.round(margin);
    }

    public void setHeight(int height) {
        // Values of zero or less are ignored, which leaves both the cached height and the layout
        // parameters unchanged.
        if (height > 0) {
            this.height = height;
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
            params.height = height;
            target.setLayoutParams(params);
        }
    }

    public void setWidth(int width) {
        if (width > 0) {
            this.width = width;
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
            params.width = width;
            target.setLayoutParams(params);
        }
    }

    /**
     * Subclasses use this value as a divisor, so a value of zero leads to infinite or NaN results.
     */
    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

}
