/*
 * Handles the "allow one time" button of the incoming-download dialog. It marks the device with
 * connection type 2, drops it from the saved server list, and reports the job as accepted.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;

import com.velnovio.download.ServerListManager;
import com.velnovio.model.Job;

class AllowOneTimeListener implements DialogInterface.OnClickListener {
	
	final DialogIncomingDownloadFragment fragment;
	private final Job entry;
	
	AllowOneTimeListener(DialogIncomingDownloadFragment frag, Job entry) {
		this.fragment = frag;
		this.entry = entry;
	}
	
	@Override
	public void onClick(DialogInterface clicked, int which) {
		entry.getDevice().setConnectionType(2);
		// The removal follows the type change. Only after both steps is the host told, so this
		// device is not kept in the server list after this single download.
		ServerListManager.getInstance(fragment.getActivity()).removeServer(entry.getDevice());
		fragment.callback.onDownloadDecision(entry, true);
	}
}
