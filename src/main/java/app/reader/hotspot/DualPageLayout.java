/*
 * Places hotspot rectangles over a two-page spread shown by a DoublePageView, both to hit-test
 * touches and to draw them. Hotspots are held in two lists, one per page, each in that page's
 * reference coordinates. For each page, findPageAt and drawPages build a matrix that scales those
 * coordinates by the fitted page width, moves them to the page's place in the spread and then
 * applies the view's status matrix. setViewSize stores the view size that drawPages reads to
 * choose the portrait offset, so it should run before drawing.
 */
package app.reader.hotspot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.reader.DoublePageView;
import app.reader.ZoomImageView;
import app.reader2.RectMath;

import java.util.List;

public class DualPageLayout implements PageLayout {
    /**
     * Hotspots of the left page, in that page's reference units; a null or empty list skips the
     * left page in both hit-testing and drawing. The first entry's reference size is used for the
     * whole list.
     */
    public List<Hotspot> leftPages;
    public List<Hotspot> rightPages;
    /**
     * Horizontal offset added to the draw translation only in portrait, meaning a view taller than
     * wide; findPageAt does not use it.
     */
    public final int spacing;
    /**
     * Both stay 0 until setViewSize runs, and 0 by 0 does not count as portrait.
     */
    public int viewWidth, viewHeight;

    public DualPageLayout(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public Hotspot findPageAt(float x, float y, ZoomImageView imageView) {
        // The cast means this layout only works with a DoublePageView; any other ZoomImageView
        // throws ClassCastException here.
        DoublePageView dualPageView = (DoublePageView) imageView;
        // Area of the whole spread drawable within the view, as returned by RectMath.centerCrop;
        // its left edge anchors the left page and its right edge anchors the right page.
        RectF imageBounds = new RectMath().centerCrop(new RectF(0, 0,
                dualPageView.getDrawable().getIntrinsicWidth(),
                dualPageView.getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, dualPageView.getWidth(), dualPageView.getHeight()));

        if (dualPageView.getLeftPageSize() != null && leftPages != null && !leftPages.isEmpty()) {
            // Reference size comes from the first hotspot. A refWidth of 0, which is what the
            // parser leaves when no map size was read, falls back to the page size the view
            // reports.
            float width = leftPages.get(0).getRefWidth();
            float height = leftPages.get(0).getRefHeight();
            if (width == 0) {
                width = dualPageView.getLeftPageSize()[0];
                height = dualPageView.getLeftPageSize()[1];
            }

            // The page is fitted into half the view's width, then moved to the spread's top-left
            // corner.
            RectF pageBounds = new RectMath().centerCrop(new RectF(0, 0, width, height),
                    new RectF(0, 0, dualPageView.getWidth() / 2, dualPageView.getHeight()));
            pageBounds.offsetTo(imageBounds.left, imageBounds.top);

            Matrix matrix = new Matrix();
            // Uniform scale taken from the width alone. For example, refWidth 1000 fitted to 500
            // pixels gives 0.5, so a hotspot at (100, 200, 300, 400) maps to (50, 100, 150, 200)
            // before the translation and the status matrix.
            matrix.postScale(pageBounds.width() / width, pageBounds.width() / width);
            matrix.postTranslate(pageBounds.left, pageBounds.top);
            // Post order applies the scale first, then the placement, then the view's status
            // matrix last, so the result is compared against x and y in view coordinates.
            matrix.postConcat(dualPageView.getStatusMatrixForAll());

            // The first hotspot in list order whose mapped box holds the point wins, and the left
            // page is tested before the right.
            for (Hotspot hotspot : leftPages) {
                RectF bounds = new RectF();
                matrix.mapRect(bounds, hotspot.getBounds());
                if (bounds.contains(x, y)) {
                    return hotspot;
                }
            }
        }

        if (dualPageView.getRightPageSize() != null && rightPages != null && !rightPages.isEmpty()) {
            float width = rightPages.get(0).getRefWidth();
            float height = rightPages.get(0).getRefHeight();
            if (width == 0) {
                width = dualPageView.getRightPageSize()[0];
                height = dualPageView.getRightPageSize()[1];
            }

            RectF pageBounds = new RectMath().centerCrop(new RectF(0, 0, width, height),
                    new RectF(0, 0, dualPageView.getWidth() / 2, dualPageView.getHeight()));
            // The right page is aligned to the spread's right edge instead of its left edge.
            pageBounds.offsetTo(imageBounds.right - pageBounds.width(), imageBounds.top);

            Matrix matrix = new Matrix();
            matrix.postScale(pageBounds.width() / width, pageBounds.width() / width);
            matrix.postTranslate(pageBounds.left, pageBounds.top);
            matrix.postConcat(dualPageView.getStatusMatrixForAll());

            for (Hotspot hotspot : rightPages) {
                RectF bounds = new RectF();
                matrix.mapRect(bounds, hotspot.getBounds());
                if (bounds.contains(x, y)) {
                    return hotspot;
                }
            }
        }
        // Returned when there is no page data, or no hotspot on either page holds the point.
        return null;
    }

    @Override
    public void drawPages(Canvas canvas, ZoomImageView imageView, int deltaX) {
        DoublePageView dualPageView = (DoublePageView) imageView;
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        RectF imageBounds = new RectMath().centerCrop(new RectF(0, 0,
                dualPageView.getDrawable().getIntrinsicWidth(),
                dualPageView.getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, dualPageView.getWidth(), dualPageView.getHeight()));

        if (dualPageView.getLeftPageSize() != null && leftPages != null && !leftPages.isEmpty()) {
            // save and restore bound the setMatrix below, so it does not carry into later drawing
            // on this canvas.
            canvas.save();
            float width = leftPages.get(0).getRefWidth();
            float height = leftPages.get(0).getRefHeight();
            if (width == 0) {
                width = dualPageView.getLeftPageSize()[0];
                height = dualPageView.getLeftPageSize()[1];
            }

            RectF pageBounds = new RectMath().centerCrop(new RectF(0, 0, width, height),
                    new RectF(0, 0, dualPageView.getWidth() / 2, dualPageView.getHeight()));
            pageBounds.offsetTo(imageBounds.left, imageBounds.top);

            Matrix matrix = new Matrix();
            matrix.postScale(pageBounds.width() / width, pageBounds.width() / width);
            // In portrait the page is pushed right by spacing; deltaX shifts it left in both
            // cases. The vertical offset uses the spread's top, not the fitted page's top.
            if (viewHeight > viewWidth) {
                matrix.postTranslate(pageBounds.left + spacing - deltaX, imageBounds.top);
            } else {
                matrix.postTranslate(pageBounds.left - deltaX, imageBounds.top);
            }

            matrix.postConcat(dualPageView.getStatusMatrixForAll());
            // Concatenating the canvas's current matrix last keeps whatever transform the caller
            // had already set on the canvas.
            matrix.postConcat(canvas.getMatrix());
            canvas.setMatrix(matrix);

            // Each hotspot gets a blue stroked outline. When its image file exists and decodes,
            // the bitmap is first stretched into the hotspot's bounds.
            for (Hotspot hotspot : leftPages) {
                if (hotspot.getFilePath() != null) {
                    Bitmap bitmap = hotspot.getBitmap();
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                                hotspot.getBounds(), null);
                    } else {
                        canvas.drawRect(hotspot.getBounds(), paint);
                    }
                }
                canvas.drawRect(hotspot.getBounds(), paint);
            }
            canvas.restore();
        }

