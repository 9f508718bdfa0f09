package com.velnovio.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The yes button opens the app's page in the store, or on the web without a store app, and
 * closes the dialog.
 */
class NewVersionYesListener implements DialogInterface.OnClickListener {
	
	final DialogNewVersionFragment fragment;
	
	NewVersionYesListener(DialogNewVersionFragment frag) {
		fragment = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Context context = fragment.getActivity();
		String packageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
		fragment.dismiss();
	}
}
