/*
 * Closes the new-version dialog when the user answers no.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;

class NewVersionNoListener implements DialogInterface.OnClickListener {
	
	final DialogNewVersionFragment fragment;
	
	NewVersionNoListener(DialogNewVersionFragment frag) {
		fragment = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Nothing else happens, so declining only removes the dialog.
		fragment.dismiss();
	}
}