        if (dualPageView.getRightPageSize() != null && rightPages != null && !rightPages.isEmpty()) {
            canvas.save();
            float width = rightPages.get(0).getRefWidth();
            float height = rightPages.get(0).getRefHeight();
            if (width == 0) {
                width = dualPageView.getRightPageSize()[0];
                height = dualPageView.getRightPageSize()[1];
            }

            RectF pageBounds = new RectMath().centerCrop(new RectF(0, 0, width, height),
                    new RectF(0, 0, dualPageView.getWidth() / 2, dualPageView.getHeight()));
            // Right-aligned to the spread, as in findPageAt.
            pageBounds.offsetTo(imageBounds.right - pageBounds.width(), imageBounds.top);

            Matrix matrix = new Matrix();
            matrix.postScale(pageBounds.width() / width, pageBounds.width() / width);
            if (viewHeight > viewWidth) {
                matrix.postTranslate(pageBounds.left + spacing - deltaX, imageBounds.top);
            } else {
                matrix.postTranslate(pageBounds.left - deltaX, imageBounds.top);
            }

            matrix.postConcat(dualPageView.getStatusMatrixForAll());
            matrix.postConcat(canvas.getMatrix());
            canvas.setMatrix(matrix);

            for (Hotspot hotspot : rightPages) {
                if (hotspot.getFilePath() != null) {
                    Bitmap bitmap = hotspot.getBitmap();
                    if (bitmap != null) {
                        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                                hotspot.getBounds(), null);
                    } else {
                        canvas.drawRect(hotspot.getBounds(), paint);
                    }
                }
                canvas.drawRect(hotspot.getBounds(), paint);
            }
            canvas.restore();
        }
    }

    /**
     * Stores the list reference as given, so later changes to that list show up in the next hit
     * test or draw.
     */
    public void setLeftPages(List<Hotspot> leftPages) {
        this.leftPages = leftPages;
    }

    public void setRightPages(List<Hotspot> rightPages) {
        this.rightPages = rightPages;
    }
}
