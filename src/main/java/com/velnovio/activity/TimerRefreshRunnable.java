/*
 * When run, reaches the activity through its RefreshTimerTask and calls loadAdRequest on it.
 */
package com.velnovio.activity;

class TimerRefreshRunnable implements Runnable {
    final RefreshTimerTask task;

    TimerRefreshRunnable(final RefreshTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.loadAdRequest();
    }
}
