/*
 * Handler base for the discovery workers: code 0 parks the looper thread on the network manager's
 * monitor and code 10 quits the looper, and subclasses pass messages through it.
 */
package com.velnovio.discovery;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnovio.transfer.NetworkManager;

public abstract class LooperWorker extends Handler {

    @SuppressWarnings("unused")
    private static final String TAG = LooperWorker.class.getSimpleName();

    private int state = -1;
    private boolean waiting = false;
    protected final NetworkManager monitor;

    public LooperWorker(Looper looper, NetworkManager monitor) {
        super(looper);
        this.monitor = monitor;
    }

    public void handleMessage(Message msg) {
        if (msg != null) {
            switch (msg.what) {
                case 0:
                    waitUntilReleased();
                    break;
                case 10:
                    this.getLooper().quit();
                    break;
            }
        }
    }

    /**
     * Waits on the monitor for as long as waiting stays set; a wakeup or interrupt that leaves it
     * set waits again, so nothing else on this looper runs meanwhile.
     */
    protected void waitUntilReleased() {
        synchronized (monitor) {
            waiting = true;
            while (waiting) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
