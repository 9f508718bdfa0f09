package com.velnovio.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnovio.update.VersionCallback;
import com.velnovio.util.AppPreferences;

/**
 * Receives the latest version code and the changelog from an update check and decides whether to show
 * the version dialog.
 */
class VersionCheckListener implements VersionCallback {

    final ActivityMain mainActivity;

    VersionCheckListener(ActivityMain activityMain) {
        this.mainActivity = activityMain;
    }

    @Override
    public void onVersionResult(String latestVersion, String changelog) {
        // Only latestVersion is compared; changelog must be non-null but is otherwise unused. The last-check
        // time is recorded even when either is null.
        if (latestVersion != null && changelog != null) {
            // A latestVersion that is not an integer offers nothing; the timestamp below is still written.
            try {
                int latestVersionCode = Integer.parseInt(latestVersion);
                PackageInfo info = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
                int versionCode = info.versionCode;
                if (latestVersionCode > versionCode) {
                    mainActivity.showNewVersionDialog();
                } else if (latestVersionCode == versionCode && info.versionName != null &&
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
