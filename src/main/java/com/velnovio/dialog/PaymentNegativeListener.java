/*
 * Handles the payment dialog's negative button. In finish mode it flags an AbstractActivity host
 * as leaving and finishes the activity. Otherwise it only dismisses the dialog.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;

import com.velnovio.activity.AbstractActivity;

class PaymentNegativeListener implements DialogInterface.OnClickListener {
	
	final DialogPaymentFragment fragment;
	private final boolean finish;
	
	PaymentNegativeListener(DialogPaymentFragment frag, boolean finish) {
		this.fragment = frag;
		this.finish = finish;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// finish is the same flag that chose the button's label, so "quit" finishes the activity
		// and "cancel" only dismisses.
		if(finish) {
			if(fragment.getActivity() instanceof AbstractActivity) {
				((AbstractActivity)fragment.getActivity()).markLeaving(true);
			}
			fragment.getActivity().finish();
		} else {
			fragment.dismiss();
		}
		
	}
	
}
