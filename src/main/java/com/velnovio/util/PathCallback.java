/*
 * Receives a file path resolved by an asynchronous media query.
 */
package com.velnovio.util;

public interface PathCallback {
	void onPathResolved(final String path);

}
