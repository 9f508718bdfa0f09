/*
 * Delivers the DATA column of the first row of an asynchronous content query to a PathCallback; a
 * null or empty cursor produces no callback.
 */
package com.velnovio.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

class FilePathQueryHandler extends AsyncQueryHandler {
	private final PathCallback callback;

	FilePathQueryHandler(final ContentResolver cr, final PathCallback callback) {
		super(cr);
		this.callback = callback;
	}

	@Override
	protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
			if (cursor.moveToFirst())
				callback.onPathResolved(cursor.getString(columnIndex));
			// The cursor is closed whether or not a row was found.
			cursor.close();
		}
	}
}
