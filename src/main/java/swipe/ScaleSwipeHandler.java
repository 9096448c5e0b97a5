/*
 * Shrinks the target with view scale transforms around a pivot near its bottom-right corner.
 * Layout bounds stay as they are, so the expanded size is just the stored size.
 */
package swipe;

import android.view.View;

public class ScaleSwipeHandler extends SwipeHandler {

    public ScaleSwipeHandler(View target, View container) {
        super(target, container);
    }

    @Override
    public int getExpandedHeight() {
        return getTarget().getHeight();
    }

    @Override
    public int getExpandedWidth() {
        return getWidth();
    }

    @Override
    public boolean isNearLeft() {
        // Measures from the right edge: true below 60% of the container width, after the margin.
        return (getTarget().getRight() - this.getMarginX()) < getContainer().getWidth() * 0.6;
    }

    @Override
    public boolean isNearRight() {
        // True when the right edge, minus the margin, exceeds 125% of the container width. This is
        // only reachable while the view is pushed beyond the container.
        return (getTarget().getRight() - this.getMarginX()) > getContainer().getWidth() * 1.25;
    }

    @Override
    public boolean isAtBottom() {
        return getTarget().getBottom() == getContainer().getHeight();
    }

    @Override
    public boolean isAtRightEdge() {
        return getTarget().getRight() == getContainer().getWidth();
    }

    @Override
    public void applyPosition(float ratio) {
        // The ratio is ignored here. The pivot is placed inside the bottom-right corner by the
        // margins, so scaling shrinks toward that point.
        getTarget().setPivotX(
                getTarget().getWidth() - this.getMarginX());
        getTarget().setPivotY(
                getTarget().getHeight() - this.getMarginY());
    }

    @Override
    public void applyScale(float ratio) {
        // For example, ratio 1 with scaleX 2 gives a scale of 0.5.
        getTarget().setScaleX(1 - ratio / this.getScaleX());
        getTarget().setScaleY(1 - ratio / this.getScaleY());
    }
}
