/*
 * Offers a purchase, with a buy button that opens the purchase screen. The finish flag set at
 * creation decides whether declining or cancelling also closes the host activity. newInstance
 * resolves the message strings and stores them with the flag in the arguments, and onCreateDialog
 * rebuilds the dialog from them.
 */
package com.velnovio.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velnovio.R;

public class DialogPaymentFragment extends DialogFragment {
	
	private static final String KEY_BASE = "KEY_BASE";
	private static final String KEY_CONTENT = "KEY_CONTENT";
	private static final String KEY_FINISH = "KEY_FINISH";
	private DialogInterface.OnCancelListener cancelListener;
	
	public static DialogPaymentFragment newInstance(Context c, int contentId, boolean finish) {
		DialogPaymentFragment frag = new DialogPaymentFragment();
		Bundle bundle = new Bundle();
		bundle.putString(KEY_BASE, c.getString(R.string.dialog_buy_desc));
		// contentId must name a string resource. An invalid id makes getString throw
		// Resources.NotFoundException here.
		bundle.putString(KEY_CONTENT, c.getString(contentId));
		bundle.putBoolean(KEY_FINISH, finish);
		
		frag.setArguments(bundle);
		return frag;
	}
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		setCancelable(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final Bundle args = getArguments();
		String base = args.getString(KEY_BASE);
		final String contentString = args.getString(KEY_CONTENT);
		final boolean finish = args.getBoolean(KEY_FINISH);
		// Each %s in the base text is replaced by the content text.
		String message = base.replace("%s", contentString);
		// With finish true the negative button reads "quit" and closes the activity. With finish
		// false it reads "cancel" and only dismisses the dialog.
		final int negativeTextResId = finish ? R.string.quit : R.string.cancel; 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCancelable(true)
				.setMessage(message)
				.setPositiveButton(R.string.buy, new BuyClickListener(this))
				.setNegativeButton(negativeTextResId, new PaymentNegativeListener(this, finish));
		// A cancel listener is attached only in finish mode, so cancelling finishes the activity
		// only then. Otherwise cancelListener stays null and cancelling just closes the dialog.
		if(finish) {
			builder.setOnCancelListener(cancelListener = new PaymentCancelListener(this));
		}
		AlertDialog dialog = builder.create();
		
		dialog.setCanceledOnTouchOutside(true);
    	return dialog;
	}

	// The fragment sets itself as the dialog's cancel listener, so a cancel arrives here.
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The null check skips forwarding when finish was false.
		if (cancelListener != null)
			cancelListener.onCancel(dialog);
	}

}
