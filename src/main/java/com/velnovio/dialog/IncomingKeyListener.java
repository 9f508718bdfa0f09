/*
 * Handles the back key on the incoming-download dialog as a denial. It removes the device from the
 * server list, reports the job as rejected, and closes the dialog itself.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.velnovio.download.ServerListManager;
import com.velnovio.model.Job;

class IncomingKeyListener implements DialogInterface.OnKeyListener {
	
	final DialogIncomingDownloadFragment fragment;
	private final Job entry;
	
	IncomingKeyListener(DialogIncomingDownloadFragment frag, Job entry) {
		fragment = frag;
		this.entry = entry;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ServerListManager.getInstance(fragment.getActivity()).removeServer(entry.getDevice());
			fragment.callback.onDownloadDecision(entry, false);
			// Returning true consumes the key, so the dialog's own back handling does not run.
			// Without this dismiss it would stay open, and the cancel path, with its second
			// report, is not triggered.
			fragment.dismiss();
			return true;
		}
		// Keys other than back are left to the dialog's default handling.
		return false;
	}
	
}
