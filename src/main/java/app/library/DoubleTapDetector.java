/*
 * Recognises two quick two-finger taps and then calls onDoubleTap, which a subclass supplies.
 * onTouchEvent must see every event in order. A first down, or a down after the window, resets the
 * state. Lifting one of exactly two fingers counts a tap. The first full lift only marks the first
 * gesture done, and a later lift checks the count and the time.
 */
package app.library;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 雙擊檢測器
 */
public abstract class DoubleTapDetector {
    public long lastDownTime = 0;
    public boolean firstTapUp = false;
    public byte tapCount = 0;
    public static final int DOUBLE_TAP_WINDOW = ViewConfiguration.getDoubleTapTimeout() + 100;

    public boolean onTouchEvent(MotionEvent e) {

        switch (e.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:{
                if (lastDownTime == 0 || ((e.getEventTime() - lastDownTime) > DOUBLE_TAP_WINDOW) ) {
                    resetTapState(e.getDownTime());
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:{
                if (e.getPointerCount() == 2) {
                    tapCount++;
                }else {
                    lastDownTime = 0;
                }
                break;
            }

            case MotionEvent.ACTION_UP:{
                if (!firstTapUp) {
                    firstTapUp = true;
                    break;
                }

                // Fires only if both gestures fit in the window counted from the first down. With
                // a 300 ms timeout that window is 400 ms.
                if (tapCount == 2 && (e.getEventTime() - lastDownTime) < DOUBLE_TAP_WINDOW) {
                    onDoubleTap();
                    lastDownTime = 0;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public final void resetTapState(long eventTime) {
        lastDownTime = eventTime;
        firstTapUp = false;
        tapCount = 0;
    }

    /** 交由子類實現 */
    public abstract void onDoubleTap();
}
