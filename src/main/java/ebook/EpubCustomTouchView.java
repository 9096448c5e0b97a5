/*
 * Turns raw touches into text-to-speech commands. dispatchTouchEvent records where the finger went
 * down and flags a left, right or downward swipe once movement passes fixed pixel thresholds. On
 * release it calls rewindTTS or forwardTTS on the listener for a qualifying horizontal swipe.
 * Every event is then passed to a GestureDetectorCompat whose GestureListener pauses speech on a
 * double tap. setup must run before the first touch, because it creates the detector that
 * dispatchTouchEvent always calls.
 */
package ebook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import app.bookmenu.TtsControls;

public class EpubCustomTouchView extends View {
    public final String tag = "EpubCustomTouchView";
    // gesture detection
    public float downX, downY, upX, upY;
    public int playPosition; //記錄播音的點數
    public GestureDetectorCompat gestureDetector;
    public TtsControls ttsListener;
    public int barHeight;
    /**
     * Swipe state carried from ACTION_MOVE to ACTION_UP. swipeConsumed marks a left swipe that
     * began after a downward swipe had already been flagged, and such a release fires no command.
     */
    public boolean swipingLeft = false, swipingRight = false, swipingDown = false, swipeConsumed = false, fromBigButton=false;
    /**
     * X position where the current left or right swipe was last recognized. On release it is
     * compared with the up point so that a swipe which reversed back by more than 200 px is
     * dropped.
     */
    public float swipeStartX;
    public boolean unusedFlag = false;
    public long lastTouchTime = 0;
    public int screenHeight;

    public EpubCustomTouchView(Context context) {
        super(context);
    }

    public EpubCustomTouchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The base dispatch runs first but its result is discarded; what this method returns comes
        // only from the gesture detector.
        super.dispatchTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float actionMoveX = ev.getX(0);
                float actionMoveY = ev.getY(0);
                float linearX = Math.abs(actionMoveX - downX); // linear horizontal movement
                float linearY = Math.abs(actionMoveY - downY); // linear vertical movement

                // A left swipe is flagged once the finger is more than 150 px left of the down
                // point, unless a right swipe was already flagged. For example, down at x=600 and
                // a move to x=420 give linearX=180, which sets swipingLeft. Each later move that
                // still qualifies rewrites swipeStartX.
                if (!swipingRight && actionMoveX < downX && linearX > 150) {
                    swipingLeft = true;
                    swipeStartX = actionMoveX;
                    if (swipingDown) swipeConsumed = true;
                }

                if (!swipingLeft && actionMoveX > downX && linearX > 150) {
                    swipingRight = true;
                    swipeStartX = actionMoveX;
                }

                // A downward swipe needs more than 150 px of downward travel while staying within
                // 30 px horizontally.
                if (!swipingDown && actionMoveY > downY && linearY > 150 && linearX < 30) {
                    swipingDown = true;
                }

                break;

            case MotionEvent.ACTION_DOWN:
                // Only pointer 0 is read, so a multi-touch gesture is judged by its first finger
                // alone.
                downX = ev.getX(0);
                downY = ev.getY(0);
                break;

            case MotionEvent.ACTION_UP:
                upX = ev.getX(0);
                upY = ev.getY(0);

                float horizontalDistance = Math.abs(upX - downX);
                float verticalDistance = Math.abs(upY - downY);
                double distance = Math.sqrt(horizontalDistance * horizontalDistance + verticalDistance * verticalDistance);

                // A consumed swipe fires nothing; the flags are reset below in any case.
                if (swipeConsumed) {
                    swipingLeft = false;
                    swipingDown = false;
                } else if (swipingLeft) {
                    // A left swipe that ends more than 200 px right of swipeStartX is treated as
                    // reversed and fires nothing. For example, a start of 400 and a release at 650
                    // is ignored.
                    if (Math.abs(swipeStartX - upX) > 200 && upX > swipeStartX) {
                        // false swipe reentry? ignore
                    } else {
                        // Rewind needs the release to be more than 200 px left of the down point
                        // with less than 150 px of vertical drift. For example, down (600,300) and
                        // up (350,340) give 250 and 40, so rewindTTS is called.
                        if (upX < downX && horizontalDistance > 200 && verticalDistance < 150) {
                            if (ttsListener != null) {
                                ttsListener.rewindTTS();
                            }
                        }
                    }
                    swipingLeft = false;
                } else if (swipingRight) {
                    if (Math.abs(swipeStartX - upX) > 200 && upX < swipeStartX) {
                        // false swipe reentry? ignore
                    } else {
                        // Mirror of the left case: forward needs more than 200 px of rightward
                        // travel and less than 150 px of vertical drift.
                        if (upX > downX && horizontalDistance > 200 && verticalDistance < 150) {
                            if (ttsListener != null) {
                                ttsListener.forwardTTS();
                            }
                        }
                    }
                    swipingRight = false;
                } else if (upY < downY && verticalDistance > 200 &&  horizontalDistance < 100) {
                } else if (upY > downY && verticalDistance > 200 &&  horizontalDistance < 100) {
                } else if (horizontalDistance < 50) {
                }else if (horizontalDistance ==50) {

                }


                // Every swipe flag is cleared at each release, so the next gesture starts fresh.
                swipeStartX = 0f;
                swipingLeft = false;
                swipingRight = false;
                swipingDown = false;
                swipeConsumed = false;
                break;
        }
        // onDown in GestureListener returns true, so the detector claims ACTION_DOWN and the rest
        // of the gesture keeps arriving here.
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * Stores the listener and starting play position and builds the detector; touches that arrive
     * before this call reach a null detector.
     */
    public void setup(TtsControls listener, final int playPosition) {
        this.ttsListener = listener;
        this.playPosition = playPosition;
        this.gestureDetector = new GestureDetectorCompat(this.getContext(), new GestureListener());
    }

    public int getPosition() {
        return this.playPosition;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public void setBarHeight(int barHeight) {
        this.barHeight = barHeight;
    }

    public void setFromBigButton(boolean fromBigButton) {
        this.fromBigButton = fromBigButton;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }


    /**
     * Double tap pauses speech. The other overrides return true so the detector keeps receiving
     * the whole gesture and can recognize the second tap.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (ttsListener != null) {
                ttsListener.pauseTTS();
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }


    }

}
