/*
 * WebView subclass that adds a switchable color filter drawn through a hardware layer, and touch
 * tracking that maps gestures to text-to-speech controls. dispatchTouchEvent passes each event to
 * the WebView first, records pointer 0's down and up points in shared fields and sets swipe flags
 * on move. A multi-finger horizontal swipe rewinds or forwards speech, and a double tap, caught by
 * the gesture detector, pauses it. Swipe flags are reset when a finger lifts. initialize must run
 * before touches arrive, because the detector it creates is used on every event.
 */
package com.ralrelix.frontepub;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.GestureDetectorCompat;

public class MyWebView extends WebView {
    public Context context;

    /**
     * Current filter for the layer paint; null means colors are drawn unchanged. Each apply method
     * replaces it rather than combining with the previous one.
     */
    public ColorMatrixColorFilter colorFilter;

    public final String TAG = "MyWebView";
    /**
     * Coordinates of pointer 0 at the start and end of a gesture, in view pixels; every threshold
     * below compares against these.
     */
    public float downX, downY, upX, upY;
    public float swipeStartX;
    /**
     * Left and right flags exclude each other: a move sets one only while the other is clear, so
     * the first direction to pass 150 pixels holds for the rest of the gesture.
     */
    public boolean leftSwipeActive = false;
    public boolean rightSwipeActive = false;
    public boolean verticalSwipeActive = false;
    public boolean pendingVerticalSwipe = false; // 下滑过程中又出现左滑

    public GestureDetectorCompat gestureDetector; // 声明手势检测器
    public EpubTtsPlayInterface ttsPlayer;
    public int readLayoutType;
    public boolean menuButtonOpen;
    public MyWebView(Context context) {
        super(context);
        this.context = context;

    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Must be called before the view gets touch input; it stores the speech player, which may be
     * null to disable the swipe and double-tap controls, and builds the gesture detector.
     */
    public void initialize(EpubTtsPlayInterface ttsPlayer, int readLayoutType) {
        this.ttsPlayer = ttsPlayer;
        this.readLayoutType = readLayoutType;
        // 初始化GestureDetectorCompat
        gestureDetector = new GestureDetectorCompat(context, new GestureListener());
    }

    public void applyBrightnessFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // 增亮，每个颜色通道加 65
        matrix.set(new float[] {
            1, 0, 0, 0, 65,  // Red
            0, 1, 0, 0, 65,  // Green
            0, 0, 1, 0, 65,  // Blue
            0, 0, 0, 1, 0    // Alpha
        });
        colorFilter = new ColorMatrixColorFilter(matrix);
        refreshLayer();
    }

