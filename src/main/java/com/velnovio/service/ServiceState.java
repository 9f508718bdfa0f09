package com.velnovio.service;

/**
 * Lifecycle of the server; screens receive the ordinal in state updates, so the order matters.
 */
public enum ServiceState {
	
	STARTING,
	STARTED,
	FINISHING,
	STOPPED
	
}
