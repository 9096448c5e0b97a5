/*
 * Recognizes taps, left and right swipes, and a downward swipe that turns left, reporting each to
 * a PlayerControlListener. ACTION_DOWN resets the start point and flags, ACTION_MOVE raises swipe
 * flags once the finger passes 150 px, and ACTION_UP turns them into at most one callback. The
 * listener is held as a Context and cast at each callback, so whatever setListener receives must
 * implement PlayerControlListener or the cast throws ClassCastException. With fromBigButton set,
 * only lifts are reported, through showBigButton.
 */
package module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.library.PlayerControlListener;

public class CustomTouchView extends View {
    public Context listener;
    public final String logTag = "CustomTouchView";
    public int playPosition;
    public boolean fromBigButton;
    public float moveStartX, downX, downY, upX, upY;
    public boolean swipingLeft = false, swipingRight = false, swipingDown = false,
            verticalSwipe = false;
    public boolean pendingSwipeEnd = false;
    public long lastTapTime = 0L;

    public CustomTouchView(Context context) {
        super(context);
    }

    public CustomTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A tap reaches the listener only after more than 1000 ms without any tap; every call
     * refreshes the time, so steady taps 500 ms apart yield just the first onTap.
     */
    public boolean handleTap() {
        if (lastTapTime == 0L || System.currentTimeMillis() - lastTapTime > 1000L) {
            ((PlayerControlListener) listener).onTap();
        }
        lastTapTime = System.currentTimeMillis();
        return true;
    }

    /**
     * The position is stored for callers; this class does not read it.
     */
    public void setListener(Context listener, int pos) {
        this.listener = listener;
        playPosition = pos;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true at the end, whatever the superclass does, keeps the rest of each gesture
        // coming to this view.
        super.onTouchEvent(event);

        if (fromBigButton) {
            switch (event.getAction()) {
                case android.view.MotionEvent.ACTION_UP:
                    ((PlayerControlListener) listener).showBigButton();
                    break;
                default:
                    break;
            }
        } else {
            float motionX, motionY;
            switch (event.getAction()) {
                case android.view.MotionEvent.ACTION_MOVE:
                    motionX = event.getX(0);
                    motionY = event.getY(0);
                    float distX = Math.abs(motionX - downX), distY = Math.abs(motionY - downY);

                    // Left and right exclude each other: whichever direction first passes 150 px
                    // from the start holds for the rest of the gesture.
                    if (!swipingRight) {
                        if ((motionX < downX) && (distX > 150.0f)) {
                            // This is checked on every qualifying move, so it holds the farthest
                            // point left of the start.
                            moveStartX = swipingLeft ? Math.min(moveStartX, motionX) : motionX;
                            swipingLeft = true;

                            if (swipingDown) {
                                // A downward swipe was followed by a
                                // leftward one.
                                verticalSwipe = true;
                            }
                        }
                    }

                    if (!swipingLeft) {
                        if ((motionX > downX) && (distX > 150.0f)) {
                            swipingRight = true;
                            // Overwritten on each qualifying move, so the right anchor is the
                            // latest point, not the farthest.
                            moveStartX = motionX;
                        }
                    }

                    if (!swipingDown) {
                        // Example: (200,100) to (220,280) counts as down; (200,100) to (260,280)
                        // does not, with 60 px of sideways drift.
                        if ((motionY > downY) && (distY > 150.0f)) {
                            // Track nearly vertical downward swipes.
                            if (distX < 30)
                                swipingDown = true;
                        }
                    }

                    break;
                case android.view.MotionEvent.ACTION_DOWN:
                    downX = event.getX(0);
                    downY = event.getY(0);
                    moveStartX = 0.0f;
                    swipingLeft = swipingRight = swipingDown = verticalSwipe = false;

                    break;
                case android.view.MotionEvent.ACTION_UP:
                    upX = event.getX(0);
                    upY = event.getY(0);
                    motionX = Math.abs(upX - downX);
                    motionY = Math.abs(upY - downY);

                    double distOverall = Math.sqrt((motionY * motionY) + (motionX * motionX));

                    // Checked first, so a down-then-left gesture, which also raised swipingLeft,
                    // yields only onSwipeDownLeft.
                    if (verticalSwipe) {
                        // Swipe down followed by a swipe left.
                        swipingLeft = swipingDown = false;
                        ((PlayerControlListener) listener).onSwipeDownLeft();
                    } else if (swipingLeft) {
                        // Cancelled if the finger came back right more than 200 px from the farthest
                        // left point. For example, down 800, farthest left 300, up 550 is ignored.
                        // Otherwise it needs more than 200 px net left and under 150 px vertical
                        // drift.
                        if (!(Math.abs((moveStartX - upX)) > 200 && (upX > moveStartX))) {
                            if ((upX < downX) && (motionX > 200) && (motionY < 150)) {
                                ((PlayerControlListener) listener).onSwipeLeft();
                            }
                        }
                        swipingLeft = false;
                    } else if (swipingRight) {
                        // Same rule mirrored: the lift must not be more than 200 px left of the
                        // anchor, must be over 200 px right of the start, and may drift under 150
                        // px vertically.
                        if (!(Math.abs((moveStartX - upX)) > 200 && (upX < moveStartX))) {
                            if ((upX > downX) && (motionX > 200) && (motionY < 150)) {
                                ((PlayerControlListener) listener).onSwipeRight();
                            }
                        }
                        swipingRight = false;
                    } else if ((upY < downY) && (motionY > 200) && (motionX < 100)) {
                        // Vertical swipe up: ignored.
                    } else if ((upY > downY) && (motionY > 200) && (motionX < 100)) {
                        // Vertical swipe down: ignored.
                    } else if (motionX < 50 && motionY < 50) {
                        // Only small lifts count as taps, under 50 px on both axes; a lift 70 px
                        // right and 10 px down matches no branch and is dropped.
                        handleTap();
                    }
                    moveStartX = 0.0f; // Clear movement anchor.
                    swipingLeft = swipingRight = swipingDown = verticalSwipe = false;
                    break;
            }
        }

        return true;
    }

    /**
     * Read on the next event; gesture flags are cleared again only when gesture mode handles an
     * ACTION_DOWN or ACTION_UP.
     */
    public void setFromBigButton(boolean fromBigButton) {
        this.fromBigButton = fromBigButton;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }
}