    public void applyContrastFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // 增加对比度并降低亮度
        matrix.set(new float[] {
            1.25f, 0, 0, 0, -70,   // Red
            0, 1.25f, 0, 0, -70,   // Green
            0, 0, 1.25f, 0, -70,   // Blue
            0, 0, 0, 1, 0         // Alpha
        });
        colorFilter = new ColorMatrixColorFilter(matrix);
        refreshLayer();
    }

    public void applyHighContrastFilter() {
        ColorMatrix matrix = new ColorMatrix();
        // Each channel becomes twice itself minus 225: 128 maps to 31 and 200 to 175, while values
        // of 112 or less clip to 0 and 240 or more clip to 255.
        matrix.set(new float[] {
            2.0f,  0,     0,     0,  -225,  // Red
            0,     2.0f,  0,     0,  -225,  // Green
            0,     0,     2.0f,  0,  -225,  // Blue
            0,     0,     0,     1,     0   // Alpha
        });
        colorFilter = new ColorMatrixColorFilter(matrix);
        refreshLayer();
    }

    public void clearColorFilter() {
        colorFilter = null;
        refreshLayer();
    }

    /**
     * Builds a fresh Paint around the current filter and reinstalls the hardware layer with it,
     * which is how a filter change, including clearing it to null, takes effect on screen.
     */
    public void refreshLayer() {
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

        @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The WebView handles each event normally first, so scrolling and page taps still work;
        // its return value is not used.
        super.dispatchTouchEvent(event);

        // 多指触摸
        if (event.getPointerCount() > 1) {
            // Reached only while two or more pointers are down; only pointer 0 is tracked, so
            // extra fingers matter just through the pointer count.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    downX = event.getX(0);
                    downY = event.getY(0);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    upX = event.getX(0);
                    upY = event.getY(0);

                    float deltaX = Math.abs(upX - downX);
                    float deltaY = Math.abs(upY - downY);
                    float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

                    // Worked case: pointer 0 goes down at x 600, moves to 420 (180, past the 150
                    // move threshold, so the left flag is set) and lifts at 350 with 40 pixels of
                    // vertical drift; deltaX 250 is over 200 and deltaY under 150, so speech
                    // rewinds. Right swipes mirror this and forward.
                    if (leftSwipeActive) {
                        if (upX < downX && deltaX > 200 && deltaY < 150) {
                            if(ttsPlayer != null){
                                ttsPlayer.rewindTTS();
                            }
                        }
                        leftSwipeActive = false;
                    }else if (rightSwipeActive) {
                        if (upX > downX && deltaX > 200 && deltaY < 150) {
                            if(ttsPlayer != null){
                                ttsPlayer.forwardTTS();
                            }
                        }
                        rightSwipeActive = false;
                    }else if (upY < downY && deltaY > 200) {
                        // 向上一滑，不做处理
                    }

                    if (upY > downY && deltaY > 200 && deltaX < 100) {
                        // 向下一滑，不做处理
                    }else if (deltaX < 50) {
                        // 点击，不做处理
                    }

                    // Clears all swipe state so the next touch starts fresh; the same reset ends
                    // the single-finger branch.
                    swipeStartX = 0;
                    leftSwipeActive = false;
                    rightSwipeActive = false;
                    verticalSwipeActive = false;
                    pendingVerticalSwipe = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX(0);
                    float currentY = event.getY(0);

                    float moveDeltaX = Math.abs(currentX - downX);
                    float moveDeltaY = Math.abs(currentY - downY);

                    // 检测左滑
                    if (!rightSwipeActive && currentX < downX && moveDeltaX > 150) {
                        leftSwipeActive = true;
                        swipeStartX = currentX;

                        if (verticalSwipeActive) {
                            pendingVerticalSwipe = true;
                        }
                    }

                    // 检测右滑
                    if (!leftSwipeActive && currentX > downX && moveDeltaX > 150) {
                        rightSwipeActive = true;
                        swipeStartX = currentX;
                    }

                    // 检测上下滑
                    if (!verticalSwipeActive && currentY > downY && moveDeltaY > 150 && moveDeltaX < 30) {
                        verticalSwipeActive = true;
                    }

                    break;
            }
        }

        else{
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX(0);
                    downY = event.getY(0);
                    break;

                // A single-finger lift only clears state; no speech control is triggered from this
                // branch, leaving one-finger gestures to the page and the gesture detector.
                case MotionEvent.ACTION_UP:
                    upX = event.getX(0);
                    upY = event.getY(0);

                    float deltaX = Math.abs(upX - downX);
                    float deltaY = Math.abs(upY - downY);
                    float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);

                    // 处理单指事件
                    if (pendingVerticalSwipe) {
                        // 下滑后又左滑，忽略本次滑动
                        leftSwipeActive = false;
                        verticalSwipeActive = false;
                    }else if (leftSwipeActive) {
                        if (Math.abs(swipeStartX - upX) > 200 && upX > swipeStartX) {
                            // 左滑后又滑回，不做处理
                        } else if (upX < downX && deltaX > 200) {
                            // 左滑，不做处理
                        }
                        leftSwipeActive = false;
                    }else if (rightSwipeActive) {
                        if (Math.abs(swipeStartX - upX) > 200 && upX < swipeStartX) {
                            // 右滑后又滑回，不做处理
                        }else if (upX > downX && deltaX > 200) {
                            // 右滑，不做处理
                        }
                        rightSwipeActive = false;
                    }else if ((upY < downY && deltaY > 200 && deltaX < 100) || (upY > downY && deltaY > 200 && deltaX < 100)) {
                        // 上下滑，不做处理
                    }else if (deltaX < 50) {
                        // 点击，不做处理
                    }

                    swipeStartX = 0;
                    leftSwipeActive = false;
                    rightSwipeActive = false;
                    verticalSwipeActive = false;
                    pendingVerticalSwipe = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    float currentX = event.getX(0);
                    float currentY = event.getY(0);

                    float moveDeltaX = Math.abs(currentX - downX);
                    float moveDeltaY = Math.abs(currentY - downY);

                    // 检测左滑
                    if (!rightSwipeActive && currentX < downX && moveDeltaX > 150) {
                        leftSwipeActive = true;
                        swipeStartX = currentX;

                        if (verticalSwipeActive) {
                            pendingVerticalSwipe = true;
                        }
                    }

                    // 检测右滑
                    if (!leftSwipeActive && currentX > downX && moveDeltaX > 150) {
                        rightSwipeActive = true;
                        swipeStartX = currentX;
                    }

                    // 检测上下滑
                    if (!verticalSwipeActive && currentY > downY && moveDeltaY > 150 && moveDeltaX < 30) {
                        verticalSwipeActive = true;
                    }

                    break;
            }
        }

        // The result comes from the gesture detector; because onDown always returns true, down
        // events report as handled, so the rest of each gesture keeps arriving here.
        return gestureDetector.onTouchEvent(event); // 让手势检测器处理事件
    }

    public void setMenuButtonOpen(boolean menuButtonOpen) {
        this.menuButtonOpen = menuButtonOpen;
    }

    /**
     * Every callback reports the event as consumed; only a double tap has an effect, pausing
     * speech when a player was given.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            e.toString();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            e.toString();
            if (ttsPlayer != null) {
                ttsPlayer.pauseTTS();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            e.toString();
            return true;
        }
    }

}
