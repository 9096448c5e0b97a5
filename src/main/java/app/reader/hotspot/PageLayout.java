/*
 * Places page hotspots over a zoomable image view, both for tap hit-testing and for drawing them.
 */
package app.reader.hotspot;

import android.graphics.Canvas;

import app.reader.ZoomImageView;

public interface PageLayout {
    void setViewSize(int width, int height);
    Hotspot findPageAt(float x, float y, ZoomImageView imageView);
    void drawPages(Canvas canvas, ZoomImageView imageView, int deltaX);
}
