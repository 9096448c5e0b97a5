/*
 * Extends WebView to tint its rendering with a color matrix and to read touch gestures that drive
 * a TTS player. Each filter method stores colorFilter and calls refreshLayer, which applies it
 * through the paint of a hardware layer. dispatchTouchEvent first hands the event to WebView, then
 * tracks down, move and up positions in shared fields. Two-finger horizontal swipes rewind or
 * forward the TTS. One-finger swipes and taps are classified but cause no action. The method
 * returns the gesture detector's result, and a double tap there pauses the TTS. setTtsPlayer must
 * run before any touch, because it creates the gesture detector.
 */
package com.ralrelix.oldfrontepub;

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

import com.ralrelix.frontepub.EpubTtsPlayInterface;

public class OldMyWebView extends WebView {

    public Context context;
    public ColorMatrixColorFilter colorFilter = null;
    public final String TAG = "OldMyWebView";

    public EpubTtsPlayInterface ttsPlayer;
    public GestureDetectorCompat gestureDetector;

    /**
     * Down and up positions of the first pointer, shared between the move and up handling of one
     * gesture.
     */
    public float downX, downY, upX, upY;
    /**
     * Last x reached past the swipe threshold, updated on every qualifying move, not only where
     * the swipe began.
     */
    public float swipeStartX;

    /**
     * Direction flags set during moves and cleared at every pointer-up or up, so each gesture
     * starts fresh.
     */
    public boolean leftSwipe=false, rightSwipe=false;
    public boolean downSwipe=false, downSwipeDone=false;

    public OldMyWebView(Context context) {
        super(context);
        this.context = context;
    }

    public OldMyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public OldMyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void applyBrightenFilter() {
        // Adds 65 to red, green and blue and leaves alpha alone; e.g. 100 becomes 165, and 200 is
        // clamped to 255.
        float[] matrix = new float[]{
                1, 0, 0, 0, 65,
                0, 1, 0, 0, 65,
                0, 0, 1, 0, 65,
                0, 0, 0, 1, 0};
        ColorMatrix colorScale = new ColorMatrix();
        colorScale.set(matrix);
        colorFilter = new ColorMatrixColorFilter(colorScale);
        refreshLayer();
    }

    public void applyContrastFilter() {
        // Scales each color channel by 1.25 and subtracts 70; e.g. 100 becomes 55 and 200 becomes
        // 180.
        float[] matrix = new float[]{
                1.25f, 0, 0, 0, -70,
                0, 1.25f, 0, 0, -70,
                0, 0, 1.25f, 0, -70,
                0, 0, 0, 1, 0};
        ColorMatrix colorScale = new ColorMatrix();
        colorScale.set(matrix);
        colorFilter = new ColorMatrixColorFilter(colorScale);
        refreshLayer();
    }

    public void applyHighContrastFilter() {
        // Doubles each color channel and subtracts 225; e.g. 100 clamps to 0, 200 becomes 175, and
        // 240 clamps to 255.
        float[] matrix = new float[]{
                2, 0, 0, 0, -225,
                0, 2, 0, 0, -225,
                0, 0, 2, 0, -225,
                0, 0, 0, 1, 0};
        ColorMatrix colorScale = new ColorMatrix();
        colorScale.set(matrix);
        colorFilter = new ColorMatrixColorFilter(colorScale);
        refreshLayer();
    }

