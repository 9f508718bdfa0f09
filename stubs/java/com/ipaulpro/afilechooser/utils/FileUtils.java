// Stand-in for aFileChooser's FileUtils: builds the get-content intent and turns file:// Uris into Files.
package com.ipaulpro.afilechooser.utils;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * File chooser helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return an ACTION_GET_CONTENT intent for any openable file.
	 */
	public static Intent createGetContentIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/**
	 * @return the File of a file:// Uri, else null.
	 */
	public static File getFile(Uri uri) {
		if (uri != null && "file".equals(uri.getScheme())) {
			return new File(uri.getPath());
		}
		return null;
	}
}
