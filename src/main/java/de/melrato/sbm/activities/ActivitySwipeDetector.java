/*
 * Turns touch gestures on a view into calls on an Instructions activity: the press position is
 * stored on ACTION_DOWN, and on ACTION_UP the horizontal distance picks swipeLeft, swipeRight or
 * onTouchNoSwipe. A horizontal move of more than 90 pixels counts as a swipe; anything shorter
 * goes to onTouchNoSwipe and returns false, leaving the event unconsumed. The down coordinates are
 * state shared between the two events, so each release is measured against the latest press.
 */
package de.melrato.sbm.activities;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class ActivitySwipeDetector implements View.OnTouchListener {

    static final String logTag = "ActivitySwipeDetector";
    private Instructions activity;

    /**
     * The test is strictly greater than, so a move of exactly 90 pixels is not a swipe.
     */
    static final int MIN_DISTANCE = 90;
    private float downX, downY, upX, upY;

    public ActivitySwipeDetector(Instructions instructions) {
        this.activity = instructions;


    }

    public void onRightToLeftSwipe() {
        Log.i(logTag, "RightToLeftSwipe!");
        activity.swipeRight();
    }

    public void onLeftToRightSwipe() {
        Log.i(logTag, "LeftToRightSwipe!");
        activity.swipeLeft();
    }

    public void onTopToBottomSwipe() {
        Log.i(logTag, "onTopToBottomSwipe!");

    }

    public void onBottomToTopSwipe() {
        Log.i(logTag, "onBottomToTopSwipe!");
    }

    public void onTouchNoSwipe() {
        Log.i(logTag, "onBottomToTopSwipe!");
        activity.onTouchNoSwipe();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Returning true consumes the press so the view keeps delivering the rest of the
                // gesture, including the release.
                return true;
            }


            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Press minus release: positive means the finger moved left. Pressing at x=300 and
                // releasing at x=150 gives 150, above 90, so onRightToLeftSwipe runs and calls
                // swipeRight.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) {
                        onLeftToRightSwipe();
                        return true;
                    }
                    if (deltaX > 0) {
                        onRightToLeftSwipe();
                        return true;
                    }
                    if (Math.abs(deltaY) > MIN_DISTANCE) {
                        // top or down
                        if (deltaY < 0) {
                            onTopToBottomSwipe();
                            return true;
                        }
                        if (deltaY > 0) {
                            onBottomToTopSwipe();
                        }
                        return true;
                    }

                    onTouchNoSwipe();

                    Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                    return false; // allow other events like Click to be processed
                }

                //not long enough swipe...
                onTouchNoSwipe();

                Log.i(logTag, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                return false; // allow other events like Click to be processed
            }
        }
        // Moves and any other action are not consumed and change no stored state.
        return false;
    }

}
