package com.velnovio.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

class InstallationFileTask extends AsyncTask<Void, Void, Void> {

	private Context c;
	private File f;

	public InstallationFileTask(final Context c, final File f) {
		this.c = c;
		this.f = f;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Installation.writeInstallationFile(c, f);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
