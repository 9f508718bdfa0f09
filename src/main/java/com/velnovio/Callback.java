/*
 * Signals that some operation has finished, carrying no result value.
 */
package com.velnovio;

public interface Callback {

	void onComplete();
}
