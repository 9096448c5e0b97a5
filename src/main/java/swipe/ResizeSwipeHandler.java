/*
 * Shrinks and moves the target by changing its real layout size and bounds, so the layout itself
 * changes. It needs RelativeLayout parameters on the target and a nonzero scale set before
 * geometry or scaling is used.
 */
package swipe;

import android.view.View;
import android.widget.RelativeLayout;

public class ResizeSwipeHandler extends SwipeHandler {

    public final RelativeLayout.LayoutParams params;

    public ResizeSwipeHandler(View target, View container) {
        super(target, container);
        params = (RelativeLayout.LayoutParams) target.getLayoutParams();
    }

    @Override
    public int getExpandedHeight() {
        // Gives the space freed by shrinking plus the margin. For example, a height of 400, scaleY
        // 2 and marginY 20 give 400 × 0.5 + 20 = 220.
        final float expandedHeight = getHeight()
                * (1 - 1 / this.getScaleY()) + this.getMarginY();

        return (int) expandedHeight;
    }

    @Override
    public int getExpandedWidth() {
        final float expandedWidth = getWidth()
                * (1 - 1 / this.getScaleX()) + this.getMarginX();

        return (int) expandedWidth;
    }

    @Override
    public boolean isNearLeft() {
        // True when the left edge, minus the margin, is within the first 5% of the container
        // width.
        return ((getTarget().getLeft() - getMarginX()) < getContainer().getWidth() * 0.05);
    }

    @Override
    public boolean isNearRight() {
        // True when the left edge, minus the margin, is past 75% of the container width.
        return ((getTarget().getLeft() - getMarginX()) > getContainer().getWidth() * 0.75);
    }

    @Override
    public boolean isAtBottom() {
        // The bottom edge plus the margin must match the container height exactly.
        return getTarget().getBottom() + getMarginY() == getContainer()
                .getHeight();
    }

    @Override
    public boolean isAtRightEdge() {
        // Within 10 pixels of the container's right side, after the margin.
        return getContainer().getWidth() - getTarget().getRight() - getMarginX() < 10;
    }

    @Override
    public void applyPosition(float ratio) {
        // The value from computeLeft is used as the new right edge, and the view extends leftward
        // by params.width. For example, width 300, marginX 40 and ratio 0.5 give right = 280.
        int newRight = computeLeft(ratio);
        int newLeft = newRight - params.width;
        int newTop = getTarget().getTop();
        int newBottom = newTop + params.height;
        getTarget().layout(newLeft, newTop, newRight, newBottom);
    }

    @Override
    public void applyScale(float ratio) {
        // A ratio of 0 keeps the full size. For example, width 300, scaleX 2 and ratio 1 give a
        // width of 150.
        params.width = (int) (getWidth() * (1 - ratio / this
                .getScaleX()));
        params.height = (int) (getHeight() * (1 - ratio / this
                .getScaleY()));
        getTarget().setLayoutParams(params);
    }

    public final int computeLeft(float ratio) {
        return (int) (getWidth() - this.getMarginX() * ratio);
    }

}
