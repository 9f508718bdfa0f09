/*
 * Sends one outgoing item to a client on its own thread. run tries the client's addresses in turn
 * and uses the first that connects. It writes the installation id, device name and "A" as
 * length-prefixed UTF-16BE strings, then a request type: 5 for several files, 0 for one file, 6
 * for a URL. File data goes out in 64 KiB chunks, each write guarded by a SocketTimeoutTask that
 * closes the socket after 10 seconds. readAck polls for the peer's ints (3 with a percentage, or 2
 * as the final ack), and updateProgress passes each value to ClientManager and a posted
 * notification.
 */
package com.velnovio.transfer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.velnovio.R;
import com.velnovio.download.ClientManager;
import com.velnovio.model.Client;
import com.velnovio.service.ServiceCommand;
import com.velnovio.service.ServiceVelnoVio;
import com.velnovio.util.AnalyticsTracker;
import com.velnovio.util.AppPreferences;
import com.velnovio.util.Installation;
import com.velnovio.util.IntentUtils;
import com.velnovio.util.LogFile;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UploadThread extends Thread {
	private static final String TAG = UploadThread.class.getSimpleName();
	
	Context context;
	NotificationManager notificationManager;
	private String currentFileName = null;
	private Client client;
	/**
	 * Package-visible so SocketTimeoutTask can close it from the timer thread.
	 */
	Socket socket = null;
	private Handler handler;
	
	public UploadThread(Context context, Client client, Handler handler) {
		this.client = client;
		this.context = context;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.handler = handler;
		EasyTracker.getInstance().setContext(this.context);
	}

	@Override
	public void run() {
		boolean nothingSent = true;
		boolean ack = false;
		try {
			// Only the first address that gives a connected socket is used; the break below ends
			// the loop whether or not the upload worked.
			for (InetAddress address : client.getAddresses()) {
				try {
					socket = new Socket(address, client.getPort());
				} catch (IOException e) {
					// not reachable at this address: the next one is tried
					e.printStackTrace();
					continue;
				}
				if (socket.isConnected()) {
					if (AppPreferences.getInstance(context).isLog())
						LogFile.log(context, TAG, "run connected");
					// Status -2 is reported once connected, and -3 is reported on the failure
					// paths below.
					updateProgress(-2);
					ArrayList<Uri> uris = client.getUris();
					if (AppPreferences.getInstance(context).isLog())
						LogFile.log(context, TAG, "run uri : " + client.getFirstUri().toString());
					DataInputStream input = new DataInputStream(socket.getInputStream());
					DataOutputStream output = new DataOutputStream(socket.getOutputStream());
					String uid = Installation.getInstallationId(context);
					String name = AppPreferences.getInstance(context).getDeviceName();
					writeString(uid, output);
					writeString(name, output);
					writeString("A", output);
					if (uris.size() > 1) {
						ack = sendFiles(uris, input, output);
						nothingSent = false;
					} else {
						if (client.getFirstUri().toString().startsWith("file:///")) {
							File file = new File(client.getFirstUri().getPath());
							if (AppPreferences.getInstance(context).isLog())
								LogFile.log(context, TAG, "handleSendData file " + file + " exist " + file.exists());
							if (!file.exists()) {
								if (AppPreferences.getInstance(context).isLog())
									LogFile.log(context, TAG, "run file doesn't exist");
							} else {
								ack = sendFile(file, input, output);
								nothingSent = false;
							}
						} else if (IntentUtils.isUrl(client.getFirstUri().toString())) {
							ack = sendUrl(input, output);
							nothingSent = false;
						}
					}
					if (!nothingSent) {
						long startTime = System.currentTimeMillis();
						// readAck returns at once when no bytes are waiting, so this loop polls
						// without pause for up to 10 seconds.
						while (!ack && System.currentTimeMillis() - startTime < 10000)
							ack = readAck(input);
					}
					if (!nothingSent && ack) {
						// Success is shown by asking ServiceVelnoVio to display the
						// upload-finished toast.
						Intent intent = new Intent(context, ServiceVelnoVio.class);
						intent.putExtra("intent_service_command_id", ServiceCommand.DISPLAY_TOAST.ordinal());
						intent.putExtra("INTENT_SERVICE_COMMAND_DATA_1", R.string.toast_upload_finished);
						context.startService(intent);
					} else {
						updateProgress(-3);
						if (AppPreferences.getInstance(context).isLog())
							LogFile.log(context, TAG, "run never received the ack");
					}
					socket.close();
					if (AppPreferences.getInstance(context).isLog())
						LogFile.log(context, TAG, "run finished socket closed");
					break;
				} else if (AppPreferences.getInstance(context).isLog())
					LogFile.log(context, TAG, "run error connect");
			}
		} catch (IOException e) {
			if (AppPreferences.getInstance(context).isLog())
				LogFile.log(context, TAG, e.getMessage());
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (!ack)
			updateProgress(-3);
	}

	/**
	 * Writes type 5 and the count, then for each file its length, name and data, waiting up to 10
	 * seconds for that file's ack. A missing file sets failed, so three URIs with the second one
	 * missing return false even if every ack arrives. Otherwise the result is the last file's ack.
	 */
	private boolean sendFiles(ArrayList<Uri> uris, DataInputStream input, DataOutputStream output) throws IOException {
		AnalyticsTracker.sendEvent(context, EasyTracker.getTracker(), "network_action", "upload", "files", (long) uris.size());
		
		if (AppPreferences.getInstance(context).isLog())
			LogFile.log(context, TAG, "sendFilesType");
		
		output.writeInt(5);
		output.writeInt(uris.size());
		boolean failed = false;
		boolean ack = false;
		for (Uri uri : uris) {
			File file = new File(uri.getPath());
			if (AppPreferences.getInstance(context).isLog())
				LogFile.log(context, TAG, "sendFilesType file " + file + " exist " + file.exists());
			if (!file.exists()) {
				if (AppPreferences.getInstance(context).isLog())
					LogFile.log(context, TAG, "sendFilesType file doesn't exist");
				failed = true;
			}
			output.writeLong(file.length());
			output.flush();
			currentFileName = file.getName();
			writeString(file.getName(), output);
			ack = file.exists() && streamFileData(new FileInputStream(file), input, output); // a missing file goes as an empty one
			long startTime = System.currentTimeMillis();
			while (!ack && System.currentTimeMillis() - startTime < 10000)
				ack = readAck(input);
		}
		return ack && !failed;
	}

	/**
	 * Writes type 6 and the URL. Returning false leaves the ack to the polling loop in run.
	 */
	private boolean sendUrl(DataInputStream input, DataOutputStream output) throws IOException {
		AnalyticsTracker.sendEvent(context, EasyTracker.getTracker(), "network_action", "upload", "url");
		
		if (AppPreferences.getInstance(context).isLog())
			LogFile.log(context, TAG, "sendUrlType");
		output.writeInt(6);
		writeUrlMessage(client.getFirstUri().toString(), output);
		return false;
	}

	/**
	 * Writes type 0, a count of 1, the length and the name before the data. The result is whether
	 * an ack arrived during streaming; if none did, run keeps polling.
	 */
	private boolean sendFile(File file, DataInputStream input, DataOutputStream output) throws IOException {
		AnalyticsTracker.sendEvent(context, EasyTracker.getTracker(), "network_action", "upload", "file");
		
		if (AppPreferences.getInstance(context).isLog())
			LogFile.log(context, TAG, "sendFileType");
		output.writeInt(0);
		output.writeInt(1); // 1 file
		output.writeLong(file.length());
		currentFileName = file.getName();
		writeString(file.getName(), output);
		return streamFileData(new FileInputStream(file), input, output);
	}
	
	/**
	 * Frames a string as a 4-byte byte length followed by UTF-16BE bytes, so "A" becomes 00 00 00
	 * 02 00 41, six bytes in all.
	 */
	private void writeString(String string, DataOutputStream output) throws IOException {
		if (AppPreferences.getInstance(context).isLog())
			LogFile.log(context, TAG, "sendMessage " + string);
		byte[] stringBytes = string.getBytes("UTF-16BE");
		output.write(ByteBuffer.allocate(4 + stringBytes.length)
                .putInt(stringBytes.length)
                .put(stringBytes)
                .order(ByteOrder.BIG_ENDIAN)
                .array());
		output.flush();
	}
	
	/**
	 * The byte length is written here and again by writeString, so the URL is preceded by two
	 * equal ints.
	 */
	private void writeUrlMessage(String message, DataOutputStream output) throws IOException {
		if (AppPreferences.getInstance(context).isLog())
			LogFile.log(context, TAG, "sendMessageAlone " + message);
		byte[] messageBytes = message.getBytes("UTF-16BE");
		output.writeInt(messageBytes.length);
		writeString(message, output);
	}

	/**
	 * Reads up to 64 KiB per step while the file reports bytes available. Each write is raced by a
	 * 10 second task that closes the socket, turning a stalled write into an IOException; the task
	 * is cancelled once the write returns. Waiting input is read after each chunk so progress
	 * messages are handled during sending, and the finally block stops the timer thread.
	 */
	private boolean streamFileData(FileInputStream fileInput, DataInputStream input, DataOutputStream output) throws IOException {
		if (AppPreferences.getInstance(context).isLog())
			LogFile.log(context, TAG, "sendFile");
		byte[] buffer = new byte[64 * 1024];
		BufferedInputStream bis = new BufferedInputStream(fileInput);
		boolean ack = false;
		long byteCounter = 0;

		Timer timer = new Timer();
		TimerTask timerTask;
		try {
			while (bis.available() > 0) {
				if (socket.isOutputShutdown())
					break;
				int read = bis.read(buffer);
				timerTask = new SocketTimeoutTask(this);
				timer.schedule(timerTask, 10000);
				output.write(buffer, 0, read);
				output.flush();
				timerTask.cancel();
				byteCounter += read;
				if (input.available() > 0)
					ack = readAck(input);
			}
		} finally {
			timer.cancel();
			bis.close();
		}
		if (AppPreferences.getInstance(context).isLog())
			LogFile.log(context, TAG, "sendFile file sent " + byteCounter + "b wrote");
		return ack;
	}
	
	/**
	 * Returns false at once when nothing has arrived. Int 3 is followed by a progress int, int 2
	 * is the ack and reports 100, and any other int is only logged.
	 */
	private boolean readAck(DataInputStream input) throws IOException {
		boolean ack = false;
		if (input.available() > 0) {
			int progress = input.readInt();
			if (3 == progress) {
				progress = input.readInt();
				if (AppPreferences.getInstance(context).isLog())
					LogFile.log(context, TAG, "sendFile progress " + progress);
				updateProgress(progress);
			} else if (2 == progress) {
				ack = true;
				updateProgress(100);
			} else {
				if (AppPreferences.getInstance(context).isLog())
					LogFile.log(context, TAG, "read int unknown " + progress);
			}
		}
		return ack;
	}

	/**
	 * The status always goes to ClientManager. A notification follows only when the handler has a
	 * looper and a file name is set, so URL uploads get none, and -1 is never posted. Other
	 * negative statuses such as -3 are posted as the percentage with the uploading message.
	 */
	private void updateProgress(int progress) {
		ClientManager.getInstance(context).updateStatus(client.getUid(), progress);
		if (handler.getLooper() != null && currentFileName != null) {
			String fileName;
			String message;
			int percentage;
			if (progress == 100) {
				fileName = currentFileName;
				message = context.getString(R.string.notification_file_uploaded);
				percentage = 100;
			} else {
				fileName = currentFileName;
				message = context.getString(R.string.notification_uploading);
				percentage = progress;
			}
			if (progress != -1)
				handler.post(new ProgressNotifyRunnable(this, fileName, message, percentage));
		}
	}

}
