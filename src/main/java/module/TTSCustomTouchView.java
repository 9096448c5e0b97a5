/*
 * Translates touches into text-to-speech commands sent to a TtsPlayerController, a BaseTtsPlayer,
 * or both, whichever is non-null. A tap pauses, a left swipe rewinds, a right swipe fast-forwards,
 * and a downward swipe that turns left calls onSwipeDownLeft(true) and closeEpubActivity.
 * ACTION_DOWN only records the start point, ACTION_MOVE raises flags once the finger is more than
 * 150 px from it, and ACTION_UP picks at most one command and then clears every flag. With
 * fromBigButton set, gestures are not tracked and a lift shows the player dialog or big button.
 */
package module;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.library.TtsController;
import app.library.TtsPlayerController;

import ebook.player.BaseTtsPlayer;

public class TTSCustomTouchView extends View {
    public TtsController ttsCallback;
    public TtsPlayerController ttsController;
    public BaseTtsPlayer ttsPlayer;
    public final String logTag = "TTSCustomTouchView";
    public long lastTapTime = 0L;
    public int playPosition;
    public boolean fromBigButton;
    public float moveStartX, downX, downY, upX, upY;
    public boolean swipingLeft = false, swipingRight = false, swipingDown = false;
    public boolean pendingSwipeEnd = false;
    public boolean tapHeld = false;

    public TTSCustomTouchView(Context context) {
        super(context);
    }

    public TTSCustomTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Commands a pause at most once per quiet second: every call refreshes the time, so taps 400
     * ms apart after the first are all dropped.
     */
    public boolean handleTap() {
        if (lastTapTime == 0L || System.currentTimeMillis() - lastTapTime > 1000L) {
            if (ttsController != null) {
                ttsController.pauseTTS();
            }
            if (ttsPlayer != null) {
                ttsPlayer.togglePause(true);
            }
        }
        lastTapTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Each of the three setters also overwrites playPosition, so the last one called decides what
     * getPosition returns.
     */
    public void setController(TtsPlayerController controller, int pos) {
        ttsController = controller;
        playPosition = pos;
    }

    public void setCallback(TtsController callback, int pos) {
        ttsCallback = callback;
        playPosition = pos;
    }
    
    public void setPlayer(BaseTtsPlayer player, int pos) {
        ttsPlayer = player;
        playPosition = pos;
    }

    public int getPosition() {
        return playPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (fromBigButton) {
            switch (event.getAction()) {
                case android.view.MotionEvent.ACTION_UP:
                    // When both targets are set, both are asked to show their UI on the same lift.
                    if (ttsPlayer != null) {
                        ttsPlayer.showPlayerDialog();
                    }
                    if (ttsController != null) {
                        ttsController.showBigButton();
                    }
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

                    // A right swipe in progress blocks left detection, and a left one blocks right
                    // detection below, so the first direction past 150 px wins.
                    if (!swipingRight) {
                        if ((motionX < downX) && (distX > 150.0f)) {
                            swipingLeft = true;
                            // The anchor moves to every qualifying point, so on lift it holds the
                            // last move that was more than 150 px left of the start.
                            moveStartX = motionX;

                            if (swipingDown) {
                                // A downward swipe was followed by a
                                // leftward one.
                                pendingSwipeEnd = true;
                            }
                        }
                    }

                    if (!swipingLeft) {
                        if ((motionX > downX) && (distX > 150.0f)) {
                            swipingRight = true;
                            moveStartX = motionX;
                        }
                    }

                    if (!swipingDown) {
                        // For example, (300,100) to (310,400) counts as down; (300,100) to
                        // (340,400) does not, as 40 px of sideways drift is not under 30.
                        if ((motionY > downY) && (distY > 150.0f)) {
                            // Track nearly vertical downward swipes.
                            if (distX < 30)
                                swipingDown = true;
                        }
                    }

                    break;
                case android.view.MotionEvent.ACTION_DOWN:
                    // Flags and anchor are not reset here; they start cleared only because
                    // ACTION_UP clears them at its end.
                    downX = event.getX(0);
                    downY = event.getY(0);

                    break;
                case android.view.MotionEvent.ACTION_UP:
                    upX = event.getX(0);
                    upY = event.getY(0);
                    motionX = Math.abs(upX - downX);
                    motionY = Math.abs(upY - downY);

                    double distOverall = Math.sqrt((motionY * motionY) + (motionX * motionX));

                    // Tried first, so a down-then-left gesture, which also raised swipingLeft,
                    // never also rewinds.
                    if (pendingSwipeEnd) {
                        // Swipe down followed by a swipe left.
                        swipingLeft = swipingDown = false;
                        if (ttsController != null) {
                            ttsController.onSwipeDownLeft(true);
                        }
                        if (ttsPlayer != null) {
                            ttsPlayer.closeEpubActivity();
                        }
                    } else if (swipingLeft) {
                        // Cancelled if the lift is more than 200 px right of the anchor; else it
                        // needs over 200 px net left and under 150 px vertical. Down 800, last
                        // qualifying move 640, lift 700: not cancelled, but 100 px is too short.
                        if (!(Math.abs((moveStartX - upX)) > 200 && (upX > moveStartX))) {
                            if ((upX < downX) && (motionX > 200) && (motionY < 150)) {
                                if (ttsController != null) {
                                    ttsController.rewindTTS();
                                }
                                if (ttsPlayer != null) {
                                    ttsPlayer.rewind();
                                }
                            }
                        }
                        swipingLeft = false;
                    } else if (swipingRight) {
                        // Mirror of the left rule: no cancel beyond 200 px left of the anchor,
                        // over 200 px net right, under 150 px vertical.
                        if (!(Math.abs((moveStartX - upX)) > 200 && (upX < moveStartX))) {
                            if ((upX > downX) && (motionX > 200) && (motionY < 150)) {
                                if (ttsController != null) {
                                    ttsController.forwardTTS();
                                }
                                if (ttsPlayer != null) {
                                    ttsPlayer.fastForward();
                                }
                            }
                        }
                        swipingRight = false;
                    } else if ((upY < downY) && (motionY > 200) && (motionX < 100)) {
                        // Vertical swipe up: ignored.
                    } else if ((upY > downY) && (motionY > 200) && (motionX < 100)) {
                        // Vertical swipe down: ignored.
                    } else if (motionX < 50 && motionY < 50) {
                        // Only lifts under 50 px from the start on both axes are taps; a lift 100
                        // px down and 20 px right matches no branch and does nothing.
                        handleTap();
                    }
                    moveStartX = 0.0f; // Clear movement anchor.
                    swipingLeft = swipingRight = swipingDown = pendingSwipeEnd = false;
                    break;
            }
        }

        return true;
    }

    public void setFromBigButton(boolean fromBigButton) {
        this.fromBigButton = fromBigButton;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }
}
