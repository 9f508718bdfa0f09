/*
 * Process-wide singleton that starts and stops the LAN discovery and serving components: an
 * Announcer, a ServiceDiscoverer, a multicast responder, an optional broadcast responder and a
 * TcpServer. Each runs on its own background HandlerThread. start creates whatever is missing or
 * dead, and stop shuts each one down and clears its references. Once the TCP server has a port,
 * onNetworkChanged pushes it to the discovery components and requests an announcement. If the port
 * is not known yet, startWithNetwork sets a pending flag that resumeIfPending later replays.
 * Accepted sockets are handed to the owning service.
 */
package com.velnovio.transfer;

import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Process;

import com.velnovio.discovery.Announcer;
import com.velnovio.discovery.BroadcastDiscoveryResponder;
import com.velnovio.discovery.DatagramWorker;
import com.velnovio.discovery.MulticastDiscoveryResponder;
import com.velnovio.discovery.ServiceDiscoverer;
import com.velnovio.discovery.TcpServer;
import com.velnovio.service.ServiceVelnoVio;
import com.velnovio.util.AppPreferences;

import java.net.Socket;

public
class NetworkManager
{
    /* singleton pattern */
    private static volatile NetworkManager instance = null;
    private static final String TAG = NetworkManager.class.getSimpleName();

    private WifiManager.MulticastLock multicastLock = null;
    private Context context = null;
    private boolean restartPending = false;
    private ServiceDiscoverer jmDnsHandler = null;
    private HandlerThread jmDnsThread = null;
    private TcpServer networkHandler = null;
    private HandlerThread networkThread = null;
    private MulticastDiscoveryResponder multicastHandler = null;
    private HandlerThread multicastThread = null;
    private BroadcastDiscoveryResponder broadcastHandler = null;
    private HandlerThread broadcastThread = null;
    private Announcer udpSender = null;
    private HandlerThread udpSenderThread = null;
    private boolean running = false;
    private ServiceVelnoVio service = null;
    private NotificationManager notificationManager = null;

    /**
     * setService has to run first because it assigns the context used by the next two lines.
     */
    private NetworkManager(ServiceVelnoVio service)
    {
        setService(service);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createMulticastLock();
    }

