/*
 * Turns a tap in the server action list into a callback to the host with the device and the tapped
 * label.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;

import com.velnovio.model.Device;

class ManageServerActionListener implements DialogInterface.OnClickListener {
	
	final DialogManageServerActionsFragment fragment;
	private final Device entry;
	private final String[] actions;
	
	ManageServerActionListener(DialogManageServerActionsFragment frag, Device entry, String[] actions) {		
		this.fragment = frag;
		this.entry = entry;
		this.actions = actions;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the tapped row's index. It indexes the same array the list was built from, so
		// it always matches the label shown.
		fragment.callback.onServerActionSelected(entry, actions[which]);
	}
	
}
