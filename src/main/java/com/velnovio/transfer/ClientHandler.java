/*
 * Serves one incoming connection on its own thread: run reads the peer's identity with
 * readRequest, then a request type int, and either receives files (types 0 and 5, through
 * serveDownload, receiveFile and, for archives, unpackArchive) or records a named incoming item in
 * the history (types 1 and 6). A peer that cannot connect on its own is asked about through a Job
 * added to ItemManager. Meanwhile this thread blocks in waitForDecision on its own monitor for up
 * to 60 seconds. Replies go back as big-endian ints: 2 is an ack, 4 reports too little space, and
 * 7 starts a text message. Notifications and toasts are posted to the given Handler rather than
 * shown on this thread.
 */
package com.velnovio.transfer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.velnovio.R;
import com.velnovio.download.DownloadHistory;
import com.velnovio.download.ItemManager;
import com.velnovio.download.ServerListManager;
import com.velnovio.model.Device;
import com.velnovio.model.Job;
import com.velnovio.model.Transfer;
import com.velnovio.util.ActivityIntents;
import com.velnovio.util.AnalyticsTracker;
import com.velnovio.util.AppPreferences;
import com.velnovio.util.DailyLimit;
import com.velnovio.util.FileTransfer;
import com.velnovio.util.FileUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.http.util.ByteArrayBuffer;

public class ClientHandler extends Thread {
	private static final String TAG = ClientHandler.class.getSimpleName();
	
	Context context;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	NotificationManager notificationManager;
	private Handler handler;
	private boolean waiting;
	
	public ClientHandler(Context context, Socket socket, Handler handler) throws IOException {
		this.context = context;
		this.handler = handler;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (socket != null) {
			this.socket = socket;
			// No-delay sends the short four-byte replies at once, and the 40 second timeout turns
			// a stalled blocking read into a SocketTimeoutException, which run catches as an
			// IOException.
			this.socket.setTcpNoDelay(true);
			this.socket.setSoTimeout(40000);
			input = new DataInputStream(this.socket.getInputStream());
			output = new DataOutputStream(this.socket.getOutputStream());
		}
	}
	
