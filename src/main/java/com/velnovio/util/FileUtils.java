package com.velnovio.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.velnovio.R;
import com.ipaulpro.afilechooser.FileChooserActivity;

import java.io.File;
import java.math.BigInteger;
import java.util.Locale;

/**
 * Class containing various utility functions used on various timeframes of the sending/receiving process.
 * 
 */
public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();

	public static final BigInteger KB = BigInteger.valueOf(1024);
	public static final BigInteger MB = KB.multiply(KB);
	public static final BigInteger GB = KB.multiply(MB);

	/**
	 * Private constructor.
	 */
	private FileUtils() {

	}

	/**
	 * Gets the mime type of this file.
	 * 
	 * @param file
	 *            The file object
	 * @return The mime type (null if not found or is a directory).
	 */
	public static String getMimeType(final File file) {
		String type = null;
		final String extension = getFileExtensionLowerCase(file);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Gets the file extension in lower case.
	 * 
	 * @param fn
	 *            The filename.
	 * @return The extension without dot, in lower case (may be an empty string if a file has no extension).
	 */
	public static String getFileExtensionLowerCase(final File fn) {
		String extension = null;
		if (!fn.isDirectory()) {
			extension = getFileExtension(fn).toLowerCase(Locale.US);
		}
		return extension;
	}

	/**
	 * Gets the extension file. If it's a file, the extension between the last dot and the end string is returned
	 * (example: Util.java => returns "java"). If it's a directory, a null string is returned (because a '.' can be
	 * present in a directory name).
	 * 
	 * @param fn
	 *            the file name
	 * @return the file extension without the dot, empty if the name has none. null if it is a directory.
	 */
	public static String getFileExtension(final File fn) {
		String extension = null;
		if (!fn.isDirectory()) {
			int lastDot = fn.getName().lastIndexOf(".");
			extension = lastDot < 0 ? "" : fn.getName().substring(lastDot + 1);
		}
		return extension;
	}

	/**
	 * Gets the directory where the user wants to download files.
	 * 
	 * @param c
	 *            Context.
	 * @return The storage directory (null if the SD card can't be found or if it is not writable).
	 */
	public static File getStorageDirectory(final Context c) {

		String userFolderPath = AppPreferences.getInstance(c).getDownloadFolder();
		File storageDirectory = null;
		if (userFolderPath != null) {
			File userFolder = new File(userFolderPath);
			if (!userFolder.exists()) { // will create the dir.
				userFolder.mkdir();
			}
			if (userFolder.isDirectory()) {
				storageDirectory = userFolder;
			} else {
				storageDirectory = getDefaultStorageDirectory();
			}
		} else {
			storageDirectory = getDefaultStorageDirectory();
		}

		return storageDirectory;
	}

	/**
	 * Gets the default location directory where to download the files: /sdcard/velnovio/
	 * 
	 * @return The default storage directory (null if the SD card can't be found or if it is not writable).
	 */
	public static File getDefaultStorageDirectory() {
		final File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ "velnovio");
		if (!sd.exists()) {
			sd.mkdir(); // will create the dir.
		}
		return !sd.isDirectory() ? null : sd;
	}

	/**
	 * Opens a file like created by {@link FileTransfer#createUniqueFile(Context, String)} with a matching default app
	 * (as defined on the phone).
	 * 
	 * @param c Context.
	 * @param f File instance
	 */
	public static void openFile(final Context c, final File f) {
		Intent i = createViewIntent(f);
		try {
			c.startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// No compatible app was found.
			Toast.makeText(c, c.getString(R.string.toast_no_app_found), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Creates an Intent to VIEW the given file.
	 * 
	 * @param f
	 *            The file to view.
	 * @return Settings for an Intent.
	 */
	public static Intent createViewIntent(final File f) {
		Uri uri = Uri.fromFile(f);
		String mimeType = getMimeType(f);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Compares the size of a file with the bytes left in the storage directory.
	 * 
	 * @param c
	 *            Context
	 * @param fileSize
	 *            Size of the file.
	 * @return true if the file fits in the storage directory.
	 */
	public static boolean hasEnoughSpace(final Context c, final long fileSize) {
		boolean enoughSpace = false;

		File d = getStorageDirectory(c);

		long free = 0;

		if (d != null) {
			StatFs stat = new StatFs(d.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			free = availableBlocks * blockSize;
		}

		if (fileSize <= free) {
			enoughSpace = true;
		}

		return enoughSpace;
	}

	/**
	 * Format a size to B, KB, MB or GB.
	 * 
	 * @param size
	 *            The size to format.
	 * @return The formatted size.
	 */
	public static String formatSize(final BigInteger size) {
		String sizeStr = "";
		if (size.divide(GB).compareTo(BigInteger.ZERO) > 0) {
			sizeStr = String.valueOf(size.divide(GB)) + " GB";
		} else if (size.divide(MB).compareTo(BigInteger.ZERO) > 0) {
			BigInteger mb = size.divide(MB);
			if (mb.compareTo(BigInteger.TEN) > 0) {
				sizeStr = String.valueOf(mb) + " MB";
			} else {
				sizeStr = String.format("%.2f", size.floatValue() / MB.floatValue()) + " MB";
			}
		} else if (size.divide(KB).compareTo(BigInteger.ZERO) > 0) {
			sizeStr = String.valueOf(size.divide(KB)) + " KB";
		} else {
			sizeStr = String.valueOf(size) + " B";
		}
		return sizeStr;
	}

	/**
	 * Open the file chooser in the provided location.
	 * 
	 * @param c
	 *            Context.
	 * @param d
	 *            Folder that will be opened.
	 * @param fromRoot
	 *            true if the folder will be accessible from root. After navigating to the subfolder, the user can go
	 *            back using the '..' concept.
	 */
	public static void browseFolder(final Context c, final File d, final boolean fromRoot) {
		if (d != null) {
			c.startActivity(createFileChooserIntent(c, d, fromRoot));
		}
	}

	/**
	 * Create the custom file chooser intent from library.
	 * 
	 * @param c
	 *            Context.
	 * @param d
	 *            Default browse folder.
	 * @param fromRoot
	 *            Will allow the user to browse the parent folder of d if fromRoot is true.
	 * @return The file chooser intent.
	 */
	public static Intent createFileChooserIntent(final Context c, final File d, final boolean fromRoot) {
		Intent intent = new Intent(c, FileChooserActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (fromRoot) {
			intent.putExtra("DISPLAY_FOLDER_FROM_ROOT", true);
		} else {
			intent.putExtra("DISPLAY_FOLDER", true);
		}
		intent.setData(Uri.fromFile(d));
		return intent;
	}

	/**
	 * Gets the resource id used as icon. This method is used for custom file extensions covering most common types.
	 * 
	 * @param c
	 *            Context.
	 * @param ext
	 *            Extension, without dot.
	 * @return The icon resource id.
	 */
	public static int getFileIconResId(final Context c, final String ext) {

		int res = R.drawable.file;

		if (ext == null || ext.endsWith("fdndzip")) {
			res = R.drawable.folder;
		} else if (ext.endsWith("pdf")) {
			res = R.drawable.pdf;
		} else if (isDocumentExtension(ext)) {
			res = R.drawable.doc;
		} else if (isImageExtension(ext)) {
			res = R.drawable.image;
		} else if (isArchiveExtension(ext)) {
			res = R.drawable.zip;
		} else if (isSpreadsheetExtension(ext)) {
			res = R.drawable.xls;
		} else if (isCodeExtension(ext)) {
			res = R.drawable.code;
		} else if (isVideoExtension(ext)) {
			res = R.drawable.video;
		} else if (isAudioExtension(ext)) {
			res = R.drawable.audio;
		}
		return res;
	}


	public static boolean isVideoExtension(String ext) {
		return ext.equals("3gp") || ext.equals("avi") || ext.equals("mp4") || ext.equals("mpeg") || ext.equals("flv")
				|| ext.equals("m4v") || ext.equals("mkv") || ext.equals("mov") || ext.equals("mpg") || ext.equals("rts")
				|| ext.equals("wmv") || ext.equals("xvid") || ext.equals("swf");
	}


	public static boolean isAudioExtension(String ext) {
		return ext.equals("aac") || ext.equals("flac") || ext.equals("mid") || ext.equals("mp3") || ext.equals("m3u")
				|| ext.equals("wav") || ext.equals("wma") || ext.equals("mpa") || ext.equals("m4a");
	}


	public static boolean isCodeExtension(String ext) {
		return ext.equals("cpp") || ext.equals("c") || ext.equals("h") || ext.equals("hpp") || ext.equals("java")
				|| ext.equals("class") || ext.equals("cs") || ext.equals("dll") || ext.equals("a") || ext.equals("xml")
				|| ext.equals("html") || ext.equals("htm") || ext.equals("sh") || ext.equals("css") || ext.equals("pro")
				|| ext.equals("sln") || ext.equals("db") || ext.equals("lib") || ext.equals("pdb") || ext.equals("tex");
	}


	public static boolean isSpreadsheetExtension(String ext) {
		return ext.equals("ods") || ext.equals("xls") || ext.equals("xlsx") || ext.equals("xlr");
	}


	public static boolean isArchiveExtension(String ext) {
		return ext.equals("zip") || ext.equals("tar") || ext.equals("tar.gz") || ext.equals("rar") || ext.equals("7z")
				|| ext.equals("gz");
	}


	public static boolean isImageExtension(String ext) {
		return ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || ext.equals("gif") || ext.equals("bmp")
				|| ext.equals("psd") || ext.equals("tiff") || ext.equals("svg") || ext.equals("ico");
	}


	public static boolean isDocumentExtension(String ext) {
		return ext.equals("doc") || ext.equals("docx") || ext.equals("odt") || ext.equals("rtf");
	}


	/**
	 * Shares a file with ACTION_SEND.
	 * 
	 * @param c
	 *            Context.
	 * @param f
	 *            The file to share.
	 */
	public static void shareFile(final Context c, final File f) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
		share.setType(FileUtils.getMimeType(f));
		Intent finalChooser = Intent.createChooser(share, c.getString(R.string.share));
		finalChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(finalChooser);
	}
	

	/**
	 * Resolves the file path of a content Uri asynchronously; the callback receives the path.
	 */
	public static void queryFilePath(final Context c, final Uri u, final PathCallback cb) {
		String[] proj = { MediaStore.Files.FileColumns.DATA };
		FilePathQueryHandler qh = new FilePathQueryHandler(c.getContentResolver(), cb);
		qh.startQuery(0, null, u, proj, null, null, null);
	}


	public static void deleteRecursively(final File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File child : children) {
				deleteRecursively(child);
			}
		}

		file.delete();
	}

}
