package app.gesture;

import android.graphics.Canvas;
import android.view.MotionEvent;

import app.reader.ZoomImageView;

/**
 * The memo layer of a page in the page-image reader: it takes the page's touches, finds and draws
 * the memos, and follows the page size.
 */
public interface TouchHandler {

    Annotation onTouch(ZoomImageView view, MotionEvent event);

    boolean isEditing();

    Annotation findMemoAt(ZoomImageView view, MotionEvent event);

    void draw(Canvas canvas, ZoomImageView view, int viewWidth);

    void setSize(int height, int position);
}
