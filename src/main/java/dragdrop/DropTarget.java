package dragdrop;

import android.graphics.Rect;

/**
 * A view that a dragged view moves over and is dropped on. x and y are the touch point in the
 * target, xOffset and yOffset where the view was grabbed.
 */
public interface DropTarget {

    void onDragStart(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject);

    void moveView(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject);

    void onDragEnd(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject);

    void onDragCancel(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject);

    boolean canDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject);

    Rect getDropRect(DragSource source, int x, int y, int xOffset, int yOffset, DragInfo dragInfo, Object dragObject, Rect rect);
}
