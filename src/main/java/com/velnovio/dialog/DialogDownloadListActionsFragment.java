/*
 * Shows a tappable list of actions for one download entry. newInstance picks the action labels
 * from the transfer type and stores them, with the transfer hash, in the fragment arguments.
 * onCreateDialog reads them back and wires each tap to DownloadActionListener, which reports
 * through the callback the host activity provides. onAttach must have run first, because the
 * listener reads the callback field.
 */
package com.velnovio.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnovio.R;

/**
 * Offers a list of actions for one download entry and reports the picked action text, with the
 * transfer's hash, to the host activity.
 */
public class DialogDownloadListActionsFragment extends DialogFragment {
	
	
	/**
	 * Set only in onAttach from the host activity, and read by DownloadActionListener on a tap.
	 */
	DownloadActionCallback callback;
	
	public static DialogDownloadListActionsFragment newInstance(Context c, int transferHash, int type) {
		DialogDownloadListActionsFragment frag = new DialogDownloadListActionsFragment();
		Bundle bundle = new Bundle();
		// Every type other than 13 and 14 falls through to the file actions. For example, type 14
		// gives the text list, and type 5 keeps the file list.
		int resId = R.array.downloadlist_file_actions;	
		// Types 13 and 14 are text transfers
		if(type == 13) {
			resId = R.array.downloadlist_text_actions;	
		} else if(type == 14) {
			resId = R.array.downloadlist_text_actions;	
		}
		// The labels are resolved once, here, and kept in the arguments. That lets a recreated
		// fragment rebuild the same list without a Context or the type.
		bundle.putStringArray("actions", c.getResources().getStringArray(resId));
		bundle.putInt("name", transferHash);
		frag.setArguments(bundle);
		return frag;
	}
	
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		try { 
			// A host that does not implement the callback fails fast with a ClassCastException
			// that names the activity.
			callback = (DownloadActionCallback)act;
		} catch(ClassCastException e) {
			throw new ClassCastException(act.toString() + " must implement DownloadActionCallback");
		}
		setCancelable(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] actions = getArguments().getStringArray("actions");
		// The hash is stored under the key "name". Reading it with any other key would return 0.
		int transferHash = getArguments().getInt("name");
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
    			.setItems(actions, new DownloadActionListener(this, transferHash, actions))
                .create();
		dialog.setCanceledOnTouchOutside(true);
    	return dialog;
	}
	
}
