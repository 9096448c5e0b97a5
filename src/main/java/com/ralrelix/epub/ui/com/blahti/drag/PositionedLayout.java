/*
 * Wraps the platform AbsoluteLayout so that every child's layout parameters are a PositionParams,
 * whether they come from a default or from XML attributes.
 */
package com.ralrelix.epub.ui.com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * A layout whose children sit at the x and y of their PositionParams (the platform's absolute
 * layout).
 */
@SuppressWarnings("deprecation")
public class PositionedLayout extends AbsoluteLayout {

    public PositionedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class PositionParams extends AbsoluteLayout.LayoutParams {
        public PositionParams(int width, int height, int x, int y) {
            super(width, height, x, y);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // A child added without parameters wraps its content at the top-left corner (0, 0).
        return new PositionParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // The platform reads the size and layout_x and layout_y attributes, and they are copied
        // into a PositionParams so that children always carry this type.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) super.generateLayoutParams(attrs);
        return new PositionParams(lp.width, lp.height, lp.x, lp.y);
    }
}
