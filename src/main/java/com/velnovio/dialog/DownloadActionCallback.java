/*
 * Declares the host hook that receives a transfer hash and the chosen action's label.
 */
package com.velnovio.dialog;

public interface DownloadActionCallback {
	public void runAction(int transferHash, String action);
}
