/*
 * Keeps a per-install id in a private file named INSTALLATION and caches it in sID after the first
 * read; the first lookup writes the file if it is missing. Lookups lock the class, so concurrent
 * first calls create the file once.
 */
package com.velnovio.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Installation ID for the device. A session is identified by a unique id stored in a private file.
 * 
 */
public class Installation {

	private static String sID = null;
	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String getInstallationId(final Context c) {
		return getOrCreateInstallationId(c);
	}
	
	/**
	 * Runs the same lookup off the caller's thread.
	 */
	public synchronized static void initInstallationIdAsync(final Context c){
		new InstallationIdTask(c).execute();
	}
	
	static synchronized String getOrCreateInstallationId(final Context c){
		if (sID == null) {
			File installation = new File(c.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(c, installation);
				}
				sID = readInstallationFile(c, installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private synchronized static String readInstallationFile(final Context c, final File installation) throws IOException {
		FileInputStream f = c.openFileInput(INSTALLATION);
		byte[] bytes = new byte[f.available()];
		f.read(bytes);
		f.close();
		return new String(bytes);
	}

	static void writeInstallationFile(final Context c, final File installation) throws IOException {
		FileOutputStream out = c.openFileOutput(INSTALLATION, 0);
		// The id is the decimal hashCode of a random UUID, so it may be negative.
		String id = Integer.toString(UUID.randomUUID().hashCode());
		out.write(id.getBytes());
		out.close();
	}

}
