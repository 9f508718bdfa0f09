/*
 * Applies a device name typed in the settings dialog: a name that passes isValidDeviceName is sent
 * as an analytics event and saved to the preferences, then the dialog is closed and the service is
 * asked to refresh.
 */
package com.velnovio.activity;

import android.app.Dialog;
import android.view.View;

import com.velnovio.service.ServiceHelper;
import com.velnovio.util.AnalyticsTracker;
import com.velnovio.util.AppPreferences;

class NameChangeClickListener implements View.OnClickListener {


    final ActivitySettings activity;
    private final Dialog dialog;

    NameChangeClickListener(ActivitySettings activitySettings, Dialog dialog) {
        this.activity = activitySettings;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // An invalid name does nothing, so the dialog stays open for another try.
        if (activity.isValidDeviceName(activity.deviceNameEditText.getText().toString())) {
            AnalyticsTracker.sendEvent(activity.getApplicationContext(),
                    com.google.analytics.tracking.android.EasyTracker.getTracker(), "ui_action", "nameChanged", null);
            AppPreferences.getInstance(activity.getApplicationContext())
                    .setDeviceName(activity.deviceNameEditText.getText().toString());
            dialog.dismiss();
            ServiceHelper.getInstance(activity.getApplicationContext()).refresh();
        }
    }

}
