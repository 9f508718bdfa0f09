/*
 * In finish mode, cancelling the payment dialog closes the host activity. An AbstractActivity host
 * is flagged as leaving first.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;

import com.velnovio.activity.AbstractActivity;

class PaymentCancelListener implements DialogInterface.OnCancelListener {
	
	final DialogPaymentFragment fragment;
	
	PaymentCancelListener(DialogPaymentFragment frag) {
		this.fragment = frag;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if(fragment.getActivity() instanceof AbstractActivity) {
			((AbstractActivity)fragment.getActivity()).markLeaving(true);
		}
		fragment.getActivity().finish();
	}
}
