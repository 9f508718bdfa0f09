/*
 * Base for the UDP discovery workers: mode 0 binds a multicast socket to port 60111 in the group,
 * mode 1 binds a broadcast socket to port 60112, and other modes do not listen. start() posts
 * message 1, whose handler blocks the looper thread in a receive loop that hands each datagram to
 * onPacket while the multicast lock is held. stop(), called from another thread, clears running
 * and closes the sockets, which makes the blocked receive throw and so ends the loop.
 */
package com.velnovio.discovery;

import android.os.Looper;
import android.os.Message;

import com.velnovio.transfer.NetworkManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class DatagramWorker extends LooperWorker {

    private static final String TAG = DatagramWorker.class.getSimpleName();

    /**
     * Shared receive buffer, larger than any discovery packet.
     */
    protected byte[] buffer = new byte[1024];
    protected MulticastSocket multicastSocket;
    /**
     * Picks the socket: 0 listens by multicast and 1 by broadcast; Announcer also checks for 2.
     */
    protected int mode = 0;
    /**
     * Written by stop() on another thread and read by the receive loops.
     */
    protected boolean running = false;
    protected DatagramSocket broadcastSocket = null;
    protected InetAddress group;

    public DatagramWorker(Looper looper, NetworkManager monitor, int mode) {
        super(looper, monitor);
        this.mode = mode;
    }

    public void start() {
        // The multicast socket is bound here, before any request goes out, so that a reply that
        // comes back at once is not lost; listening runs on the looper thread through message 1.
        if (mode == 0) {
            try {
                group = InetAddress.getByName("227.113.113.0");
                multicastSocket = new MulticastSocket(60111);
                multicastSocket.joinGroup(group);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed bind returns before message 1 is posted, so the worker never listens.
                return;
            }
        }
        sendEmptyMessage(1);
    }

    @Override
    public void handleMessage(Message msg) {
        // The base handler runs first, so codes 0 and 10 keep their wait and quit meaning here.
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                listen();
                break;
        }
    }

    private void listen() {
        running = true;
        // Held for the whole listen rather than per packet, and released only once the loop has
        // ended.
        monitor.getMulticastLock().acquire();
        if (mode == 0) {
            listenMulticast();
        }
        if (mode == 1) {
            listenBroadcast();
        }
        monitor.getMulticastLock().release();
    }

    private void listenBroadcast() {
        try {
            // Bound here on the looper thread, unlike the multicast socket, which start() binds.
            broadcastSocket = new DatagramSocket(60112);
            broadcastSocket.setBroadcast(true);
            while (running) {
                // A new packet each time resets its length to the buffer's, since receive shrinks it
                // to the last datagram's size.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                broadcastSocket.receive(packet);
                onPacket(packet);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void listenMulticast() {
        try {
            while (running) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                multicastSocket.receive(packet);
                onPacket(packet);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected InetAddress findBroadcastAddress() {
        try {
            Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback()) continue;    // Don't want to broadcast to the loopback interface
                for (InterfaceAddress interfaceAddress :
                        networkInterface.getInterfaceAddresses()) {
                    // IPv6 addresses give a null broadcast and are skipped, so the first broadcast
                    // address on the first non-loopback interface that has one is returned.
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast == null) continue;
                    return broadcast;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Reached when no interface has a broadcast address or listing the interfaces fails.
        return null;
    }

    /**
     * Called on the looper thread for each datagram; the packet shares the buffer, so its data
     * must be read before the next receive.
     */
    protected void onPacket(DatagramPacket packet) {
    }

    public void stop() {
        running = false;
        // The bound and open checks plus the cleared fields make a second stop() do nothing.
        if (broadcastSocket != null && broadcastSocket.isBound()
                && !broadcastSocket.isClosed()) {
            broadcastSocket.close();
            broadcastSocket = null;
        }
        if (multicastSocket != null && multicastSocket.isBound()
                && !multicastSocket.isClosed()) {
            try {
                multicastSocket.leaveGroup(group);
            } catch (IOException e) {
                e.printStackTrace();
            }
            multicastSocket.close();
            multicastSocket = null;
        }
    }
}
