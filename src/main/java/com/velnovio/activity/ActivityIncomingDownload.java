package com.velnovio.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velnovio.dialog.DialogIncomingDownloadFragment;
import com.velnovio.dialog.IncomingDownloadCallback;
import com.velnovio.download.ItemManager;
import com.velnovio.model.Job;
import com.velnovio.service.ServiceHelper;
import com.velnovio.util.NotificationHelper;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Transparent Activity which shows a dialog asking for the download to be
 * accepted
 */
public class ActivityIncomingDownload extends FragmentActivity implements
		IncomingDownloadCallback, Observer {

	@SuppressWarnings("unused")
	private static final String TAG = ActivityIncomingDownload.class
			.getSimpleName();

	// Utils
	private ServiceHelper serviceManager;
	private DialogIncomingDownloadFragment downloadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceManager = ServiceHelper.getInstance(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Get change notifications from the server
		serviceManager.addObserver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		finishIfDone();
	}

	@Override
	protected void onStop() {
		super.onStop();
		serviceManager.deleteObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	/**
	 * Shows the dialog for the first ready job, if there is one
	 * 
	 * @return true if a pending download was found
	 */
	private boolean hasPendingDownload() {
		for (Job item : (ArrayList<Job>) ItemManager.getInstance(getApplicationContext())
				.getItems()) {
			if (item != null && item.isReady()) {
				showDownloadDialog(item);
				return true;
			}
		}
		return false;
	}

	/**
	 * Show a dialog with the download decision
	 * 
	 * @param item
	 */
	public void showDownloadDialog(Job item) {

		if (!isDialogShowing()) {
			// show a dialog
			downloadDialog = DialogIncomingDownloadFragment.newInstance(
					getApplicationContext(), item.getStartTime());
			downloadDialog.show(this.getSupportFragmentManager(), "dusf");
		}

	}

	/**
	 * Whether the dialog is currently shown
	 * 
	 * @return
	 */
	public boolean isDialogShowing() {
		return downloadDialog != null ? downloadDialog.getDialog() != null
				: false;
	}

	/**
	 * Applies the user's decision to the job and wakes up its connection
	 */
	@Override
	public void onDownloadDecision(Job job, boolean accepted) {
		// remove old notifications
		NotificationHelper.cancelErrorNotification(getApplicationContext());
		if (job != null) {
			job.setStatus(1);
			job.setAccepted(accepted);
			if (job.getConnection() != null) {
				synchronized (job.getConnection()) {
					job.getConnection().notify();
				}
			}
		}
		downloadDialog = null;
		finishIfDone();
	}

	private void finishIfDone() {
		if (!hasPendingDownload()) {
			finish();
		}
	}
}
