package com.velnovio.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnovio.R;
import com.velnovio.model.Device;

/**
 * Lists actions for one saved server device. newInstance stores the action labels and the
 * serialized device in the arguments. onCreateDialog restores both and hands them to
 * ManageServerActionListener, which reports the tapped label and device through the host's
 * callback. onAttach sets that callback.
 */
public class DialogManageServerActionsFragment extends DialogFragment {
	
	ManageServerActionCallback callback;
	
	public static DialogManageServerActionsFragment newInstance(Context c, Device server) {
		DialogManageServerActionsFragment frag = new DialogManageServerActionsFragment();
		Bundle bundle = new Bundle();
		bundle.putStringArray("actions", c.getResources().getStringArray(R.array.manageserver_actions));
		// The device must be Serializable to go in the bundle. It is cast back to Device in
		// onCreateDialog.
		bundle.putSerializable("server", server);
		frag.setArguments(bundle);
		return frag;
	}
	
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		try { 
			// A host that does not implement the callback fails at attach with a
			// ClassCastException naming the activity.
			callback = (ManageServerActionCallback)act;
		} catch(ClassCastException e) {
			throw new ClassCastException(act.toString() + " must implement ManageServerActionCallback");
		}
		setCancelable(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] actions = getArguments().getStringArray("actions");
		Device server = (Device)getArguments().getSerializable("server");
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(true)
    			.setItems(actions, new ManageServerActionListener(this, server, actions))
                .create();
		dialog.setCanceledOnTouchOutside(true);
    	return dialog;
	}
	
}
