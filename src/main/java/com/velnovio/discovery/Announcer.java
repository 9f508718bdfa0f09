/*
 * Sends the discovery protocol's outgoing UDP datagrams from a looper thread. Text goes to the
 * multicast group on port 60111 and, when mode is 2, also as a broadcast to port 60112, while
 * single packets go unicast to port 60111. The public request methods only post messages;
 * handleMessage does the socket work on the looper thread and holds the network manager's
 * multicast lock around each text send.
 */
package com.velnovio.discovery;

import android.os.Looper;
import android.os.Message;

import com.velnovio.transfer.NetworkManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class Announcer extends DatagramWorker {

    private static final String TAG = Announcer.class.getSimpleName();

    /**
     * Socket setup failures are only printed, which leaves the socket unset. The multicast socket
     * gets any free port rather than 60111, because this worker only sends.
     */
    public Announcer(Looper looper, NetworkManager monitor, int mode) {
        super(looper, monitor, mode);
        try {
            group = InetAddress.getByName("227.113.113.0");
            multicastSocket = new MulticastSocket();
            multicastSocket.joinGroup(group);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.mode == 2) {
            try {
                broadcastSocket = new DatagramSocket();
                broadcastSocket.setBroadcast(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void requestAnnounce() {
        sendEmptyMessage(10);
    }

    public void requestShutdown() {
        sendEmptyMessage(12);
    }

    protected void announce() {
        // Goes through the queue as message 3 instead of sending at once, so it keeps its place
        // among other queued sends.
        queueText("velnovio announce");
    }

    public void sendToAddress(InetAddress address, String string) {
        queuePacketTo(address, string);
    }

    private void shutdown() {
        // The last announce is sent directly, since the looper stops at the end of this method and
        // messages still queued are not handled.
        sendText("velnovio announce");
        try {
            multicastSocket.leaveGroup(group);
        } catch (IOException e) {
            e.printStackTrace();
        }
        multicastSocket.close();
        if (broadcastSocket != null) {
            broadcastSocket.close();
        }
        getLooper().quit();
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Message 1, posted by start(), stops here, so this worker never enters the base
            // class's listen loop.
            case 1:
                break;
            case 2:
                DatagramPacket packet = (DatagramPacket) msg.obj;
                if (packet != null) {
                    sendPacket(packet);
                }
                break;
            case 3:
                String text = (String) msg.obj;
                if (text != null) {
                    sendText(text);
                }
                break;
            // Handled here without the base handler, which would treat 10 as a quit request;
            // unknown codes such as 0 still reach it through default.
            case 10:
                this.announce();
                break;
            case 12:
                shutdown();
                break;
            case 20:
                sendText("velnovio getrecords");
                break;
            default:
                super.handleMessage(msg);
        }
    }

    protected void sendPacket(DatagramPacket packet) {
        if (packet != null) {
            try {
                multicastSocket.send(packet);
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    protected void sendText(String text) {
        // Held only while the multicast and broadcast sends run.
        monitor.getMulticastLock().acquire();
        sendMulticast(text);
        if (broadcastSocket != null) {
            sendBroadcast(text);
        }
        monitor.getMulticastLock().release();
    }

    /**
     * Targets the first broadcast address findBroadcastAddress finds; when there is none, nothing
     * is sent.
     */
    protected void sendBroadcast(String text) {
        try {
            InetAddress broadcast = findBroadcastAddress();
            if (broadcast != null) {
                byte[] data = text.getBytes();
                DatagramPacket packet = new DatagramPacket(data, data.length,
                        broadcast, 60112);
                broadcastSocket.send(packet);
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void sendMulticast(String string) {
        try {
            byte[] data = string.getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length,
                    group, 60111);
            multicastSocket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void queueText(String string) {
        sendMessage(obtainMessage(3, string));
    }

    /**
     * The string becomes a packet now but is sent later on the looper thread through message 2, as
     * a unicast over the multicast socket.
     */
    public void queuePacketTo(InetAddress address, String string) {
        sendMessage(obtainMessage(2, new DatagramPacket(string.getBytes(),
                string.getBytes().length, address, 60111)));
    }

    public void requestGetRecords() {
        sendEmptyMessage(20);
    }
}
