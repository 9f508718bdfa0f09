/*
 * Fetches version information on a background thread and hands it to the callback on the UI
 * thread. readVersionInfo reads the first two lines from a fixed URL as the version name and the
 * changelog. On an IOException the error is printed and any field not yet read stays null.
 * onPostExecute skips the call when no callback was given.
 */
package com.velnovio.update;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class UpdateChecker extends AsyncTask<Void, Void, Void> {
	private static final String TAG = UpdateChecker.class.getSimpleName();
	
	private VersionCallback callback;
	private String versionName, changelog;
	
	public UpdateChecker(VersionCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			readVersionInfo();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void readVersionInfo() throws IOException {
		URL url = new URL("http://updates.example/version_android");
		URLConnection urlConnection = url.openConnection();
		urlConnection.connect();
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
		try {
			versionName = reader.readLine();
			changelog = reader.readLine();
		} finally {
			reader.close();
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (callback != null)
			callback.onVersionResult(versionName, changelog);
	}
	
}
