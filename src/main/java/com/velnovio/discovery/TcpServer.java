/*
 * Accepts incoming TCP connections on a free port and hands each socket to the network manager.
 * Message 1 runs the accept loop on the looper thread, opening a server socket whenever none is
 * open and calling resumeIfPending after each new one. stop() from another thread closes the
 * socket, which ends a blocked accept, and shutdown also clears the queue and quits the looper.
 */
package com.velnovio.discovery;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

public class TcpServer extends LooperWorker {

    @SuppressWarnings("unused")
    private static final String TAG = TcpServer.class.getSimpleName();

    private Context context;
    private com.velnovio.transfer.NetworkManager networkManager = null;
    private ServerSocket serverSocket = null;
    private boolean running = false;

    public TcpServer(Looper looper, com.velnovio.transfer.NetworkManager networkManager, Context context) {
        super(looper, networkManager);
        this.networkManager = networkManager;
        this.context = context;
        // Starts from the constructor, so the looper thread stays in the accept loop from then on
        // and later messages wait until that loop ends.
        start();
    }

    public void start() {
        sendEmptyMessage(1);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case 1:
                running = true;
                while (running) {
                    ServerSocket listening;
                    try {
                        synchronized (this) {
                            if (serverSocket == null || !serverSocket.isBound() || serverSocket.isClosed()) {
                                // Port 0 lets the system choose a free port, which getPort
                                // reports.
                                serverSocket = ServerSocketFactory.getDefault().createServerSocket(0);
                                serverSocket.setReuseAddress(true);
                                networkManager.resumeIfPending();
                            }
                            // kept here: stop() on another thread clears the field
                            listening = serverSocket;
                        }
                        // A failed accept, such as on a closed socket, leaves this loop; the outer
                        // loop then opens a new socket while running is still true.
                        while (running) {
                            Socket client = listening.accept();
                            networkManager.onSocketAccepted(client);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    public synchronized void stop() {
        running = false;
        if (serverSocket != null && serverSocket.isBound()
                && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
    }

    public int getPort() {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        } else {
            // -1 while no server socket is open, for example after stop().
            return -1;
        }
    }

    public void shutdown() {
        // Pending messages are removed first, then stop() ends the accept loop, then the looper
        // quits.
        removeCallbacksAndMessages(null);
        stop();
        getLooper().quit();
    }
}
