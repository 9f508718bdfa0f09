/*
 * A timer task whose run, on the Timer's thread, posts a TimerRefreshRunnable to the activity's UI
 * thread.
 */
package com.velnovio.activity;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {
    final ActivityMain activity;

    RefreshTimerTask(final ActivityMain activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new TimerRefreshRunnable(this));
    }
}