    public void clearColorFilter() {
        colorFilter = null;
        refreshLayer();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // WebView still gets every event for scrolling and links, but its return value is dropped
        // in favor of the gesture detector's.
        super.dispatchTouchEvent(ev);

        // While two or more fingers are down, only pointer 0 coordinates are used, and the start
        // point is reset when an extra finger lands.
        if(ev.getPointerCount() > 1) {
            int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    downX = ev.getX(0);
                    downY = ev.getY(0);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    upX = ev.getX(0);
                    upY = ev.getY(0);
                    float upDx = Math.abs(upX - downX);
                    float upDy = Math.abs(upY - downY);

                    if (leftSwipe) {
                        // Example: down at x 600 and up at x 350 with 100 px of vertical drift
                        // gives dx 250 and dy 100, so the TTS rewinds.
                        if(upX < downX && upDx > 200 && upDy < 150) {
                            if (ttsPlayer != null) ttsPlayer.rewindTTS();
                        }
                        leftSwipe = false;
                    } else if (rightSwipe) {
                        if(upX > downX && upDx > 200 && upDy < 150) {
                            if (ttsPlayer != null) ttsPlayer.forwardTTS();
                        }
                        rightSwipe = false;
                    } else if (upY < downY) {
                        if (upDy > 200) {
                            // swipe up
                        }
                    }
                    // Runs after the swipe checks above whatever they found; all its branches are
                    // empty.
                    if (upY > downY) {
                        if (upDy > 200 && upDx < 100) {
                            // swipe down
                        } else if (upDx < 50) {
                            // up tap(s)
                        } else {
                            // down tap(s)
                        }
                    }
                    swipeStartX = 0;
                    rightSwipe = false;
                    leftSwipe = false;
                    downSwipe = false;
                    downSwipeDone = false;

                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = ev.getX(0);
                    float y = ev.getY(0);
                    float dx = Math.abs(x - downX);
                    float dy = Math.abs(y - downY);

                    // A move of more than 150 px decides the direction; the first direction found
                    // blocks the other until the gesture ends.
                    if (!rightSwipe && x < downX && dx > 150) {
                        leftSwipe = true;
                        swipeStartX = x;
                        if (downSwipe) downSwipeDone = true;
                    }
                    if (!leftSwipe && x > downX && dx > 150) {
                        rightSwipe = true;
                        swipeStartX = x;
                    }
                    // A downward swipe must pass 150 px while staying within 30 px sideways; a
                    // later left swipe marks it done.
                    if (!downSwipe && y > downY && dy > 150 && dx < 30) {
                        downSwipe = true;
                    }
                    break;
            }
        }else {
            // With a single pointer, getAction equals the masked action, so plain constants
            // compare correctly.
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX(0);
                    downY = ev.getY(0);
                    break;
                case MotionEvent.ACTION_UP:
                    upX = ev.getX(0);
                    upY = ev.getY(0);
                    float upDx = Math.abs(upX - downX);
                    float upDy = Math.abs(upY - downY);

                    // A down swipe that turned left skips the left and right handling entirely.
                    if(downSwipeDone){
                        leftSwipe = false;
                        downSwipe = false;
                    }else if (leftSwipe) {
                        // Example: a left swipe ending at swipeStartX 300 that comes back to 550
                        // is more than 200 px back to the right, so it is treated as no action.
                        if(Math.abs(swipeStartX - upX) > 200 && upX > swipeStartX) {
                            // swiped left and then far back to the right: no action
                        }else if (upX < downX) {
                            if (upDx > 200) {
                                // swipe left
                            }
                        }
                        leftSwipe = false;
                    } else if (rightSwipe) {
                        if(Math.abs(swipeStartX - upX) > 200 && upX < swipeStartX) {
                            // swiped right and then far back to the left: no action
                        }else if (upX > downX) {
                            if (upDx > 200) {
                                // swipe right
                            }
                        }
                        rightSwipe = false;
                    } else {
                        if (upY < downY && upDy > 200 && upDx < 100) {
                            // swipe up
                        } else if (upY > downY && upDy > 200 && upDx < 100) {
                            // swipe down
                        } else if (upDx < 50) {
                            // up tap(s)
                        } else {
                            // down tap(s)
                        }
                    }
                    swipeStartX = 0;
                    rightSwipe = false;
                    leftSwipe = false;
                    downSwipe = false;
                    downSwipeDone = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = ev.getX(0);
                    float y = ev.getY(0);
                    float dx = Math.abs(x - downX);
                    float dy = Math.abs(y - downY);
                    if (!rightSwipe && x < downX && dx > 150) {
                        leftSwipe = true;
                        swipeStartX = x;
                        if (downSwipe) downSwipeDone = true;
                    }
                    if (!leftSwipe && x > downX && dx > 150) {
                        rightSwipe = true;
                        swipeStartX = x;
                    }
                    if (!downSwipe && y > downY && dy > 150 && dx < 30) {
                        downSwipe = true;
                    }
                    break;
            }
        }
        // Needs setTtsPlayer first; without it gestureDetector is null here.
        return gestureDetector.onTouchEvent(ev);
    }

    public void setTtsPlayer(EpubTtsPlayInterface player) {
        ttsPlayer = player;
        // The detector is created here, so setting the player also enables double-tap handling.
        gestureDetector = new GestureDetectorCompat(context, new TapGestureListener());
    }

    public static EpubTtsPlayInterface getTtsPlayer(OldMyWebView instance) {
        return instance.ttsPlayer;
    }

    /**
     * Each call builds a fresh Paint; with colorFilter null the layer is drawn without a tint.
     */
    public void refreshLayer() {
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e){
            e.toString();
            return true;
        }
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector keep tracking, so it can report taps and
            // double taps.
            return true;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e){
            e.toString();
            // Pauses only when a player is set; otherwise the double tap is just consumed.
            if (getTtsPlayer(OldMyWebView.this) != null) {
                ttsPlayer.pauseTTS();
            }
            return true;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e){
            e.toString();
            return true;
        }
    }
}
