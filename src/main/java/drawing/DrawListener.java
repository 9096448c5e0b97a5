/*
 * Declares the operations a drawing layer offers its host: changing brush colour, width and stroke
 * type, feeding touch events, painting strokes for a page of a ZoomImageView, editing strokes with
 * optional history, and undo and redo. No implementation appears here, so the behaviour of each
 * call is up to the implementing class.
 */
package drawing;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import app.reader.ZoomImageView;

public interface DrawListener {
	public void setLocked(boolean locked);
	public boolean hasStrokes();
	public boolean isEmpty();
	public void setBrushColor(int color);
	public void setWidth(int value);
	public void setType(Stroke.StrokeType value);
	public void drawStrokes(Canvas canvas, ZoomImageView imageView, int pageIndex);
	public void onTouch(View view, MotionEvent event);
	public void setSize(int w, int h);
	public void setVisible(boolean visible);
	public void refresh();
	public void finish();
	public void setZoom(float value);
	public void resetView();
	/**
	 * The addToHistory flag lets a caller choose whether the addition can later be reverted by
	 * undo().
	 */
	public void addStroke(Stroke stroke, boolean addToHistory);
	public void replaceStroke(Stroke oldStroke, Stroke newStroke);
	public void swapStrokes(Stroke s1, Stroke s2);
	public void updateStroke(Stroke stroke, boolean addToHistory);
	public boolean canRedo();
	public boolean canUndo();
	public void redo();
	public void undo();
	public void clear();
	public void setDeleteMode(boolean deleteMode);
}
