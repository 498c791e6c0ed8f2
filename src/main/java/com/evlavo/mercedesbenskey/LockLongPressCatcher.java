package com.evlavo.mercedesbenskey;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.evlavo.mercedesbenskey.interfaces.LongPressLockCallback;

/**
 * Calls the callback after the button is held for PRESS_TIME_MS, but only if the last touch event
 * at that moment was ACTION_MOVE. ACTION_DOWN schedules the check; any event other than DOWN or
 * MOVE cancels it.
 */
class LockLongPressCatcher {
    /*
        Class that will callback function for long press on button.
     */

    private LongPressLockCallback myCallback;
    private Button mButton;
    /**
     * The value is in milliseconds: 3000 ms is 3 seconds.
     */
    private int PRESS_TIME_MS = 3000;
    private int mLastEvent = MotionEvent.ACTION_UP;
    private final Handler handler;
    final Runnable longPressCheck = new Runnable() {
        @Override
        public void run() {
            if(mLastEvent == MotionEvent.ACTION_MOVE && myCallback != null){
                myCallback.onLongPressLockResult();
            }
        }
    };

    public LockLongPressCatcher(LongPressLockCallback callback, final Button buttonPressed) {
        myCallback = callback;
        mButton = buttonPressed;
        handler = new Handler();
        mButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mLastEvent = motionEvent.getAction();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handler.postDelayed(longPressCheck, PRESS_TIME_MS);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    default: {
                        handler.removeCallbacks(longPressCheck);
                    }
                }
                // Returning false leaves the event to the button's own touch handling.
                return false;
            }
        });
    }
}
