package com.radaee.pdf;

/**
 * Stand-in for the Radaee PDF SDK's page-to-bitmap transform: scale x, scale y, offset x, offset y.
 */
public class Matrix {
    public final float scaleX, scaleY, x0, y0;

    public Matrix(float scaleX, float scaleY, float x0, float y0) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.x0 = x0;
        this.y0 = y0;
    }

    public void Destroy() {
    }
}
