/*
 * Acts as both drag source and drop target for its own children: it accepts every drop and moves
 * the dragged child by giving it new position params. All key and touch input goes to the
 * DragController passed to setDragController, which must be set before any event arrives, because
 * the dispatch methods call it with no null check. A non-null selectorBound is filled in red on
 * every draw.
 */
package com.ralrelix.epub.ui.com.blahti.drag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import dragdrop.DragController;
import dragdrop.DragInfo;
import dragdrop.DragSource;
import dragdrop.DropTarget;

public class DragLayer extends PositionedLayout implements DragSource, DropTarget {
    public DragController dragController;
    public Rect selectorBound;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectorBound(Rect selectorBound) {
        this.selectorBound = selectorBound;
    }

    @Override
    public void setDragController(DragController controller) {
        this.dragController = controller;
    }

    @Override
    public void onDragStart(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject) {
    }

    /**
     * Every drop is allowed, and getDropRect returns null, so no target rectangle is offered.
     */
    @Override
    public boolean acceptsDrop() {
        return true;
    }

    @Override
    public Rect getDropRect(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject, Rect rect) {
        return null;
    }

    @Override
    public boolean canDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject) {
        return true;
    }

    @Override
    public void onDragCancel(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject) {
    }

    @Override
    public void onDragEnd(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject) {
    }

    @Override
    public void setDragVisible(View view, boolean visible) {
    }

    @Override
    public void moveView(DragSource source, int x, int y, int xoffset, int yoffset, DragInfo dragInfo, Object dragObject) {
        // The drag object must be a View in this layout; it keeps its size and its top-left moves
        // to the touch point less the grab offset, e.g. touch (200, 300) with offset (20, 40)
        // gives (180, 260).
        View v = (View) dragObject;
        int width = v.getWidth();
        int height = v.getHeight();
        PositionParams lp = new PositionParams(width, height, x - xoffset,
                y - yoffset);
        updateViewLayout(v, lp);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The rectangle is painted before super.onDraw, and children are drawn after onDraw, so
        // they appear over it; a new Paint is made on each draw.
        if (selectorBound != null) {
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            canvas.drawRect(selectorBound, paint);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller sees each key event first; normal dispatch runs only when it returns
        // false.
        return dragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return dragController.dispatchUnhandledMove(focused, direction);
    }

    /**
     * Whether touches are intercepted or consumed is decided entirely by the controller.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return dragController.onTouchEvent(ev);
    }
}
