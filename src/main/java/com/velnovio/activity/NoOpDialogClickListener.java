/*
 * Dialog button listener that does nothing on click, leaving the button only the dialog's own
 * handling.
 */
package com.velnovio.activity;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    final ActivitySettings activity;

    NoOpDialogClickListener(ActivitySettings activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
