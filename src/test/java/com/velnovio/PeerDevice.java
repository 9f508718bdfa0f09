package com.velnovio;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Another VelnoVio device on the network, at 127.0.0.2: answers "velnovio getrecords" with its
 * record, may publish itself over jmDNS, and receives uploads by the protocol ClientHandler reads.
 * With gated, it stops before answering a search, before reading the data and before answering,
 * until the test calls step().
 */
public class PeerDevice implements AutoCloseable {

	public static final String PEER = "127.0.0.2";
	public enum Answer { ACK, REFUSE }

	public final String name, platform, uid, version;
	public volatile Answer answer = Answer.ACK;
	public volatile boolean gated;
	/** What the uploads carried: sender uid, name, platform, type, then file names -> bytes or url. */
	public final Map<String, Object> received = new java.util.concurrent.ConcurrentHashMap<String, Object>();
	private final Semaphore gate = new Semaphore(0);
	private final ServerSocket server;
	private MulticastSocket listener;
	private javax.jmdns.JmDNS jmdns;
	private volatile boolean closed;

	public PeerDevice(String name, String platform, String uid, String version) throws Exception {
		this.name = name;
		this.platform = platform;
		this.uid = uid;
		this.version = version;
		server = new ServerSocket(0, 5, InetAddress.getByName(PEER));
		daemon(this::serve);
	}

	/**
	 * The app's device is on Wi-Fi, which is the loopback here: the Wi-Fi reports a network, and
	 * jmDNS is let use loopback as it uses the Wi-Fi interface on a phone.
	 */
	public static void wifi() throws Exception {
		Host.wifi(android.net.wifi.WifiManager.WIFI_STATE_ENABLED, "\"home\"");
		loopbackNetwork();
	}

	static void loopbackNetwork() throws Exception {
		javax.jmdns.NetworkTopologyDiscovery.Factory.setClassDelegate(() -> new javax.jmdns.NetworkTopologyDiscovery() {
			public InetAddress[] getInetAddresses() {
				return new InetAddress[] { InetAddress.getLoopbackAddress() };
			}
			public boolean useInetAddress(java.net.NetworkInterface i, InetAddress a) { return true; }
			public void lockInetAddress(InetAddress a) {}
			public void unlockInetAddress(InetAddress a) {}
		});
		java.lang.reflect.Field instance = javax.jmdns.NetworkTopologyDiscovery.Factory.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Polls up to 20 s while time goes by for the app: its threads, its main looper and its clock. */
	public static <T> T poll(java.util.concurrent.Callable<T> probe) throws Exception {
		for (int i = 0; i < 200; i++) {
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Host.pump();
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return null;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Answers the app's multicast "velnovio getrecords" with "velnovio name;platform;uid;version;port;record". */
	public PeerDevice answerRecords() throws Exception {
		listener = new MulticastSocket(null);
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress("227.113.113.0", 60111));
		listener.joinGroup(InetAddress.getByName("227.113.113.0"));
		daemon(() -> {
			byte[] buf = new byte[512];
			while (!closed) {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				listener.receive(in);
				if (new String(buf, 0, in.getLength(), StandardCharsets.UTF_8).equals("velnovio getrecords")) {
					pass();
					send("velnovio " + name + ";" + platform + ";" + uid + ";" + version + ";" + port() + ";record",
							in.getAddress().getHostAddress(), 60111);
				}
			}
		});
		return this;
	}

	/** Publishes the peer as _fdnd._tcp.local. with its uid, type and version. */
	public PeerDevice publish() throws Exception {
		jmdns = javax.jmdns.JmDNS.create(InetAddress.getByName(PEER), "peer");
		Map<String, String> props = new HashMap<String, String>();
		props.put("uid", uid);
		props.put("type", platform);
		props.put("version", version);
		jmdns.registerService(javax.jmdns.ServiceInfo.create("_fdnd._tcp.local.", name, port(), 0, 0, props));
		return this;
	}

	/** Sends text from 127.0.0.2 and returns the first answer that comes back to its port 60111, or null. */
	public static String ask(String text, String host, int port, long timeoutMillis) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(null)) {
			socket.setReuseAddress(true);
			socket.setBroadcast(true);
			socket.bind(new InetSocketAddress(PEER, 60111));
			socket.setSoTimeout((int) timeoutMillis);
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			byte[] buf = new byte[512];
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(in);
				return new String(buf, 0, in.getLength(), StandardCharsets.UTF_8);
			} catch (SocketTimeoutException e) {
				return null;
			}
		}
	}

	public static void send(String text, String host, int port) throws Exception {
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(PEER, 0))) {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		}
	}

	public void step() {
		gate.release();
	}

	private void pass() throws InterruptedException {
		if (gated && !gate.tryAcquire(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("the test never let the peer go on");
		}
	}

	private void serve() throws Exception {
		while (!closed) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				received.put("uid", string(in, in.readInt()));
				received.put("name", string(in, in.readInt()));
				received.put("platform", string(in, in.readInt()));
				int type = in.readInt();
				received.put("type", type);
				if (answer == Answer.REFUSE) {
					byte[] text = "Refused".getBytes(StandardCharsets.UTF_16BE);
					out.writeInt(7);
					out.writeInt(0);
					out.writeInt(text.length);
					out.write(text);
					out.flush();
					continue;
				}
				pass();
				if (type == 6) {
					int total = in.readInt();
					in.readInt();
					received.put("url", string(in, total));
					pass();
					out.writeInt(2);
				} else {
					int count = in.readInt();
					for (int i = 0; i < count; i++) {
						long size = in.readLong();
						String fileName = string(in, in.readInt());
						byte[] data = new byte[(int) size];
						in.readFully(data);
						received.put(fileName, new String(data, StandardCharsets.UTF_8));
						out.writeInt(3);
						out.writeInt(42);
						out.flush();
						pass();
						out.writeInt(2);
						out.flush();
					}
				}
				out.flush();
				in.read();
			}
		}
	}

	private static String string(DataInputStream in, int length) throws Exception {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_16BE);
	}

	private interface Body { void run() throws Exception; }

	private void daemon(Body body) {
		Thread thread = new Thread(() -> {
			try {
				body.run();
			} catch (Exception e) {
				if (!closed) {
					e.printStackTrace();
				}
			}
		}, "PeerDevice");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws Exception {
		closed = true;
		server.close();
		if (listener != null) {
			listener.close();
		}
		if (jmdns != null) {
			jmdns.close();
		}
	}
}
