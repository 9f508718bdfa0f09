/*
 * Handles the "allow always" button of the incoming-download dialog. It stamps the requesting
 * device with connection type 4 and then reports the job to the host activity as accepted.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;

import com.velnovio.model.Job;

class AllowAlwaysListener implements DialogInterface.OnClickListener {
	
	final DialogIncomingDownloadFragment fragment;
	private final Job entry;
	
	AllowAlwaysListener(DialogIncomingDownloadFragment frag, Job entry) {
		this.fragment = frag;
		this.entry = entry;
	}
	
	@Override
	public void onClick(DialogInterface clicked, int which) {
		// The type is set before the callback runs, so the host already sees the updated device
		// when it acts on the decision.
		entry.getDevice().setConnectionType(4);
		fragment.callback.onDownloadDecision(entry, true);
	}
}
