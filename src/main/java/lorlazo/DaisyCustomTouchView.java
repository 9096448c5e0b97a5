/*
 * Turns raw touch events into player gestures for a PlayerEventListener. ACTION_DOWN records the
 * start point, and ACTION_MOVE sets direction flags once the finger travels past 150 px. ACTION_UP
 * picks one gesture from those flags and the total travel, calls the matching controller method
 * and clears the flags. setup must run before any touch, because controller starts null.
 */
package lorlazo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.library.PlayerEventListener;

public class DaisyCustomTouchView extends View {
  public float downX, downY, upX, upY, swipeStartX;
  public Context context;
  public boolean fromBigButton, swipingLeft = false, swipingRight = false, swipingDown = false,
      swipeLeftDown = false, ready = false;
  public int playPosition;
  public long lastTapTime;
  public PlayerEventListener controller;
  public final String tag="CustomTouchView";

  public DaisyCustomTouchView(Context context) {
    super(context);
    this.lastTapTime = 0;
  }

  public DaisyCustomTouchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.lastTapTime = 0;
  }

  public void setup(Context context,
                    int playPosition,
                    PlayerEventListener controller)
  {
    this.context = context;
    this.playPosition = playPosition;
    this.controller = controller;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);

    // In big-button mode every gesture is ignored, and only a finger lift reaches the controller.
    if (fromBigButton) {
      int touchAction = event.getAction();
      if (touchAction == MotionEvent.ACTION_UP) {
          controller.showBigButton();
      }
    } else
    {
      switch (event.getAction()) {
        case (MotionEvent.ACTION_DOWN):
          downX = event.getX(0);
          downY = event.getY(0);
          break;
        case (MotionEvent.ACTION_UP):
          upX = event.getX(0);
          upY = event.getY(0);
          float xDiffUp = Math.abs(upX - downX);
          float yDiffUp = Math.abs(upY - downY);
          double dist = Math.sqrt(xDiffUp * xDiffUp + yDiffUp * yDiffUp);

          // Down-then-left takes priority; the move handler sets it only when a downward drag was
          // already flagged before the leftward one.
          if (swipeLeftDown) {
            swipingLeft = false;
            swipingDown = false;
            controller.onSwipeLeftDown();
          } else if (swipingLeft) {
            // Example: down at x=500, last leftward move at x=300 so swipeStartX=300, lift at
            // x=560; the 260 px back to the right gives onSwipeLeftThenBack.
            if (Math.abs(swipeStartX - upX) > 200 && upX > swipeStartX) {
              controller.onSwipeLeftThenBack(playPosition);
            } else if (upX < downX && xDiffUp > 200 && yDiffUp < 150) {
              /* 向左滑 */
              controller.onSwipeLeft();
            }
            swipingLeft = false;
          } else if (swipingRight) {
            if (Math.abs(swipeStartX - upX) > 200 && upX < swipeStartX) {
              controller.onSwipeRightThenBack(playPosition, true);
            } else if (upX > downX && xDiffUp > 200 && yDiffUp < 150) {
              /* 向右滑 */
              controller.onSwipeRight();
            }
            swipingRight = false;
          } else if ((upY < downY && yDiffUp > 200 && xDiffUp < 100)
              || (upY > downY && yDiffUp > 200 && xDiffUp < 100)) {
              /* 向上或向下滑動: 不處理 */
          } else if (xDiffUp < 50 && yDiffUp < 50) {
            handleTap();
          }

          swipeStartX = 0;
          swipingRight = false;
          swipingLeft = false;
          swipingDown = false;
          swipeLeftDown = false;
          break;
        case (MotionEvent.ACTION_MOVE):
          float eventX = event.getX(0);
          float eventY = event.getY(0);
          float xDiffMove = Math.abs(eventX - downX);
          float yDiffMove = Math.abs(eventY - downY);
          
          // Each qualifying move overwrites swipeStartX, so at lift it holds the last point more
          // than 150 px past the start, which acts as the turning point.
          if (!swipingRight && eventX < downX && xDiffMove > 150) {
            swipingLeft = true;
            swipeStartX = eventX;
            if (swipingDown) {
              swipeLeftDown = true;
            }
          }
          if (!swipingLeft && eventX > downX && xDiffMove > 150) {
            swipingRight = true;
            swipeStartX = eventX;
          }
          if (!swipingDown && eventY > downY && yDiffMove > 150 && xDiffMove < 30) {
            swipingDown = true;
          }
          break;
      }
    }
    // Returning true consumes ACTION_DOWN, which keeps the following move and up events coming to
    // this view.
    return true;
  }

  public void setPlayPosition(int value) {
    this.playPosition = value;
  }

  public boolean handleTap() {
    // A tap within 1000 ms of the previous one is dropped but still resets the timer, so with taps
    // 800 ms apart only the first fires.
    if (this.lastTapTime == 0 || System.currentTimeMillis() - this.lastTapTime > 1000) {
      controller.onTap();
    }
    this.lastTapTime = System.currentTimeMillis();
    return true;
  }

  public void setFromBigButton(boolean value) {
    this.fromBigButton = value;
  }
}
