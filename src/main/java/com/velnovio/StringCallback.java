/*
 * Receives a single string result, which may be null.
 */
package com.velnovio;

public interface StringCallback {
	void onStringResult(String result);
}
