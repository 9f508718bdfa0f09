/*
 * Advertises this device and browses for peers over mDNS through jmdns on a looper thread. The
 * constructor posts code 1 to create the jmdns instance; register posts code 3 after 500 ms to
 * publish the service, resolve posts code 2 to add a DiscoveryListener and start a 3-second
 * timeout, and shutdown posts code 4 to unregister, close jmdns and quit the looper. The resolve
 * timer and task are shared with DiscoveryListener and ResolveTimeoutTask, which renew and clear
 * them.
 */
package com.velnovio.discovery;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.velnovio.transfer.NetworkManager;
import com.velnovio.util.ServiceInfoFactory;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceDiscoverer extends LooperWorker {

    private static final String TAG = ServiceDiscoverer.class.getSimpleName();

    /**
     * Null until code 1 runs, or when no IPv4 address gave an instance; codes 2 and 3 then do
     * nothing.
     */
    javax.jmdns.JmDNS jmdns = null;
    Context context = null;
    private javax.jmdns.ServiceInfo serviceInfo;
    /**
     * Set by shutdown on the caller's thread, so a registration already queued or running stops
     * short.
     */
    private boolean stopped = false;
    /**
     * The same object as monitor.
     */
    private NetworkManager networkManager = null;
    Timer resolveTimer = null;
    TimerTask resolveTask = null;

    public ServiceDiscoverer(Looper looper, NetworkManager monitor, Context context) {
        super(looper, monitor);
        this.context = context;
        this.networkManager = monitor;
        sendEmptyMessage(1);
    }


    public void register(int port) {
        stopped = false;
        serviceInfo = ServiceInfoFactory.createServiceInfo(context, port);
        // Drops a registration still waiting, so calls within 500 ms collapse into one that uses
        // the latest serviceInfo.
        removeMessages(3);
        sendEmptyMessageDelayed(3, 500);
    }

    /**
     * Creates the instance at most once, on the first IPv4 address where that succeeds.
     */
    private void createJmdns() {
        if (jmdns == null) {
            for (InetAddress addr : javax.jmdns.NetworkTopologyDiscovery.Factory.getInstance().getInetAddresses()) {
                if (addr instanceof Inet4Address) {
                    try {
                        jmdns = javax.jmdns.JmDNS.create(addr);
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                createJmdns();
                break;
            case 2:
                ResolveCallback callback = (ResolveCallback) msg.obj;
                // Without jmdns or a callback the request is dropped and the callback never fires.
                if (jmdns != null && callback != null) {
                    jmdns.addServiceListener("_fdnd._tcp.local.", new DiscoveryListener(this, callback));
                    scheduleResolveTimeout(callback);
                }
                break;
            case 3:
                registerService();
                break;
            case 4:
                // A registration still waiting is dropped so it cannot run after the close.
                removeMessages(3);
                if (jmdns != null) {
                    unregisterService();
                    try {
                        jmdns.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The looper ends here, so messages posted later are not handled.
                getLooper().quit();
                break;
        }
    }

    /**
     * Keeps at most one pending timeout by cancelling the previous task. Runs on both the looper
     * and jmdns threads, so it locks this object, as the timeout task does when it drops the timer.
     */
    final synchronized void scheduleResolveTimeout(ResolveCallback callback) {
        if (resolveTask != null) {
            resolveTask.cancel();
        }
        if (resolveTimer == null) {
            resolveTimer = new Timer();
        }
        resolveTask = new ResolveTimeoutTask(this, callback);
        resolveTimer.schedule(resolveTask, 3000);
    }

    public void resolve(ResolveCallback callback) {
        sendMessage(obtainMessage(2, callback));
    }

    private void registerService() {
        if (jmdns != null && !stopped) {
            networkManager.getMulticastLock().acquire();
            try {
                // Removes the earlier registration first so the new serviceInfo takes its place.
                unregisterService();
                // Tested again because shutdown may have run on another thread during the
                // unregister.
                if (!stopped) {
                    try {
                        jmdns.registerService(serviceInfo);
                    } catch (IllegalStateException e) {
                        // The instance is closed: a new one is created and the registration
                        // retried once.
                        jmdns = null;
                        createJmdns();
                        jmdns.registerService(serviceInfo);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // released whatever happened above
                networkManager.getMulticastLock().release();
            }
        }
    }

    private void unregisterService() {
        if (jmdns == null || serviceInfo == null) {
            return;
        }
        // When the lookup finds exactly one service of this type it is unregistered by itself,
        // then every registration of this instance is removed.
        javax.jmdns.ServiceInfo[] service = jmdns.list(serviceInfo.getType());
        if (service != null && service.length == 1) {
            jmdns.unregisterService(service[0]);
        }
        jmdns.unregisterAllServices();
    }

    public void shutdown() {
        stopped = true;
        sendEmptyMessage(4);
    }

}
