/*
 * Maps the hotspots of a single page image onto a ZoomImageView, both to hit-test taps and to draw
 * outlines and overlay images. Both methods build the same kind of matrix. It scales from the
 * page's reference width to the displayed image width, moves to the image's place in the view,
 * applies the crop matrix when crop mode is on, and applies the view's status matrix last.
 */
package app.reader.hotspot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.reader.ZoomImageView;
import app.reader2.RectMath;

import java.util.List;

public class SinglePageLayout implements PageLayout {
    public List<Hotspot> pages;
    /**
     * Added to the horizontal draw offset only in portrait; findPageAt does not use it.
     */
    public final int spacing;
    public int viewWidth, viewHeight;

    public SinglePageLayout(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public Hotspot findPageAt(float x, float y, ZoomImageView imageView) {
        RectF imageBounds = new RectMath().centerCrop(new RectF(0, 0,
                imageView.getDrawable().getIntrinsicWidth(),
                imageView.getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, imageView.getWidth(), imageView.getHeight()));

        if (pages != null && !pages.isEmpty()) {
            float width = pages.get(0).getRefWidth();
            // A refWidth of 0 falls back to the drawable's own width, so hotspot coordinates are
            // then taken as image pixels.
            if (width == 0) width = imageView.getDrawable().getIntrinsicWidth();

            Matrix matrix = new Matrix();
            // Uniform scale on both axes. For example, an image 1200 wide shown 600 wide gives
            // 0.5, so a hotspot edge at 400 lands 200 pixels from the image's left before the
            // later matrices.
            matrix.postScale(imageBounds.width()/width, imageBounds.width()/width);
            matrix.postTranslate(imageBounds.left, imageBounds.top);
            // The crop matrix is applied only in crop mode, after placement and before the status
            // matrix.
            if (imageView.isCropMode()) matrix.postConcat(imageView.getCropMatrix());
            matrix.postConcat(imageView.getStatusMatrixForAll());

            for (Hotspot hotspot : pages) {
                RectF bounds = new RectF();
                matrix.mapRect(bounds, hotspot.getBounds());
                // The first hotspot in list order whose mapped box contains the point wins.
                if (bounds.contains(x, y)) return hotspot;
            }
        }
        return null;
    }

    @Override
    public void drawPages(Canvas canvas, ZoomImageView imageView, int deltaX) {
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        RectF imageBounds = new RectMath().centerCrop(new RectF(0, 0,
                imageView.getDrawable().getIntrinsicWidth(),
                imageView.getDrawable().getIntrinsicHeight()),
                new RectF(0, 0, imageView.getWidth(), imageView.getHeight()));

        if (pages != null && !pages.isEmpty()) {
            canvas.save();
            float width = pages.get(0).getRefWidth();
            if (width == 0) width = imageView.getDrawable().getIntrinsicWidth();

            Matrix matrix = new Matrix();
            matrix.postScale(imageBounds.width()/width, imageBounds.width()/width);

            // Portrait views push the drawing right by spacing, and deltaX is subtracted in both
            // orientations.
            if (viewHeight > viewWidth)
                matrix.postTranslate(imageBounds.left+spacing-deltaX, imageBounds.top);
            else
                matrix.postTranslate(imageBounds.left-deltaX, imageBounds.top);

            if (imageView.isCropMode()) matrix.postConcat(imageView.getCropMatrix());

            matrix.postConcat(imageView.getStatusMatrixForAll());
            // The canvas's existing transform is applied last, and the restore below removes the
            // combined matrix again.
            matrix.postConcat(canvas.getMatrix());
            canvas.setMatrix(matrix);

            for (Hotspot hotspot : pages) {
                // Hotspots without bounds, such as the one built from a text element, are skipped
                // when drawing.
                if (hotspot.getBounds() != null) {
                    if (hotspot.getFilePath() != null) {
                        Bitmap bitmap = hotspot.getBitmap();
                        if (bitmap != null) {
                            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), hotspot.getBounds(), null);
                        } else {
                            canvas.drawRect(hotspot.getBounds(), paint);
                        }
                    }
                    canvas.drawRect(hotspot.getBounds(), paint);
                }
            }
            canvas.restore();
        }
    }

    public void setPages(List<Hotspot> pages) {
        this.pages = pages;
    }
}
