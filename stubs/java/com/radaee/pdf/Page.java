package com.radaee.pdf;

import android.graphics.Bitmap;

/**
 * Stand-in for the Radaee PDF SDK's page. It draws no content: rendering gives a blank (white)
 * page, sized by the caller from the document's page size.
 */
public class Page {
    final float width, height;

    Page(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public boolean RenderToBmp(Bitmap bitmap, Matrix matrix) {
        bitmap.eraseColor(0xFFFFFFFF);
        return true;
    }

    public void Close() {
    }
}
