package dragdrop;

import android.view.View;

/**
 * A view that drags start from.
 */
public interface DragSource {

    void setDragController(DragController controller);

    void setDragVisible(View view, boolean visible);

    boolean acceptsDrop();
}