	@Override
	public void run() {
		Device server = readRequest(input);
		// Requests from a device with connection type 1 are not served, but the socket is still
		// closed below.
		if (server != null && server.getConnectionType() != 1) {
			try {
				int type = input.readInt();
				switch (type) {
				case 0:
				case 5:
					if (FileUtils.getStorageDirectory(context) != null)
						serveDownload(type, server);
					else {
						showNoSdcardToast();
						writeMessage(output, context.getString(R.string.no_sdcard));
					}
					break;
				case 1:
				case 6:
					String name = FileTransfer.readString(input, output);
					// Only a device that cannot connect on its own is asked. A declined item gets
					// no history entry, yet the ack is still sent.
					boolean confirm = true;
					if (server != null) {
						if (!server.canConnect(context))
							confirm = askUploadConfirm(server, name);
					} else
						confirm = false;
					if (confirm) {
						int iconId = 13;
						if (type == 6)
							iconId = 14;
						DownloadHistory.getInstance(context).addToHistory(new Transfer(server, name, -1, iconId, type));
					}
					writeAck(output);
					break;
				default:
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the id, name and platform in that order. A server already known to ServerListManager
	 * is updated in place; otherwise a new Device is built. Returns null when the id is null or a
	 * read fails.
	 */
	private Device readRequest(DataInputStream input) {
		Device device = null;
		try {
			String uid = FileTransfer.readShortString(input);
			if (uid != null) {
				device = ServerListManager.getInstance(context).findServer(uid);
				String deviceName = FileTransfer.readMediumString(input);
				String platform = FileTransfer.readTinyString(input);
				if (device == null)
					device = new Device(uid, deviceName, platform, 0);
				else {
					device.setName(deviceName);
					device.setPlatform(platform);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return device;
	}
	
	/**
	 * Waits on this object's monitor, so a decision must notify this handler, which each Job
	 * receives. Either a notify or the timeout clears waiting, while an interrupt loops back into
	 * another full wait.
	 */
	protected void waitForDecision(long timeout) {
		synchronized (this) {
			waiting = true;
			while (waiting)
				try {
					wait(timeout);
					waiting = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}

	private void writeAck(DataOutputStream output) throws IOException {
		output.writeInt(2);
		output.flush();
	}
	
	/**
	 * The frame is the int 7, the int 0, the byte length, then UTF-16BE text; "OK" is 4 bytes of
	 * text in a 16-byte buffer. ByteBuffer starts big-endian, so the ints are already big-endian
	 * before order is called.
	 */
	private void writeMessage(DataOutputStream output, String message) throws IOException {
		byte[] messageBytes = message.getBytes("UTF-16BE");
		output.write(ByteBuffer.allocate(messageBytes.length + 12)
				.putInt(7)
				.putInt(0)
				.putInt(messageBytes.length)
				.put(messageBytes)
				.order(ByteOrder.BIG_ENDIAN)
				.array());
		output.flush();
	}
	
	/**
	 * Each entry is a long-string name followed, unless the name ends in '/', by an int size and
	 * that many bytes, until the file is used up. Entries go into a folder under the storage
	 * directory named after the archive minus its last extension, so photos.fdndzip fills photos.
	 * An entry that resolves outside that folder is still read, which keeps the stream aligned,
	 * but it is not written.
	 */
	private void unpackArchive(File archive) {
		try {
			String name = archive.getName();
			if (FileUtils.getStorageDirectory(context) != null) {
				File dir = new File(FileUtils.getStorageDirectory(context), name.substring(0, name.lastIndexOf(".")));
				dir.mkdirs();
				FileInputStream fileInputStream = new FileInputStream(archive);
				DataInputStream dataInputStream = new DataInputStream(fileInputStream);
				while (fileInputStream.available() > 0) {
					String fileName = FileTransfer.readLongString(dataInputStream);
					if (fileName.endsWith("/")) {
						String directory = fileName.substring(0, fileName.lastIndexOf("/"));
						File currentDir = new File(dir, directory);
						if (isInsideDirectory(dir, currentDir))
							currentDir.mkdirs();
					} else {
						// Creates the parent folders named before the last slash or backslash. The
						// loop stops above index 0, so a leading separator creates nothing.
						for (int i = fileName.length() - 1;i > 0;i--)
							if (fileName.charAt(i) == '\\' || fileName.charAt(i) == '/') {
								String dirs = fileName.substring(0, i);
								File parent = new File(dir, dirs);
								if (isInsideDirectory(dir, parent))
									parent.mkdirs();
								break;
							}
						if (fileInputStream.available() > 0) {
							File current = new File(dir, fileName);
							FileOutputStream outputStream = isInsideDirectory(dir, current) ? new FileOutputStream(current) : null;
							int fileSize = dataInputStream.readInt();
							ByteArrayBuffer buffer = new ByteArrayBuffer(65536);
							int read;
							// Copies at most 65536 bytes per read, so a 100000-byte entry is read
							// as 65536 and then 34464.
							while (fileSize > 0) {
								if (fileSize >= 65536)
									read = 65536;
								else
									read = fileSize;
								dataInputStream.readFully(buffer.buffer(), 0, read);
								if (outputStream != null)
									outputStream.write(buffer.buffer(), 0, read);
								fileSize -= read;
							}
							if (outputStream != null)
								outputStream.close();
						}
					}
				}
				dataInputStream.close();
				fileInputStream.close();
				archive.delete();
			} else {
				showErrorNotification(archive.getName());
				writeMessage(output, context.getString(R.string.no_sdcard));
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Canonical paths resolve .. and symbolic links, so under base /sd/photos the entry ../x
	 * becomes /sd/x and fails. Adding the separator keeps /sd/photos2 from matching.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath + File.separator);
	}

	private boolean requestDownloadApproval(Device device) {
		return sendDialogAndWait(new Job(this, device, 11));
	}	
	
	private boolean askDownloadConfirm(Device server, String name) {
		Job job = new Job(this, server, 0);
		job.setName(name);
		return sendDialogAndWait(job);
	}

	private boolean askUploadConfirm(Device server, String name) {
		Job job = new Job(this, server, 1);
		job.setName(name);
		return sendDialogAndWait(job);
	}

	/**
	 * Shows the job and waits up to 60 seconds. A status other than 1 means no decision was made:
	 * the job is set to 2 and false is returned. After a decision the job is removed, and for
	 * connection types 1, 3 and 4 the device is stored in the server list.
	 */
	private boolean sendDialogAndWait(Job job) {
		boolean accepted = false;
		ItemManager.getInstance(context).addItem(job);
		waitForDecision(60000L);
		if (job.getStatus() != 1)
			job.setStatus(2);
		else {
			accepted = job.isAccepted();
			ItemManager.getInstance(context).removeItem(job);
			Device server = job.getDevice();
			if (server.getConnectionType() == 3 
					|| server.getConnectionType() == 4 
					|| server.getConnectionType() == 1) {
				ServerListManager.getInstance(context).addServer(server);
				ServerListManager.getInstance(context).saveServersAsync();
			}
		}
		return accepted;
	}

	/**
	 * Reads the file count first. A count above 1 needs the full version and, unless the device
	 * can connect on its own, one approval for the whole batch. Each file that arrives is acked,
	 * and one shared Transfer reports progress, ending with status -1. Counts of 0 or 1 receive a
	 * single file, unpack it if it is an archive, and ack it. Returns null when nothing arrived.
	 */
	private Transfer serveDownload(int type, Device device) throws IOException {
		boolean approved = true;
		Transfer transfer = null;
		int fileCount = input.readInt();
		if (fileCount > 1) {
			if (!AppPreferences.getInstance(context).isFullVersion()) {
				notifyFullVersionRequired(R.string.dialog_buy_download_multiple);
			} else {
				if (device == null || device.canConnect(context))
					approved = true;
				else
					approved = requestDownloadApproval(device);
				if (approved) {
					EasyTracker.getInstance().setContext(context);
					AnalyticsTracker.sendEvent(context, EasyTracker.getTracker(), "network_action", "filesDownload", null, (long) fileCount);

					File file = null;
					for (int i = 0; i < fileCount; i++) {
						file = receiveFile(device, 11, type);
						if (file != null && file.exists()) {
							writeAck(output);
							if (transfer == null) {
								transfer = new Transfer(device, file, 0, 11, 5);
								transfer.setStatus(0);
								DownloadHistory.getInstance(context.getApplicationContext()).reportProgress(transfer);
							}
							transfer.setFile(file);
							transfer.incrementAccessCount();
							// Progress is files done out of the count, so 2 of 3 gives 2 * 100 / 3
							// = 66.
							int percentage = transfer.getAccessCount() * 100 / fileCount;
							transfer.setStatus(percentage);
							DownloadHistory.getInstance(context.getApplicationContext()).reportProgress(transfer);
						} else if (file != null)
							showErrorNotification(file.getName());
					}
					if (transfer != null) {
						transfer.setStatus(-1);
						DownloadHistory.getInstance(context.getApplicationContext()).reportProgress(transfer);
					}
				}
			}
		} else {
			// icon 0 lets receiveFile pick the icon from the file name
			File file = receiveFile(device, 0, type);
			if (file != null && file.exists()) {
				int icon = 10;
				// The archive's history entry is swapped for one on the same path without the
				// .fdndzip suffix, with icon 12.
				if (file.getName().endsWith(".fdndzip")) {
					icon = 12;
					unpackArchive(file);
					DownloadHistory.getInstance(context).removeFile(file);
					file = new File(file.getAbsolutePath().replace(".fdndzip", ""));
				}
				transfer = new Transfer(device, file, -1, icon, type);
				DownloadHistory.getInstance(context.getApplicationContext()).addToHistory(transfer);
				writeAck(output);
			}
		}
		return transfer;
	}

	private void notifyFullVersionRequired(int id) throws IOException {
		writeMessage(output, context.getString(R.string.full_version_required));
		Intent intent = ActivityIntents.createMainActivityIntent(context);
		intent.putExtra("INTENT_SERVICE_COMMAND_DATA_1", id);
		context.startActivity(intent);
	}

	/**
	 * A free version over the daily limit reads nothing. Too little space for the announced size
	 * sends the int 4 before the name is read, and archives need the full version. An approved
	 * name gets a unique file and a history entry first. A true result from
	 * FileTransfer.receiveFile is handled as a failure and the entry is deleted, but the file is
	 * still returned, so callers check exists().
	 */
	public File receiveFile(Device device, int iconId, int type) throws IOException {
		File file = null;
		boolean approved = true;
		if (AppPreferences.getInstance(context).isFullVersion() || DailyLimit.isUnderDailyLimit(context)) {
			long size = input.readLong();
			if (FileUtils.hasEnoughSpace(context, size)) {
				String name = FileTransfer.readLongString(input);
				if (name != null) {
					if (name.endsWith(".fdndzip") && !AppPreferences.getInstance(context).isFullVersion())  {
						notifyFullVersionRequired(R.string.dialog_buy_download_folder);
					} else {
						if (device != null && !device.canConnect(context)) {
							approved = askDownloadConfirm(device, name);
						} else
							approved = true;
						if (approved) {
							file = FileTransfer.createUniqueFile(context, name);
							if (file != null) {
								if (iconId == 0) {
									if (name.endsWith(".fdndzip")) {
										iconId = 12;
									} else
										iconId = 10;
								}
								Transfer transfer = new Transfer(device, file, 0, iconId, type);
								DownloadHistory.getInstance(context).addToHistory(transfer);
								if (FileTransfer.receiveFile(context, input, output, transfer, size)) 
									discardFailedTransfer(transfer);
								else {
									// Only a successful receive on a free version counts toward
									// the daily limit.
									if (!AppPreferences.getInstance(context).isFullVersion()) 
										DailyLimit.recordDailyUse(context);
								}
							}
						}
					}
				}
			} else {
				output.writeInt(4);
				output.flush();
			}
		} else {
			notifyFullVersionRequired(R.string.dialog_buy_maximum_download);
		}
		return file;
	}

	private void discardFailedTransfer(Transfer transfer) {
		if (transfer != null) {
			DownloadHistory.getInstance(context).deleteEntry(transfer);
			if (transfer.getFile() != null)
				showErrorNotification(transfer.getFile().getName()); 
		}
	}

	/**
	 * Notifications are posted to the handler's thread, and a null name posts nothing.
	 */
	public void showErrorNotification(String name) {
		if (handler.getLooper() != null && name != null)
			handler.post(new NotificationPoster(this, name));
	}
	
	public void showNoSdcardToast() {
		if (handler.getLooper() != null && FileUtils.getStorageDirectory(context) == null)
			handler.post(new SdcardToastRunnable(this));
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so the throwable leaves unwrapped; the return type only lets callers
		// write throw rethrow(e).
		throw (T) thrown;
	}
	
}
