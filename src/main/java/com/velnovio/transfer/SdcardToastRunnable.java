/*
 * Shows the no-storage message as a short toast, run on the handler's thread because a Toast needs
 * a looper.
 */
package com.velnovio.transfer;

import android.widget.Toast;

import com.velnovio.R;

class SdcardToastRunnable implements Runnable {
	final ClientHandler owner;
	
	SdcardToastRunnable(ClientHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Toast.makeText(owner.context, owner.context.getString(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
	}
}
