/*
 * Handles the payment dialog's buy button by opening the purchase screen. The fragment itself
 * starts the new activity.
 */
package com.velnovio.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.velnovio.activity.ActivityBuy;

class BuyClickListener implements DialogInterface.OnClickListener{

	final DialogPaymentFragment fragment;
	
	
	BuyClickListener(DialogPaymentFragment frag) {
		fragment = frag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The fragment's activity serves as the Context for the intent. The dialog closes by the
		// usual AlertDialog button behaviour.
		Intent intent = new Intent(fragment.getActivity(), ActivityBuy.class);
		fragment.startActivity(intent);
	}
	
}
