package com.velnovio.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnovio.update.VersionCallback;
import com.velnovio.util.AppPreferences;

/**
 * Receives the beta and stable version strings from an update check and decides whether to show
 * the version dialog.
 */
class VersionCheckListener implements VersionCallback {

    final ActivityMain mainActivity;

    VersionCheckListener(ActivityMain activityMain) {
        this.mainActivity = activityMain;
    }

    @Override
    public void onVersionResult(String beta, String stable) {
        // Only beta is compared; stable must be non-null but is otherwise unused. The last-check
        // time is recorded even when either is null.
        if (beta != null && stable != null) {
            // Throws NumberFormatException if beta is not an integer, so the timestamp below is
            // not written in that case.
            int channel = Integer.parseInt(beta);
            try {
                PackageInfo info = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                int versionCode = info.versionCode;
                if (channel > versionCode) {
                    mainActivity.showNewVersionDialog();
                } else if (channel == versionCode && info.versionName != null &&
                        info.versionName.contains("beta")) {
                    mainActivity.showNewVersionDialog();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        AppPreferences.getInstance(this.mainActivity.getApplicationContext())
                .setLastVersionCheck(System.currentTimeMillis());
    }
}
