/*
 * Paints an evenly spaced grid of thin horizontal and vertical lines across the view, in one fixed
 * color.
 */
package com.ralrelix.epub.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MemoView extends View {
    public Paint paint;
    public int width;
    public int height;
    public float density;

    public MemoView(Context context) {
        super(context);
    }

    /**
     * Must run before the first draw, since onDraw uses the paint built here and the width and
     * height stored here rather than the laid-out size; the stroke is one density-scaled pixel.
     */
    public void init(int viewWidth, int viewHeight, float density) {
        this.width = viewWidth;
        this.height = viewHeight;
        this.density = density;
        paint = new Paint();
        int color = Color.parseColor("#E9EAEA");
        paint.setColor(color);
        paint.setStrokeWidth(1 * density);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // count is the longer side, so both sets of lines reach that far, and lines past the
        // shorter side fall outside the view.
        int count = height;
        if(height <= width) {
            count = width;
        }
        // Grid lines every 25 density-scaled pixels, starting at 1.
        float pointer;
        // The step is truncated to int after adding, so at density 1.5 lines fall at 1, 38, 75 (1
        // + 37.5 = 38.5 becomes 38).
        for(int index = 1; index < count; index = (int) (25 * density + pointer)) {
            pointer = index;
            canvas.drawLine(0, pointer, width, pointer, paint);
            canvas.drawLine(pointer, 0, pointer, height, paint);
        }
    }

    public MemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MemoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
