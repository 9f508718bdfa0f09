package com.velnovio.util;

import android.content.Context;

import com.velnovio.download.DownloadHistory;
import com.velnovio.model.Transfer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Utility class for socket transfers.
 * 
 */
public class FileTransfer {

	private static final String TAG = FileTransfer.class.getSimpleName();

	/**
	 * Private constructor.
	 */
	private FileTransfer() {

	}

	/**
	 * Reads a string from socket. Core socket reading process should be done here.
	 * 
	 * @param dis
	 *            Input.
	 * @param dos
	 *            Output.
	 * @return The read string, decoded as UTF-16BE.
	 * @throws IOException
	 *             If the string could not be read.
	 */
	public static String readString(final DataInputStream dis, final DataOutputStream dos) throws IOException {
		int total = dis.readInt();
		int bufSize = dis.readInt();
		bufSize = Math.min(65536, bufSize);

		int read = 0;
		byte[] buf = new byte[bufSize];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// Waits for the announced length; stops early only at the end of the stream
		while (read < total) {
			int count = dis.read(buf);

			if (count > 0) {
				read += count;
				bytes.write(buf, 0, count);
			} else {
				break;
			}

			if (read < total) {
				if (dis.available() == 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new InterruptedIOException();
					}
				}
			}
		}

		// decoded once, so a character split between two reads stays whole
		return bytes.toString("UTF-16BE");
	}


	/**
	 * Create a FileOutputStream to a actual file.
	 * 
	 * @param dis
	 *            The input stream of incoming file bytes.
	 * @param dos
	 *            The output stream to the socket.
	 * @param c
	 *            Context
	 * @param transfer
	 *            The Transfer instance with all data linked to the file received.
	 * @param fileSize
	 *            The total file size of what is being received.
	 * @return true if a problem occured during reception.
	 * @throws IOException
	 *             If an error occurs.
	 */
	public static boolean receiveFile(final Context c, final DataInputStream dis, final DataOutputStream dos,
			final Transfer transfer, final long fileSize) throws IOException {
		boolean error = false;

		File f = transfer.getFile();

		byte[] buf = new byte[65536];
		long read = 0;

		FileOutputStream fos = new FileOutputStream(f);

		int publishNum = 0;
		int publishFreq = (int) Math.max(262144L, fileSize / 100);

		while (read < fileSize) {
			try {
				int count = dis.read(buf);

				if (count > 0) {
					read = read + count;
					fos.write(buf, 0, count);
				} else {
					break;
				}

				if (read < fileSize) {
					if (dis.available() == 0) {
						try {
							Thread.sleep(25);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							throw new InterruptedIOException();
						}
					}
				}

				if ((read > (long) publishFreq * publishNum) || (read == fileSize)) {
					int progress = (int) ((read * 100) / fileSize);
					publishNum++;

					if (dos != null) {
						dos.writeInt(3);
						dos.writeInt(progress);
						dos.flush();
					}

					DownloadHistory.getInstance(c).updateProgress(transfer, progress);
				}
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
				break;
			}
		}


		if (read < fileSize) {
			error = true;
		}

		fos.flush();
		fos.close();

		return error;
	}

	/**
	 * Reads a string from socket. The string is considered short.
	 * 
	 * @param dis
	 *            Input.
	 * @return The read string, decoded as UTF-16BE.
	 * @throws IOException
	 *             If the string could not be read.
	 */
	public static String readShortString(final DataInputStream dis) throws IOException {
		String s = null;
		int total = dis.readInt();

		if (total <= 30) {
			byte[] buf = new byte[total];
			dis.readFully(buf);
			s = new String(buf, "UTF-16BE");
		}

		return s;
	}

	/**
	 * Reads a string from socket. The string is considered medium in size.
	 * 
	 * @param dis
	 *            Input.
	 * @return The read string, decoded as UTF-16BE.
	 * @throws IOException
	 *             If the string could not be read.
	 */
	public static String readMediumString(final DataInputStream dis) throws IOException {
		String s = null;
		int total = dis.readInt();

		if (total <= 80) {
			byte[] buf = new byte[total];
			dis.readFully(buf);
			s = new String(buf, "UTF-16BE");
		}

		return s;
	}

	/**
	 * Reads a string from socket. The string is considered long in size.
	 * 
	 * @param dis
	 *            Input.
	 * @return The read string, decoded as UTF-16BE.
	 * @throws IOException
	 *             If the string could not be read.
	 */
	public static String readLongString(final DataInputStream dis) throws IOException {
		String s = null;
		int total = dis.readInt();

		if (total <= 256) {
			byte[] buf = new byte[total];
			dis.readFully(buf);
			s = new String(buf, "UTF-16BE");
		}

		return s;
	}

	/**
	 * Gets a new {@link File} instance pointing on the storage directory where to write a given file. If the file
	 * already exists and overwriting is disabled, a numbered suffix is added before the extension until the file
	 * doesn't exist, for instance toto(8).jpg if there is toto.jpg, toto(1).jpg, ..., toto(7).jpg. The file is not
	 * actually created on the SD card.
	 * 
	 * @param c
	 *            Context.
	 * @param remoteFilename
	 *            Remote filename.
	 * @return The {@link File} instance.
	 */
	public static File createUniqueFile(final Context c, final String remoteFilename) {
		int duplicateNumber = 1;

		File storageDir = FileUtils.getStorageDirectory(c);
		File file = null;

		if (storageDir != null) {
			file = new File(storageDir, remoteFilename);

			// Check if existing file
			if (file.exists() && !AppPreferences.getInstance(c).isOverwrite()) {
				String extension = FileUtils.getFileExtension(file);
				String extPart = extension.isEmpty() ? "" : ".".concat(extension);
				while (file.exists()) {
					String newPart = remoteFilename.replace(extPart, "") + "(" + duplicateNumber + ")" + extPart;
					file = new File(storageDir, newPart);
					duplicateNumber++;
				}
			}

			if (!isInsideDirectory(storageDir, file)) {
				file = null;
			}
		}

		return file;
	}

	/**
	 * Tells whether a file resolves to a location inside a given directory.
	 * 
	 * @param dir
	 *            The directory.
	 * @param file
	 *            The file.
	 * @return true if the file is located inside the directory.
	 */
	private static boolean isInsideDirectory(final File dir, final File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(File.separator)) {
				dirPath = dirPath + File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads a string from socket. The string is considered tiny.
	 * 
	 * @param dis
	 *            Input.
	 * @return The read string, decoded as UTF-16BE.
	 * @throws IOException
	 *             If the string could not be read.
	 */
	public static String readTinyString(final DataInputStream dis) throws IOException {
		String s = null;
		int total = dis.readInt();

		if (total <= 40) {
			byte[] buf = new byte[total];
			dis.readFully(buf);
			s = new String(buf, "UTF-16BE");
		}

		return s;
	}
}
