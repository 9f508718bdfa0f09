/*
 * Passes every touch on the view it is attached to into the given GestureDetector, and returns the
 * detector's result as whether the event was consumed.
 */
package com.velnovio.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class MainTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;
    final ActivityMain activity;

    MainTouchListener(final ActivityMain activity, final GestureDetector detector) {
        this.activity = activity;
        this.detector = detector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
