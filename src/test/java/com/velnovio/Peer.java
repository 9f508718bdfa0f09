package com.velnovio;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Another device on the network (127.0.0.2) that sends to the app's TCP server as the app's own
 * sender does: its uid, name and platform, then a type and what that type carries. Big-endian ints;
 * a string is its byte length then its UTF-16BE bytes.
 */
public class Peer implements Closeable {

	private final Socket socket = new Socket();
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	public Peer(int port, String uid, String name) throws IOException {
		socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
		socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
		socket.setSoTimeout(10000);
		string(uid).string(name).string("W");
	}

	public Peer string(String s) throws IOException {
		byte[] b = s.getBytes("UTF-16BE");
		out.writeInt(b.length);
		out.write(b);
		return this;
	}

	public Peer integer(int i) throws IOException {
		out.writeInt(i);
		return this;
	}

	/** One file as in a single send (type 0, one file) or within several (type 5): size, name, bytes. */
	public Peer file(String name, byte[] data) throws IOException {
		out.writeLong(data.length);
		string(name);
		out.write(data);
		return this;
	}

	/** A text (type 1) or a link (type 6): its length, then the string. */
	public Peer text(int type, String text) throws IOException {
		return integer(type).integer(text.getBytes("UTF-16BE").length).string(text);
	}

	/** Sends what was written, in one piece. */
	public Peer send() throws IOException {
		socket.getOutputStream().write(bytes.toByteArray());
		socket.getOutputStream().flush();
		bytes.reset();
		return this;
	}

	/** Sends what was written a byte at a time, as a slow network may deliver it. */
	public Peer trickle() throws Exception {
		socket.setTcpNoDelay(true);
		for (byte b : bytes.toByteArray()) {
			socket.getOutputStream().write(b);
			socket.getOutputStream().flush();
			Thread.sleep(2);
		}
		bytes.reset();
		return this;
	}

	/** The next reply: "3:percent", "2" (ack), "4" (no room), "7:message"; null once the app closed the connection. */
	public String reply() throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		try {
			int code = in.readInt();
			if (code == 3) {
				return "3:" + in.readInt();
			} else if (code == 7) {
				in.readInt();
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				return "7:" + new String(b, "UTF-16BE");
			}
			return String.valueOf(code);
		} catch (EOFException end) {
			return null;
		}
	}

	/** The replies until the app closed the connection. */
	public List<String> replies() throws IOException {
		List<String> replies = new ArrayList<String>();
		for (String reply = reply(); reply != null; reply = reply()) {
			replies.add(reply);
		}
		return replies;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
