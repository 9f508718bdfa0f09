/*
 * Makes web addresses in an alert dialog's message clickable once the dialog is shown, and turns
 * that message text white when SdkVersion.isApiLevel10() holds.
 */
package com.velnovio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.widget.TextView;

import com.velnovio.util.SdkVersion;

class LinkifyShowListener implements DialogInterface.OnShowListener {
    final ActivitySettings activity;
    private final AlertDialog dialog;

    LinkifyShowListener(ActivitySettings activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Looked up in onShow because the dialog's views exist by then; a dialog with no message
        // view gives null and is left as it is.
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        if (SdkVersion.isApiLevel10() && messageView != null) {
            messageView.setTextColor(activity.getResources().getColor(android.R.color.white));
        }

        if (messageView != null)
            Linkify.addLinks(messageView, Linkify.WEB_URLS);
    }
}
