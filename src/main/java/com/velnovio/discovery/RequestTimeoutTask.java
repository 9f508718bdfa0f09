/*
 * Timer task that ends a records request by calling its callback on the timer thread; a null
 * callback gets no call.
 */
package com.velnovio.discovery;

import java.util.TimerTask;

class RequestTimeoutTask extends TimerTask {
    private final RecordsCallback callback;
    final DiscoveryResponder responder;

    RequestTimeoutTask(DiscoveryResponder responder, RecordsCallback callback) {
        this.responder = responder;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null)
            callback.onRecordsTimeout();
    }
}
