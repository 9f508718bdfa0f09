package com.velnovio.dialog;

import android.content.DialogInterface;

/**
 * Maps a list tap to its action text and forwards it with the transfer's hash.
 */
class DownloadActionListener implements DialogInterface.OnClickListener {
	
	final DialogDownloadListActionsFragment fragment;
	private final int transferHash;
	private final String[] actions;
	
	DownloadActionListener(DialogDownloadListActionsFragment frag, int transferHash, String[] actions) {		
		this.fragment = frag;
		this.transferHash = transferHash;
		this.actions = actions;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which indexes the same array passed to setItems, so it is always in range.
		fragment.callback.runAction(transferHash, actions[which]);
	}

}
