/*
 * Holds the state of the current drag: the flag, the view, its source, the info, the mode and the
 * grab offsets. onInterceptTouchEvent records the raw position of each ACTION_DOWN, and startDrag
 * uses that position to compute the offsets, so the down event must pass through before startDrag
 * is called. While dragging, onTouchEvent sends moves to every drop target and the listener. A
 * touch up offers the drop to the targets, and a cancel aborts it; both then reset the drag
 * through endDrag.
 */
package dragdrop;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one drag at a time: startDrag picks up a view, the touches that the drag layer hands on
 * move it over the drop targets, and the touch up drops it.
 */
public class DragController {

    /**
     * The mode is only stored and handed to the listener's onDragDrop; the controller itself does
     * not branch on it.
     */
    public static final int MODE_MOVE = 0;
    public static final int MODE_COPY = 1;

    private final Context context;
    private final List<DropTarget> dropTargets = new ArrayList<DropTarget>();
    private DragListener listener;
    private boolean dragging;
    private View dragView;
    private DragSource source;
    private DragInfo dragInfo;
    private int dragMode;
    private float lastX, lastY;
    private int xOffset, yOffset;

    public DragController(Context context) {
        this.context = context;
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    public void addDropTarget(DropTarget target) {
        dropTargets.add(target);
    }

    public void removeDropTarget(DropTarget target) {
        dropTargets.remove(target);
    }

    public boolean isDragging() {
        return dragging;
    }

    public void startDrag(View view, DragSource source, Object info, int dragMode) {
        this.dragView = view;
        this.source = source;
        this.dragInfo = new DragInfo(info);
        this.dragMode = dragMode;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The offset is the touch point minus the view's screen corner: a touch at (150, 300) on a
        // view at (100, 250) gives (50, 50), so the view keeps the point where it was grabbed.
        xOffset = (int) lastX - location[0];
        yOffset = (int) lastY - location[1];
        dragging = true;
        source.setDragVisible(view, true);
        if (listener != null) {
            listener.onDragStart();
            listener.onDragOffset(xOffset, yOffset);
        }
        // Targets receive the raw screen point of the last down event as the start position.
        for (DropTarget target : dropTargets) {
            target.onDragStart(source, (int) lastX, (int) lastY, xOffset, yOffset, dragInfo, dragView);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reporting key events as handled for the whole drag keeps them away from other views.
        return dragging;
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        return dragView != null && dragView.requestFocus(direction);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used so they match getLocationOnScreen in startDrag.
            lastX = ev.getRawX();
            lastY = ev.getRawY();
        }
        return dragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        // Move, up and cancel use getX and getY, which are relative to the receiving view, not the
        // raw start point.
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                for (DropTarget target : dropTargets) {
                    target.moveView(source, x, y, xOffset, yOffset, dragInfo, dragView);
                }
                if (listener != null) listener.onMoveDrag(x, y, xOffset, yOffset);
                break;
            case MotionEvent.ACTION_UP:
                for (DropTarget target : dropTargets) {
                    // Every target that accepts gets onDragEnd, so more than one target can
                    // receive the same drop.
                    if (target.canDrop(source, x, y, xOffset, yOffset, dragInfo, dragView)) {
                        target.onDragEnd(source, x, y, xOffset, yOffset, dragInfo, dragView);
                    }
                }
                // The drag is ended before the listener runs, so isDragging is already false
                // inside onDragDrop.
                endDrag();
                if (listener != null) {
                    listener.onDragDrop(source, dragInfo.info, dragMode);
                    listener.onDragHandleUpdate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                for (DropTarget target : dropTargets) {
                    target.onDragCancel(source, x, y, xOffset, yOffset, dragInfo, dragView);
                }
                endDrag();
                // A cancel calls onDragRefresh and never onDragDrop.
                if (listener != null) listener.onDragRefresh();
                break;
        }
        // While a drag is active, every event is reported as consumed, including actions not
        // handled above.
        return true;
    }

    private void endDrag() {
        // dragView, source and dragInfo stay set after the drag; the next startDrag overwrites
        // them, and dispatchUnhandledMove still reaches the old view until then.
        dragging = false;
        if (source != null && dragView != null) source.setDragVisible(dragView, true);
    }
}
