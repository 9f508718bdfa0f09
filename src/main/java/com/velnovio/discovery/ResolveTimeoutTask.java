/*
 * Timer task that reports the end of a resolve wait and then tears down the discoverer's timer, so
 * the next scheduleResolveTimeout builds a new one.
 */
package com.velnovio.discovery;

import java.util.TimerTask;

class ResolveTimeoutTask extends TimerTask {
    private final ResolveCallback callback;
    final ServiceDiscoverer discoverer;

    ResolveTimeoutTask(ServiceDiscoverer discoverer, ResolveCallback callback) {
        this.discoverer = discoverer;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Called on the timer thread before the lock is taken.
        callback.onResolveTimeout();
        synchronized (discoverer) { // not while scheduleResolveTimeout uses the timer
            discoverer.resolveTask = null;
            discoverer.resolveTimer.cancel();
            discoverer.resolveTimer.purge();
            discoverer.resolveTimer = null;
        }
    }
}
