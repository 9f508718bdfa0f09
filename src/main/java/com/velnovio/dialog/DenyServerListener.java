/*
 * Handles the deny button of the incoming-download dialog. It marks the device with connection
 * type 1 and reports the job to the host as rejected.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;

import com.velnovio.model.Job;

class DenyServerListener implements DialogInterface.OnClickListener {
	
	final DialogIncomingDownloadFragment fragment;
	private final Job entry;
	
	DenyServerListener(DialogIncomingDownloadFragment frag, Job entry) {
		this.fragment = frag;
		this.entry = entry;
	}
	
	@Override
	public void onClick(DialogInterface clicked, int which) {
		entry.getDevice().setConnectionType(1);
		fragment.callback.onDownloadDecision(entry, false);
	}
}
