/*
 * Holds per-page display state as mutable fields with plain getters and setters. It covers scale
 * factors, pan offsets, the thumbnail bitmap, scaled size, position and page index, selection,
 * horizontal bounds and size. No method computes or checks anything; each setter only assigns.
 */
package app.reader;

import android.graphics.Bitmap;

public class PageState {

    /**
     * scaleX and scaleY start at 1.0, meaning unscaled, while every other float starts at 0.
     */
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    public float offsetX;
    public float offsetY;

    /**
     * setThumb keeps the bitmap reference as given and does nothing with a previous one.
     */
    public Bitmap thumb;
    public float scaledWidth;
    public float scaledHeight;
    public int position;
    public int pageIndex;

    /**
     * selected, leftBound and rightBound are only stored, and nothing in this class ties them to
     * the offsets or sizes.
     */
    public boolean selected;
    public float leftBound;
    public float rightBound;


    public float height;
    public float width;


    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }


    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public float getLeftBound() {
        return leftBound;
    }

    public float getRightBound() {
        return rightBound;
    }

    public float getHeight() {
        return height;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public float getScaledWidth() {
        return scaledWidth;
    }

    public float getScaledHeight() {
        return scaledHeight;
    }

    public int getPosition() {
        return position;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getWidth() {
        return width;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLeftBound(float leftBound) {
        this.leftBound = leftBound;
    }

    public void setRightBound(float rightBound) {
        this.rightBound = rightBound;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    public void setScaledWidth(float scaledWidth) {
        this.scaledWidth = scaledWidth;
    }

    public void setScaledHeight(float scaledHeight) {
        this.scaledHeight = scaledHeight;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