    /**
     * A later call with a different service only swaps the service and context and keeps every
     * running worker.
     */
    public static synchronized
    NetworkManager getInstance(ServiceVelnoVio service)
    {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new NetworkManager(service);
        }
        else if (instance.service != service) {
            instance.setService(service);
        }
        return instance;
    }

    public
    void setService(ServiceVelnoVio service)
    {
        this.context = service.getApplicationContext();
        this.service = service;
    }

    private
    void createMulticastLock()
    {
        // The lock is created once. Being reference-counted, each acquire needs a matching release
        // before the lock is actually released.
        if (multicastLock == null) {
            WifiManager wifi = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock(
                "VelnoVioWifiLock");

            multicastLock.setReferenceCounted(true);
        }
    }

    public synchronized
    void start(boolean skipTcpServer)
    {
        running = true;
        // The Announcer gets type 2 when the broadcast preference is on and 0 otherwise.
        int broadcastType = AppPreferences.getInstance(context).isBroadcast() ? 2 : 0;
        // The same pattern repeats for each component: if the thread is missing or dead, a new
        // thread and a new handler are made; if the thread is alive but its handler is null, only
        // a handler is made on the existing looper.
        if (udpSenderThread == null || !udpSenderThread.isAlive()) {
            udpSenderThread =  ensureThread(udpSenderThread, "FDNDUdpSenderThread");
            udpSender = new Announcer(udpSenderThread.getLooper(), this, broadcastType);
        }
        else if (udpSender == null) {
            udpSender = new Announcer(udpSenderThread.getLooper(), this, broadcastType);
        }

        if (jmDnsThread == null || !jmDnsThread.isAlive()) {
            jmDnsThread = ensureThread(jmDnsThread, "FDNDJmDnsThread");
            jmDnsHandler = new ServiceDiscoverer(jmDnsThread.getLooper(), this, context);
        }
        else if (jmDnsHandler == null) {
            jmDnsHandler = new ServiceDiscoverer(jmDnsThread.getLooper(), this, context);
        }

        /* Multicast listener */
        if (multicastThread == null || !multicastThread.isAlive()) {
            multicastThread = ensureThread(multicastThread, "FDNDMulticastThread");
            multicastHandler = new MulticastDiscoveryResponder(multicastThread.getLooper(), this, context);
        }
        else if (multicastHandler == null) {
            multicastHandler = new MulticastDiscoveryResponder(multicastThread.getLooper(), this, context);
        }

        // The broadcast responder is only started while the preference is on. Turning the
        // preference off does not stop one that is already running; only stop does.
        if (AppPreferences.getInstance(context).isBroadcast()) {
            /* Broadcast listener */
            if (broadcastThread == null || !broadcastThread.isAlive()) {
                broadcastThread = ensureThread(broadcastThread, "FDNDBroadcastThread");
                broadcastHandler = new BroadcastDiscoveryResponder(broadcastThread.getLooper(), this, context);
            }
            else if (broadcastHandler == null) {
                broadcastHandler = new BroadcastDiscoveryResponder(broadcastThread.getLooper(), this, context);
            }
        }
        // With skipTcpServer true, the server is neither created nor touched, so an existing one
        // keeps running.
        if (!skipTcpServer) {
            if (networkThread == null || !networkThread.isAlive()) {
                networkThread = ensureThread(networkThread, "FDNDNetworkThread");
                networkHandler = new TcpServer(networkThread.getLooper(), this, context);
            }
            else if (networkHandler == null) {
                networkHandler = new TcpServer(networkThread.getLooper(), this, context);
            }
        }
    }

    public synchronized
    void stop()
    {
        running = false;
        stopJmDns();
        if (networkHandler != null) {
            networkHandler.shutdown();
            networkHandler = null;
            // The thread references are cleared so the next start builds fresh threads and
            // handlers instead of reusing these.
            networkThread = null;
        }
        // stopHandler quits the responder's looper, which ends its thread. The thread field is
        // then dropped.
        stopHandler(multicastHandler);
        multicastThread = null;
        stopHandler(broadcastHandler);
        broadcastThread = null;
        if (udpSender != null) {
            udpSender.requestShutdown();
            udpSender = null;
            udpSenderThread = null;
        }
    }

    public
    void startWithNetwork()
    {
        // A port of -1 means the TCP server has not bound yet.
        if (networkHandler != null && networkHandler.getPort() != -1) {
            onNetworkChanged(networkHandler.getPort());
        }
        else {
            // resumeIfPending retries this once the port may be known.
            restartPending = true;
        }
    }

    public
    void onNetworkChanged(int serverPort)
    {
        // -1 means no port, so none of the components are updated.
        if (serverPort == -1) {
            return;
        }
        if (jmDnsHandler != null) {
            jmDnsHandler.register(serverPort);
        }
        if (multicastHandler != null) {
            multicastHandler.setServerPort(serverPort);
        }
        if (broadcastHandler != null) {
            broadcastHandler.setServerPort(serverPort);
        }
        // This needs start to have run so that udpSender exists.
        udpSender.requestAnnounce();
    }

    private
    HandlerThread ensureThread(HandlerThread ht, String threadName)
    {
        // A new background-priority thread is started here because getLooper on an unstarted
        // HandlerThread returns null.
        if (ht == null || !ht.isAlive()) {
            ht = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
            ht.start();
        }
        return ht;
    }

    private
    void stopJmDns()
    {
        if (jmDnsHandler != null) {
            jmDnsHandler.shutdown();
            jmDnsHandler = null;
            jmDnsThread = null;
        }
    }

    private
    void stopHandler(DatagramWorker handler)
    {
        if (handler != null) {
            // Pending messages are removed before stop so queued work does not run against a
            // stopped handler. Quitting the looper then ends the thread.
            handler.removeCallbacksAndMessages(null);
            handler.stop();
            handler.getLooper().quit();
        }
    }

    public
    WifiManager.MulticastLock getMulticastLock()
    {
        return multicastLock;
    }


    public
    void discoverClients()
    {
        if (jmDnsHandler != null) {
            // Each discovery component that currently exists is asked for records for the current
            // service; absent ones are skipped.
            jmDnsHandler.resolve(service);
        }
        if (multicastHandler != null) {
            multicastHandler.requestRecords(service);
        }
        if (broadcastHandler != null) {
            broadcastHandler.requestRecords(service);
        }
    }

    public
    void resumeIfPending()
    {
        if (this.restartPending) {
            // The flag is cleared first, so if the port is still unknown, startWithNetwork sets it
            // again for the next retry.
            this.restartPending = false;
            startWithNetwork();
        }
    }

    public
    Announcer getUdpSender()
    {
        return udpSender;
    }

    public
    void onSocketAccepted(Socket socket)
    {
        // The socket goes to whichever service was most recently set through getInstance or
        // setService.
        service.handleSocket(socket);
    }

    public
    boolean isRunning()
    {
        return running;
    }

}
