package com.velnovio.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnovio.R;
import com.velnovio.download.ItemManager;
import com.velnovio.model.Job;

public class DialogIncomingDownloadFragment extends DialogFragment {
	
	private static final String TAG = DialogIncomingDownloadFragment.class.getSimpleName();
	IncomingDownloadCallback callback;
	private DialogInterface.OnCancelListener cancelListener;
	
	/**
	 * The bundle carries only the item id. The job itself is looked up again each time the dialog
	 * is built.
	 */
	public static DialogIncomingDownloadFragment newInstance(Context c, long itemId) {
		DialogIncomingDownloadFragment frag = new DialogIncomingDownloadFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("ic", itemId);
		frag.setArguments(bundle);
		return frag;
	}
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		try { 
			callback = (IncomingDownloadCallback)act;
		} catch(ClassCastException e) {
			throw new ClassCastException(act.toString() + " must implement IncomingDownloadCallback");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds the message from the job and its device, then attaches one listener per choice.
		// Allow always, allow once and deny each go through their own listener. Back and cancel
		// both deny the download.
		final long itemId = getArguments().getLong("ic");
		AlertDialog dialog = null;
		final String base = getString(R.string.dialog_incoming_download_message_base);
		
		String message = null;
		final Job entry = ItemManager.getInstance(getActivity()).findItem(itemId);
		// If no item has that id (decided or timed out meanwhile), no dialog is built and the
		// fragment shows none.
		if(entry != null) {
			if(entry.getDevice() != null) {
				// The base text's %s becomes the device name, then the content text's %s becomes
				// the job's display name. The "what" string is appended last in both branches.
				message = base.replace("%s", entry.getDevice().getName());
				message = message.concat(getString(R.string.dialog_incoming_download_message_content).replace("%s", entry.getDisplayName(getActivity())));
			} else {
				// Without a device, the content part is skipped and the base text is used
				// unchanged.
				message = base;
			}
			message = message.concat(getString(R.string.what));
			dialog = new AlertDialog.Builder(getActivity())
					.setCancelable(true)
					.setOnKeyListener(new IncomingKeyListener(this, entry))
					.setOnCancelListener(cancelListener = new IncomingCancelListener(this, entry))
					.setMessage(message)
					.setPositiveButton(R.string.dialog_incoming_download_allow_always, new AllowAlwaysListener(this, entry))
					.setNeutralButton(R.string.dialog_incoming_download_allow_one_time, new AllowOneTimeListener(this, entry))
					.setNegativeButton(R.string.dialog_incoming_download_deny_server, new DenyServerListener(this, entry))
					.create();
			// Touches outside the dialog are ignored. The user must pick a button or press back,
			// so a stray tap cannot count as a denial.
			dialog.setCanceledOnTouchOutside(false);
		} else {
			setShowsDialog(false);
		}
		
    	return dialog;
	}

	// The fragment sets itself as the dialog's cancel listener, so a cancel arrives here.
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The null check covers the case where the item was not found and no listener was created.
		if (cancelListener != null)
			cancelListener.onCancel(dialog);
	}


}
