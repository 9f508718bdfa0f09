/*
 * When run, finishes the ActivityBuy it holds, so the call can be posted to a handler or the UI
 * thread.
 */
package com.velnovio.activity;

class FinishRunnable implements Runnable {
    final ActivityBuy activity;

    FinishRunnable(final ActivityBuy activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
