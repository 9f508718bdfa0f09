/*
 * Closes the owning UploadThread's socket when its timer fires, so a write blocked there fails
 * with an IOException.
 */
package com.velnovio.transfer;

import java.io.IOException;
import java.util.TimerTask;

class SocketTimeoutTask extends TimerTask {
	final UploadThread owner;
	
	SocketTimeoutTask(UploadThread owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		try {
			owner.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
