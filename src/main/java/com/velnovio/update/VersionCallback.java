/*
 * Receives the version name and changelog from UpdateChecker; either may be null.
 */
package com.velnovio.update;

public interface VersionCallback {
	void onVersionResult(String versionName, String changelog);
}
