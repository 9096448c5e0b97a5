/*
 * Geometry helpers for RectF values that map page-space selection rectangles into view space,
 * optionally after cropping page margins given as fractions. Each method builds a new RectF, so
 * the input rectangles are left unchanged.
 */
package app.reader2;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

public class RectMath {

    /**
     * Clamp rectangle to bounds
     */
    public RectF clampToBounds(RectF rect, RectF bounds) {
        // Each edge is clamped on its own, so a rect lying wholly outside bounds can come back
        // inverted: left 10 and right 20 against bounds 0..5 give left 10 and right 5.
        RectF ret = new RectF(rect);
        if (ret.left < bounds.left) {
            ret.left = bounds.left;
        }
        if (ret.top < bounds.top) {
            ret.top = bounds.top;
        }
        if (ret.right > bounds.right) {
            ret.right = bounds.right;
        }
        if (ret.bottom > bounds.bottom) {
            ret.bottom = bounds.bottom;
        }
        return ret;
    }

    /**
     * Returns the largest rect with the selection's aspect ratio centred in real. A 100x50
     * selection in real 0,0,200,200 is scaled by 2 to give 0,50,200,150.
     */
    public RectF centerCrop(RectF selection, RectF real) {
        final RectF mSelection = new RectF(selection);
        final RectF mReal = new RectF(real);

        final PointF mRealC = new PointF(mReal.centerX(), mReal.centerY());
        final PointF mSelectionC = new PointF(mSelection.centerX(), mSelection.centerY());

        mSelection.offset(mRealC.x - mSelectionC.x, mRealC.y - mSelectionC.y);

        final float factor;
        // Whichever side is relatively longer than real's sets the factor, so the other side ends
        // up no larger than real's.
        if (mSelection.height() / mSelection.width() > mReal.height() / mReal.width()) {
            factor = mSelection.height() / mReal.height();
        } else
            factor = mSelection.width() / mReal.width();

        final Matrix releaseMatrix = new Matrix();
        releaseMatrix.setScale(1.f / factor, 1.f / factor, mRealC.x, mRealC.y);
        releaseMatrix.mapRect(mSelection);

        return mSelection;
    }

    public RectF scaleRect(RectF rect, RectF page, RectF view, float zoom) {
        // Scales by the page-to-view ratio on each axis, then divides by zoom, with zoom 0 treated
        // as 1. Page width 100, view width 200 and zoom 2 map left 10 to 10.
        final float cellW = view.width() / page.width();
        final float cellH = view.height() / page.height();
        final float scale = zoom == 0 ? 1 : zoom;

        RectF ret = new RectF();
        ret.left = rect.left * cellW / scale;
        ret.top = rect.top * cellH / scale;
        ret.right = rect.right * cellW / scale;
        ret.bottom = rect.bottom * cellH / scale;
        return ret;
    }

    public boolean isDisjoint(RectF rect1, RectF rect2) {
        // Strict comparisons mean that rects sharing an edge count as overlapping.
        return rect1.top > rect2.bottom || rect1.bottom < rect2.top ||
                rect1.left > rect2.right || rect1.right < rect2.left;
    }

    /**
     * Crop values are fractions of the page size. The rect is clamped to the uncropped area,
     * shifted so that area starts at 0, and scaled so the area fills the view. For page and view
     * 100 wide with left and right crop 0.1, cellW is 1.25, so left 5, right 50 becomes 10..50,
     * then 0..40, then 0..50.
     */
    public RectF cropAndClamp(RectF rect,
                              final RectF page,
                              final RectF view,
                              final float leftCrop, final float topCrop,
                              final float rightCrop, final float bottomCrop) {

        RectF ret = new RectF();

        // calculate offsets & scales
        final float cropOffX = leftCrop;
        final float cropOffY = topCrop;
        final float cropScaleX = (1 - leftCrop - rightCrop);
        final float cropScaleY = (1 - topCrop - bottomCrop);

        final float cellW = view.width() / (page.width() * cropScaleX);
        final float cellH = view.height() / (page.height() * cropScaleY);

        // crop selection rectangle
        RectF tmp = new RectF(rect);
        // A rect wholly outside the uncropped area collapses to a point, and the offset below
        // still moves that point to the negative crop origin.
        if (tmp.right < page.width() * cropOffX || tmp.left > page.width() * (1 - rightCrop)
                || tmp.top > page.height() * (1 - bottomCrop) ||
                tmp.bottom < page.height() * cropOffY) {
            tmp.set(0, 0, 0, 0);
        } else {
            if (tmp.left < page.width() * cropOffX)
                tmp.left = page.width() * cropOffX;
            if (tmp.top < page.height() * cropOffY)
                tmp.top = page.height() * cropOffY;
            if (tmp.right > page.width() * (1 - rightCrop))
                tmp.right = page.width() * (1 - rightCrop);
            if (tmp.bottom > page.height() * (1 - bottomCrop))
                tmp.bottom = page.height() * (1 - bottomCrop);
        }

        // adjust offsets
        tmp.offset(-cropOffX * page.width(), -cropOffY * page.height());

        // re-scale rectangle
        ret.left = tmp.left * cellW;
        ret.top = tmp.top * cellH;
        ret.right = tmp.right * cellW;
        ret.bottom = tmp.bottom * cellH;
        return ret;
    }

    /**
     * Same mapping as cropAndClamp, except that a rect overlapping the uncropped area is not
     * clamped, so any part outside that area maps beyond the view edges.
     */
    public RectF cropOrEmpty(RectF rect,
                              final RectF page,
                              final RectF view,
                              final float leftCrop, final float topCrop,
                              final float rightCrop, final float bottomCrop) {

        RectF ret = new RectF();

        // calculate offsets & scales
        final float cropOffX = leftCrop;
        final float cropOffY = topCrop;
        final float cropScaleX = (1 - leftCrop - rightCrop);
        final float cropScaleY = (1 - topCrop - bottomCrop);

        final float cellW = view.width() / (page.width() * cropScaleX);
        final float cellH = view.height() / (page.height() * cropScaleY);

        // crop selection rectangle
        RectF tmp = new RectF(rect);
        if (tmp.right < page.width() * cropOffX || tmp.left > page.width() * (1 - rightCrop)
                || tmp.top > page.height() * (1 - bottomCrop) ||
                tmp.bottom < page.height() * cropOffY) {
            tmp.set(0, 0, 0, 0);
        }

        // adjust offsets
        tmp.offset(-cropOffX * page.width(), -cropOffY * page.height());

        // re-scale rectangle
        ret.left = tmp.left * cellW;
        ret.top = tmp.top * cellH;
        ret.right = tmp.right * cellW;
        ret.bottom = tmp.bottom * cellH;
        return ret;
    }
}
