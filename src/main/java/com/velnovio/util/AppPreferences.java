/*
 * Wraps the app's default SharedPreferences in a lazily created singleton, so every component
 * reads and writes the same settings. Each accessor looks its key up from a string resource, and
 * each getter supplies its own default when the key is absent. Those defaults therefore live only
 * here, not in the stored file. Setters share one Editor and call apply, which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.velnovio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.velnovio.R;

/**
 * Stores preferences and data informations for the files dnd app.
 *
 */
public class AppPreferences {

    private final static String tag = AppPreferences.class.getSimpleName();
    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;
    /**
     * Only the context given on the very first getInstance call is kept, and it serves every later
     * key lookup; contexts passed to later calls are ignored.
     */
    private Context context = null;
    private static volatile AppPreferences instance;

    private AppPreferences(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // One Editor is created here and reused by every setter, each of which applies right after
        // its single put.
        this.editor = preferences.edit();
    }

    /**
     * @return the singleton instance
     */
    public static AppPreferences getInstance(Context context) {
        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists. The second check inside the lock stops two threads that both saw null from
        // building two instances, and the volatile field publishes the fully built object to other
        // threads.
        if (instance == null) {
            synchronized (AppPreferences.class) {
                if (instance == null) {
                    instance = new AppPreferences(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sets true if the service is running.
     */
    public void setServiceStatus(boolean running) {
        editor.putBoolean(context.getString(R.string.key_service_status), running);
        editor.apply();
    }

    /**
     * @return true if the service must be running, otherwise false.
     */
    public boolean isServiceStatus() {
        return preferences.getBoolean(context.getString(R.string.key_service_status), false);
    }

    public void setLastWifiState(boolean isWifiConnected) {
        editor.putBoolean(context.getString(R.string.key_last_wifi_state), isWifiConnected);
        editor.apply();
    }

    public boolean isLastWifiState() {
        return preferences.getBoolean(context.getString(R.string.key_last_wifi_state), false);
    }

    public boolean isAutoStart() {
        return preferences.getBoolean(context.getString(R.string.key_auto_start), false);
    }

    public boolean isAutoOpen() {
        return preferences.getBoolean(context.getString(R.string.key_auto_open), true);
    }

    public String getDeviceName() {
        String defaultName = Build.MODEL;
        String deviceName = preferences.getString(context.getString(R.string.key_device_name), null);

        // A missing or empty stored name is replaced by Build.MODEL, and that name is written
        // back. Later reads then return it from storage, and a name the user clears resets to the
        // model.
        if (deviceName == null || deviceName.length() == 0) {
            setDeviceName(defaultName);
            deviceName = defaultName;
        }

        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.editor.putString(context.getString(R.string.key_device_name), deviceName);
        this.editor.apply();
    }

    public boolean isAllowAllServer() {
        return preferences.getBoolean(context.getString(R.string.key_allow_all_server), false);
    }

    public boolean isOverwrite() {
        return preferences.getBoolean(context.getString(R.string.key_overwrite), true);
    }

    public boolean isNotifEnable() {
        return preferences.getBoolean(context.getString(R.string.key_notif_enable), true);
    }

    public boolean isNotifSound() {
        return preferences.getBoolean(context.getString(R.string.key_notif_sound), true);
    }

    public boolean isNotifVibrate() {
        return preferences.getBoolean(context.getString(R.string.key_notif_vibrate), true);
    }

    public boolean isNotifLed() {
        return preferences.getBoolean(context.getString(R.string.key_notif_led), true);
    }

    public boolean isWakeUp() {
        return preferences.getBoolean(context.getString(R.string.key_wake_up), true);
    }

    public boolean isFullVersion() {
        // Reports true until a false has been stored through setFullVersion.
        return preferences.getBoolean(context.getString(R.string.key_full_version), true);
    }

    public void setFullVersion(boolean isFullVersion) {
        editor.putBoolean(context.getString(R.string.key_full_version), isFullVersion);
        editor.apply();
    }

    public long getLastFullVersionCheck() {
        // 0 means no check has been recorded yet; stored times are read back unchanged, in
        // whatever unit the caller wrote.
        return preferences.getLong(context.getString(R.string.key_last_full_version_check), 0L);
    }

    public void setLastFullVersionCheck(long time) {
        editor.putLong(context.getString(R.string.key_last_full_version_check), time);
        editor.apply();
    }

    public long getLastVersionCheck() {
        return preferences.getLong(context.getString(R.string.key_last_version_check), 0L);
    }

    public void setLastVersionCheck(long time) {
        editor.putLong(context.getString(R.string.key_last_version_check), time);
        editor.apply();
    }

    public int getDownloadNumber() {
        return preferences.getInt(context.getString(R.string.key_download_number), 0);
    }

    public void setDownloadNumber(int number) {
        editor.putInt(context.getString(R.string.key_download_number), number);
        editor.apply();
    }

    public long getLastDownload() {
        return preferences.getLong(context.getString(R.string.key_last_download), 0L);
    }

    public void setLastDownload(long time) {
        editor.putLong(context.getString(R.string.key_last_download), time);
        editor.apply();
    }

    public String getDownloadFolder() {
        // With no stored folder, the default is the absolute path of
        // FileUtils.getDefaultStorageDirectory(), or null when that returns null. The default
        // expression runs on every call, even when a folder is stored, because Java evaluates
        // arguments first.
        return preferences.getString(context.getString(R.string.key_download_folder),
                FileUtils.getDefaultStorageDirectory() != null ? FileUtils.getDefaultStorageDirectory().getAbsolutePath()
                        : null);
    }
    
    public void setDownloadFolder(String path) {
        editor.putString(context.getString(R.string.key_download_folder), path);
        editor.apply();
    }

    public boolean isLog() {
        return preferences.getBoolean(context.getString(R.string.key_log), false);
    }

    public boolean isVersionCheck() {
        return preferences.getBoolean(context.getString(R.string.key_version_check), true);
    }

    public boolean isBroadcast() {
        return preferences.getBoolean(context.getString(R.string.key_broadcast), false);
    }
    
    public boolean isAnalytics() {
        return preferences.getBoolean(context.getString(R.string.key_analytics), true);
    }
}
