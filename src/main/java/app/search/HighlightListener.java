/*
 * Callback receiving an index string, a spine index and on-screen rectangles.
 */
package app.search;

import android.graphics.Rect;

import java.util.List;

public interface HighlightListener {
    public void onHighlight(String index, int spineIndex, List<Rect> rects);
}
