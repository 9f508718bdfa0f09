/*
 * Treats cancelling the incoming-download dialog as a denial. It drops the device from the saved
 * server list and reports the job as not accepted.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;

import com.velnovio.download.ServerListManager;
import com.velnovio.model.Job;

class IncomingCancelListener implements DialogInterface.OnCancelListener {
	
	final DialogIncomingDownloadFragment fragment;
	private final Job entry;
	
	IncomingCancelListener(DialogIncomingDownloadFragment frag, Job entry) {
		fragment = frag;
		this.entry = entry;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// The server list changes before the host is told, matching the order used by the back-key
		// handler.
		ServerListManager.getInstance(fragment.getActivity()).removeServer(entry.getDevice());
		fragment.callback.onDownloadDecision(entry, false);
	}
	
}
