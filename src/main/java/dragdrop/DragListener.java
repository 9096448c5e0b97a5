package dragdrop;

/**
 * Told by the DragController as a drag starts, moves and ends.
 */
public interface DragListener {

    void onDragStart();

    void onDragDrop(DragSource source, Object dragInfo, int dropAction);

    void onDragOffset(int xOffset, int yOffset);

    void onMoveDrag(float x, float y, float xOffset, float yOffset);

    void onDragHandleUpdate();

    void onDragRefresh();
}
