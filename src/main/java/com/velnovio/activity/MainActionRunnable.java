package com.velnovio.activity;

/**
 * Forwards a mode change to the main activity.
 */
class MainActionRunnable implements Runnable {

    /**
     * Passed through to applyWifiState so user-started and automatic mode changes stay
     * distinguishable.
     */
    private final boolean userAction;
    final ActivityMain mainActivity;
    private final int mode;

    MainActionRunnable(final ActivityMain mainActivity, final int mode, final boolean userAction) {
        this.mainActivity = mainActivity;
        this.mode = mode;
        this.userAction = userAction;
    }

    @Override
    public void run() {
        mainActivity.applyWifiState(mode, userAction);
    }
}
