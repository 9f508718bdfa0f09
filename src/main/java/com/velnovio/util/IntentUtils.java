package com.velnovio.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.widget.Toast;

import com.velnovio.R;

/**
 * Intents for received text and links: open, copy, share.
 */
public class IntentUtils {
	
	private IntentUtils() {
		
	}
	
	/**
	 * @return true if the whole text is a web address, with or without its scheme
	 */
	public static boolean isUrl(String text) {
		return text != null && Patterns.WEB_URL.matcher(text).matches();
	}
	
	/**
	 * Opens the address in a browser; an address without scheme is opened as http.
	 */
	public static void openUrl(Context context, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null) {
			uri = Uri.parse("http://" + url);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.toast_no_app_found), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Copies the text to the clipboard
	 */
	@SuppressWarnings("deprecation")
	public static void copyText(Context context, String text) {
		// the text clipboard exists on every API level
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
	}
	
	/**
	 * Shares the text through a chooser
	 */
	public static void shareText(Context context, String text) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, text);
		share.setType("text/plain");
		Intent chooser = Intent.createChooser(share, context.getString(R.string.share));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}
	
}
