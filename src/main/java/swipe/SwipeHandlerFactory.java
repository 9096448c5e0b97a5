/*
 * Chooses layout resizing or scale transforms for the target view, based on one flag.
 */
package swipe;

import android.view.View;

public class SwipeHandlerFactory {

    public SwipeHandler create(boolean resize, View target, View container) {
        return (resize) ?
                new ResizeSwipeHandler(target, container) :
                new ScaleSwipeHandler(target, container);
    }

}
