package com.velnovio.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnovio.R;

/**
 * Asks a yes/no question about a new version. It is cancelable by back or by tapping outside. No
 * simply dismisses the dialog, and yes is handled by NewVersionYesListener.
 */
public class DialogNewVersionFragment extends DialogFragment {
	
	/**
	 * The Context argument is not read. Each call returns a fresh fragment with no arguments.
	 */
	public static DialogNewVersionFragment newInstance(Context c) {
		return new DialogNewVersionFragment();
	}
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		setCancelable(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setMessage(R.string.dialog_new_version)
				.setPositiveButton(R.string.yes, new NewVersionYesListener(this))
                .setNegativeButton(R.string.no, new NewVersionNoListener(this))
                .create();
		dialog.setCanceledOnTouchOutside(true);
    	return dialog;
	}

}
