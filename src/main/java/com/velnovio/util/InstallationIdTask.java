/*
 * Loads or creates the installation id on a background thread, leaving it cached for later
 * lookups.
 */
package com.velnovio.util;

import android.content.Context;
import android.os.AsyncTask;

public class InstallationIdTask extends AsyncTask<Void, Void, Void> {

	private Context c;
	
	public InstallationIdTask(final Context c){
		this.c = c;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Installation.getOrCreateInstallationId(c);
		return null;
	}

}
