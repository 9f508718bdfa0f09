/*
 * Gesture listener for the main screen that turns a leftward, mostly horizontal fling into a
 * toggle of the sliding menu and switches the download list's long-click off and on around it.
 */
package com.velnovio.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeGestureListener implements GestureDetector.OnGestureListener {

    final ActivityMain activity;
    private boolean consumeDown;

    public SwipeGestureListener(ActivityMain activityMain, boolean consumeDown) {
        this.activity = activityMain;
        this.consumeDown = consumeDown;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Long-click is turned back on at each new touch, undoing what a fling switched off;
        // consumeDown is returned as whether the down event was handled.
        activity.downloadListView.setLongClickable(true);
        return consumeDown;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are ignored on a wide screen, and the start or end event may be null.
        if (!activity.wideScreen && e2 != null && e1 != null) {
            // attempt to close drawer with left-swipe
            if (e1.getX() > e2.getX() && Math.abs(velocityX) > Math.abs(velocityY)) {
                // Example: start x 300, end x 100, velocityX -1500, velocityY 200 toggles the
                // menu; a mostly vertical or rightward fling does not.
                activity.slidingMenu.toggle();
                // Keeps the same touch from also long-pressing a list item.
                activity.downloadListView.setLongClickable(false);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
