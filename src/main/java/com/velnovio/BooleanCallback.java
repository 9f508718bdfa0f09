/*
 * Receives a single boolean result, such as the full-version check outcome.
 */
package com.velnovio;

public interface BooleanCallback {
	void onBooleanResult(boolean result);
}
