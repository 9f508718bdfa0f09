/*
 * Answers discovery datagrams and collects peers' records on top of the DatagramWorker listen
 * loop. Each packet under 100 bytes from another host is decoded as UTF-8 and handled by its text:
 * a getrecords request gets this device's record once a server port is set, a ping gets a pong
 * carrying its last word, and a record is parsed into a Client for the ClientManager. Replies go
 * out through the network manager's UDP sender.
 */
package com.velnovio.discovery;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.velnovio.download.ClientManager;
import com.velnovio.model.Client;
import com.velnovio.transfer.NetworkManager;
import com.velnovio.util.Installation;
import com.velnovio.util.NetworkUtils;
import com.velnovio.util.ServiceInfoFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Timer;

public class DiscoveryResponder extends DatagramWorker {

    private static final String TAG = DiscoveryResponder.class.getSimpleName();

    /**
     * -1 means getrecords requests are ignored until setServerPort is called.
     */
    private int serverPort = -1;
    private Context context = null;
    private String serviceName = null;

    public DiscoveryResponder(Looper looper, NetworkManager monitor, Context context, int mode) {
        super(looper, monitor, mode);
        this.context = context;
        serviceName = ServiceInfoFactory.buildServiceName(context);
        // Listening starts from the constructor, so subclasses only pick the mode.
        start();
    }

    @Override
    public void handleMessage(Message msg) {
        // The base handler starts the listen loop on code 1, so that case needs nothing more here.
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                break;
        }
    }

    public void sendPong(String answerId, InetAddress address) {
        StringBuilder sb = new StringBuilder();
        // Gives "velnovio pong <id>". The reply goes through the announcer to port 60111.
        sb.append("velnovio ").append("pong").append(' ')
                .append(answerId);
        monitor.getUdpSender().queuePacketTo(address, sb.toString());
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    @Override
    protected void onPacket(DatagramPacket packet) {
        if (packet != null) {
            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(packet
                    .getData()));
            try {
                int count = packet.getLength();
                // Packets of 100 bytes or more and packets from this device's own addresses are
                // dropped.
                if (count < 100 && !NetworkUtils.isLocalAddress(packet.getAddress())) {
                    byte[] data = new byte[count];
                    inputStream.read(data, 0, count);
                    String received = new String(data, "UTF-8");
                    // Tested first, so a getrecords text is never taken as a ping or a record.
                    if (received.endsWith("getrecords")) {
                        if (serverPort != -1) {
                            // Gives "<service name>;<server port>;record".
                            String record = serviceName + ';' + serverPort + ';' + "record";
                            monitor.getUdpSender().sendToAddress(packet.getAddress(), record);
                        }
                    } else if (received.contains("ping") && !received.endsWith("record")) { // a record may name a "Shopping" tablet
                        String[] ping = received.split(" ");
                        // Example: "velnovio ping 42" splits into three words and is answered with
                        // id "42".
                        sendPong(ping[ping.length - 1], packet.getAddress());
                    } else if (received.endsWith("record")) {
                        Client client = this.parseRecord(packet.getAddress(), received);
                        if (client != null) {
                            ClientManager.getInstance(context).updateClient(client);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null unless the text has exactly six semicolon-separated fields, an integer fifth
     * field and a uid other than this installation's.
     */
    private Client parseRecord(InetAddress address, String record) {
        Client result = null;
        // Removes every "velnovio " occurrence, not only a leading prefix.
        record = record.replace("velnovio ", "");
        String[] fields = record.split(";");

        // Example: "velnovio phone;android;abc;3;5000;record" gives name phone, platform android,
        // uid abc, version 3 and port 5000; the sixth field is the record marker.
        if (fields.length == 6) {
            String clientName = fields[0];
            String platform = fields[1];
            String uid = fields[2];
            String version = fields[3];
            int port;
            try {
                port = Integer.parseInt(fields[4].trim());
            } catch (NumberFormatException e) {
                return null;
            }

            if (uid != null) {
                if (!uid.equals(Installation.getInstallationId(context))) {
                    // The packet's sender address is the only address recorded.
                    InetAddress[] addresses = {address};
                    result = new Client(clientName, platform, uid, version, addresses, port);
                }
            }
        }
        return result;
    }

    public void requestRecords(RecordsCallback callback) {
        monitor.getUdpSender().requestGetRecords();
        // The callback fires after 3000 ms whether or not any record came in; records arrive
        // separately through onPacket.
        new Timer().schedule(new RequestTimeoutTask(this, callback), 3000);
    }

}
