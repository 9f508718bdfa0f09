/*
 * Declares a single no-argument callback, onStartupReady, for implementers.
 */
package com.velnovio.service;

public interface StartupListener {
	
	public void onStartupReady();
	
}
