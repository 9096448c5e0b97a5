/*
 * Callback for jumping to a spine index, with an offset and optional rectangles.
 */
package com.ralrelix.newepub;

import android.graphics.Rect;

import java.util.List;

public interface PageSelectListener {

	void onPageSelected(int spineIndex,int offset, List<Rect> rects);
}
