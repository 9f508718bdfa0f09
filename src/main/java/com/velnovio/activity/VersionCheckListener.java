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
            // A beta that is not an integer offers nothing; the timestamp below is still written.
            try {
                int channel = Integer.parseInt(beta);
                PackageInfo info = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                int versionCode = info.versionCode;
                if (channel > versionCode) {
                    mainActivity.showNewVersionDialog();
                } else if (channel == versionCode && info.versionName != null &&
                        info.versionName.contains("beta")) {
                    mainActivity.showNewVersionDialog();
                }
            } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        AppPreferences.getInstance(this.mainActivity.getApplicationContext())
                .setLastVersionCheck(System.currentTimeMillis());
    }
}
