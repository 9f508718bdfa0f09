package com.velnovio.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Behaves the same as MainTouchListener, so a second view can have its own detector.
 */
class MainTouchListenerAlt implements View.OnTouchListener {

    private final GestureDetector detector;
    final ActivityMain activity;

    MainTouchListenerAlt(final ActivityMain activity, final GestureDetector detector) {
        this.activity = activity;
        this.detector = detector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
