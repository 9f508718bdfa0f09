/*
 * Settings screen built from R.xml.settings: onCreate finds each preference by its key string and
 * registers this activity as its change or click listener. The two callbacks then dispatch by
 * comparing the preference against the stored fields. Checkbox changes mostly send an analytics
 * event, with extra effects for notifications, logging and broadcast. Clicks can clear the
 * history, open another screen, show a managed dialog, start the folder picker or begin the report
 * flow. The picker's answer comes back in onActivityResult, and the report flow may bind the
 * In-app Billing service before ending in onStringResult.
 */
package com.velnovio.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.android.vending.billing.IInAppBillingService;
import com.velnovio.R;
import com.velnovio.BillingQueryTask;
import com.velnovio.StringCallback;
import com.velnovio.download.DownloadHistory;
import com.velnovio.util.AnalyticsTracker;
import com.velnovio.util.AppPreferences;
import com.velnovio.util.LogFile;
import com.velnovio.util.NetworkUtils;
import com.velnovio.util.ReportSender;
import com.velnovio.util.ToastHelper;
import com.google.analytics.tracking.android.EasyTracker;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the listener for every preference it wires up, as the StringCallback for the billing
 * query, and as an Observer of the service helper while started.
 */
public class ActivitySettings extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, StringCallback, Observer {

    private static final String TAG = ActivitySettings.class.getSimpleName();

    private CheckBoxPreference analyticsPref;
    private Preference clearListPref;
    private Preference manageServersPref;
    private Preference deviceNamePref;
    private Preference reportPref;
    private Preference aboutPref;
    private Preference downloadFolderPref;
   
    private CheckBoxPreference notificationEnablePref;
    private CheckBoxPreference notificationSoundPref;
    private CheckBoxPreference notificationVibratePref;
    private CheckBoxPreference notificationLedPref;
    private CheckBoxPreference autoStartPref;
    private CheckBoxPreference autoOpenPref;
    private CheckBoxPreference logPref;
    private CheckBoxPreference broadcastPref;
    private CheckBoxPreference allowAllServerPref;
    private CheckBoxPreference overwritePref;
    private CheckBoxPreference wakeUpPref;
    private CheckBoxPreference versionCheckPref;
    private PreferenceGroup notificationGroup;

    // Toast
    private Toast folderSelectedToast;
    private Toast folderNotFoundToast;
    private Toast folderNotWritableToast;

    private com.velnovio.service.ServiceHelper serviceManager;

    /**
     * Each toast field is passed to ToastHelper.showToast and replaced by its return value, so one
     * Toast object per message is carried from one call to the next.
     */
    private Toast nameTooBigToast = null;
    private Toast noNameToast = null;
    private Toast clearListToast = null;
    private Toast noSdcardToast = null;

    /**
     * Assigned when the device-name dialog is built and again in onPrepareDialog before each
     * showing.
     */
    EditText deviceNameEditText;

    /**
     * Tell onStop if user is leaving or not
     */
    protected boolean userLeaving = false;

    /**
     * Google In-app billing service
     */
    IInAppBillingService billingService;
    /**
     * Holds the result of bindService; startPurchaseFlow checks it together with billingService
     * before it queries purchases.
     */
    private boolean billingBound = false;
    /**
     * Passed to bindService in startPurchaseFlow.
     */
    private ServiceConnection billingConnection = new BillingServiceConnection(this);

    /**
     * Request code for the folder picker; onActivityResult only handles a result that carries this
     * value.
     */
    private int folderRequestCode = 43981;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceManager = com.velnovio.service.ServiceHelper.getInstance(getApplicationContext());

        enableActionBarUp();

        // Read the device name before the preferences are loaded.
        AppPreferences.getInstance(getApplicationContext()).getDeviceName();

        // Load the preferences from an XML resource.
        addPreferencesFromResource(R.xml.settings);

        // Each key must exist in R.xml.settings with a matching type, or the cast or the listener
        // call fails; addPreferencesFromResource has to run first so that findPreference can see
        // them.
        autoOpenPref = (CheckBoxPreference) findPreference(getString(R.string.key_auto_open));
        autoOpenPref.setOnPreferenceChangeListener(this);

        notificationSoundPref = (CheckBoxPreference) findPreference(getString(R.string.key_notif_sound));
        notificationSoundPref.setOnPreferenceChangeListener(this);

        notificationVibratePref = (CheckBoxPreference) findPreference(getString(R.string.key_notif_vibrate));
        notificationVibratePref.setOnPreferenceChangeListener(this);

        notificationLedPref = (CheckBoxPreference) findPreference(getString(R.string.key_notif_led));
        notificationLedPref.setOnPreferenceChangeListener(this);

        allowAllServerPref = (CheckBoxPreference) findPreference(getString(R.string.key_allow_all_server));
        allowAllServerPref.setOnPreferenceChangeListener(this);

        overwritePref = (CheckBoxPreference) findPreference(getString(R.string.key_overwrite));
        overwritePref.setOnPreferenceChangeListener(this);

        wakeUpPref = (CheckBoxPreference) findPreference(getString(R.string.key_wake_up));
        wakeUpPref.setOnPreferenceChangeListener(this);

        versionCheckPref = (CheckBoxPreference) findPreference(getString(R.string.key_version_check));
        versionCheckPref.setOnPreferenceChangeListener(this);

        analyticsPref = (CheckBoxPreference) findPreference(getString(R.string.key_analytics));
        analyticsPref.setOnPreferenceChangeListener(this);

        // These plain preferences get click listeners, and onPreferenceClick handles them.
        clearListPref = findPreference(getString(R.string.key_clear_downloadlist));
        clearListPref.setOnPreferenceClickListener(this);

        manageServersPref = findPreference(getString(R.string.key_manage_servers));
        manageServersPref.setOnPreferenceClickListener(this);

        deviceNamePref = findPreference(getString(R.string.key_device_name));
        deviceNamePref.setOnPreferenceClickListener(this);

        // The group gets no listener; setNotificationsEnabled only switches it on or off.
        notificationGroup = (PreferenceGroup) findPreference(getString(R.string.key_notif_group));

        notificationEnablePref = (CheckBoxPreference) findPreference(getString(R.string.key_notif_enable));
        notificationEnablePref.setOnPreferenceChangeListener(this);

        reportPref = findPreference(getString(R.string.key_report));
        reportPref.setOnPreferenceClickListener(this);

        aboutPref = findPreference(getString(R.string.key_about));
        aboutPref.setOnPreferenceClickListener(this);

        downloadFolderPref = findPreference(getString(R.string.key_download_folder));
        downloadFolderPref.setOnPreferenceClickListener(this);
        
        logPref = (CheckBoxPreference) findPreference(getString(R.string.key_log));
        logPref.setOnPreferenceChangeListener(this);
        
        broadcastPref = (CheckBoxPreference) findPreference(getString(R.string.key_broadcast));
        broadcastPref.setOnPreferenceChangeListener(this);
        

        // Auto start is only available in the full version
        if (!AppPreferences.getInstance(getApplicationContext()).isFullVersion()) {
            // autoStartPref is assigned only in this branch; with the full version it stays null,
            // so the autoStart branch of onPreferenceChange cannot match, and the preference keeps
            // its XML setup.
            autoStartPref = (CheckBoxPreference) findPreference(getString(R.string.key_auto_start));
            autoStartPref.setSummary(getString(R.string.full_version_required));
            autoStartPref.setEnabled(false);
            autoStartPref.setOnPreferenceChangeListener(this);
        }

        // Enable or disable notifications settings
        setNotificationsEnabled(AppPreferences.getInstance(getApplicationContext()).isNotifEnable());

        // Also sets the up flag on the Sherlock action bar, which covers versions below Honeycomb,
        // where enableActionBarUp does nothing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with serviceManager.unregister in onStop.
        serviceManager.addObserver(this);
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        // Only a nested PreferenceScreen that already has a dialog is touched: its decor view gets
        // a new drawable made from this window's background's constant state, so the two windows
        // do not share one drawable instance.
        if (preference != null)
            if (preference instanceof PreferenceScreen)
                if (((PreferenceScreen) preference).getDialog() != null) {
                    ((PreferenceScreen) preference).getDialog().getWindow().getDecorView()
                            .setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
                }

        // Returns false whatever the super call returned.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the summary, and the no_folder check in onPreferenceClick that
        // reads it, follow the stored folder.
        updateDownloadFolderSummary();

        userLeaving = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Passes along whether the user left by home or back since the last resume.
        serviceManager.unregister(this, userLeaving);
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Set before super so the flag is in place before onStop runs.
        userLeaving = true;
        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        userLeaving = true;
        super.onBackPressed();
    }

    private void updateDownloadFolderSummary() {
        String downloadFolderPath = AppPreferences.getInstance(getApplicationContext()).getDownloadFolder();
        // A null path shows the no_folder text; onPreferenceClick later reads that text and
        // refuses to open the picker.
        if (downloadFolderPath != null) {
            downloadFolderPref.setSummary(downloadFolderPath);
        } else {
            downloadFolderPref.setSummary(getString(R.string.no_folder));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the clear-list and server-management branches set handled; the other branches do
        // their work but return false.
        boolean handled = false;

        if (preference == clearListPref) {

            handled = true;

            DownloadHistory.getInstance(getApplicationContext()).clearHistory();

            clearListToast = ToastHelper.showToast(getApplicationContext(), clearListToast, R.string.toast_clear_downloadlist, Toast.LENGTH_SHORT);

        } else if (preference == manageServersPref) {

            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "serverManagement", null);
            startActivity(new Intent(this, ActivityManageServers.class));

        } else if (preference == deviceNamePref) {

            // Managed dialog: id 43690 is built once in onCreateDialog and refilled in
            // onPrepareDialog each time it is shown.
            showDialog(43690, null);

        } else if (preference == reportPref) {

            // Sends the report straight away when offline; otherwise it goes through the billing
            // query or service binding first.
            startPurchaseFlow();

        } else if (preference == aboutPref) {
            showDialog(43691, null);
        } else if (preference == downloadFolderPref) {
            // A summary equal to no_folder means no folder is stored, so the no-sdcard toast is
            // shown instead of the picker.
            if (getString(R.string.no_folder).equals(preference.getSummary())) {
                noSdcardToast = com.velnovio.util.ToastHelper.showToast(getApplicationContext(), noSdcardToast, R.string.no_sdcard, Toast.LENGTH_SHORT);
            } else {
                openFolderPicker();
            }
        }

        return handled;
    }

    private void openFolderPicker() {
        // Use the GET_CONTENT intent from the utility class
        Intent target = FileUtils.createGetContentIntent();
        // Setting the class makes the intent explicit, so it goes straight to FileChooserActivity
        // rather than being resolved among other apps.
        target.setClass(getApplicationContext(), FileChooserActivity.class);

        // Ask the chooser for a folder
        target.putExtra("FOLDER_PICKER", true);

        try {
            // The result arrives in onActivityResult, matched by folderRequestCode; if no activity
            // can be started, the exception is swallowed and the user gets no feedback.
            startActivityForResult(target, folderRequestCode);
        } catch (ActivityNotFoundException e) {
            // Ignored
        }
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        Dialog dialog = null;

        // Only ids 43690 and 43691 produce a dialog; any other id returns null.
        if (id == 43690) {
            dialog = createDeviceNameDialog();
        } else if (id == 43691) {
            dialog = createAboutDialog();
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        if (id == 43690) {
            // Looked up again from the dialog passed in, because this runs before every showing
            // and loads the currently stored name into the field.
            deviceNameEditText = (EditText) dialog.findViewById(R.id.dialog_name_EditText);
            deviceNameEditText.setText(AppPreferences.getInstance(getApplicationContext()).getDeviceName());
        }
    }

    private Dialog createDeviceNameDialog() {

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_name);
        dialog.setTitle(R.string.preference_device_name_title);

        deviceNameEditText = (EditText) dialog.findViewById(R.id.dialog_name_EditText);
        // Plain text input with the person-name variation, which hints the keyboard.
        deviceNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        Button okButton = (Button) dialog.findViewById(R.id.dialog_name_Button_ok);
        // The OK button's listener gets both this activity and the dialog.
        okButton.setOnClickListener(new NameChangeClickListener(this, dialog));

        return dialog;
    }

    private Dialog createAboutDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.preference_about_title).setMessage(R.string.about_message)
                .setPositiveButton(R.string.ok, new NoOpDialogClickListener(this)).create();

        // The show listener is built with the dialog itself and runs each time the dialog appears.
        dialog.setOnShowListener(new LinkifyShowListener(this, dialog));

        return dialog;
    }

    /**
     * Check if the chosen device name is valid.
     * 
     * @param name
     *            Candidate name
     * @return <code>true</code> if the name is valid, <code>false</code>
     *         otherwise
     */
    final boolean isValidDeviceName(final String name) {
        boolean valid = false;

        // A valid name has 1 to 39 characters. A 39-character name passes, a 40-character name
        // shows the too-big toast, and a null or empty name shows the no-name toast; both failing
        // cases return false.
        if (name != null && name.length() > 0) {
            if (name.length() < 40) {
                valid = true;
            } else {
                nameTooBigToast = ToastHelper.showToast(getApplicationContext(), nameTooBigToast, R.string.toast_name_too_big, Toast.LENGTH_SHORT);
            }
        } else {
            noNameToast = ToastHelper.showToast(getApplicationContext(), noNameToast, R.string.toast_no_name, Toast.LENGTH_SHORT);
        }

        return valid;
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning true lets the checkbox store newValue; a preference matched by no branch
        // returns false, so its change is rejected.
        boolean handled = false;

        if (preference == notificationEnablePref) {
            handled = true;
            // newValue is a Boolean for a CheckBoxPreference, so the cast holds for every branch
            // below.
            boolean isChecked = (Boolean) newValue;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "notificationEnabled",
                    (isChecked ? "on" : "off"));
            setNotificationsEnabled(isChecked);
        } else if (preference == logPref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "log", isChecked ? "on" : "off");
            if (!isChecked) {
                // Unchecking deletes the current log file at once; checking does nothing more
                // here.
                LogFile.getLogFile(getApplicationContext()).delete();
            }
        } else if (preference == broadcastPref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "broadcast", isChecked ? "on" : "off");
            // Only a running service is told to update its broadcast setting.
            if (com.velnovio.service.ServiceHelper.isServiceRunning(getApplicationContext())) {
            	com.velnovio.service.ServiceHelper.getInstance(getApplicationContext()).updateBroadcast();
            }
        } else if (preference == autoStartPref) {
            handled = true;
            boolean isChecked = (Boolean) newValue;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "autoStart", isChecked ? "on" : "off");
            
        } else if (preference == autoOpenPref) {
            handled = true;
            boolean isChecked = (Boolean) newValue;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "autoOpen", isChecked ? "on" : "off");
            
        } else if (preference == notificationSoundPref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "notificationSound",isChecked ? "on" : "off");
        } else if (preference == notificationVibratePref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "notificationVibrate", isChecked ? "on" : "off");
        } else if (preference == notificationLedPref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "notificationLED", isChecked ? "on" : "off");
        } else if (preference == allowAllServerPref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "autorizeAllConnection", isChecked ? "on" : "off");
        } else if (preference == overwritePref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "overwriteFile",
                    (isChecked ? "on" : "off"));
        } else if (preference == wakeUpPref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "wakeUpDevice",
                    (isChecked ? "on" : "off"));
        } else if (preference == versionCheckPref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "checkUpdate",
                    ((isChecked) ? "on" : "off"));
        } else if (preference == analyticsPref) {
            boolean isChecked = (Boolean) newValue;
            handled = true;
            // Sent directly through EasyTracker with a value of 0, rather than through
            // AnalyticsTracker as in the other branches.
            EasyTracker.getTracker().sendEvent("ui_action", "analytics", (isChecked) ? "on" : "off", Long.valueOf(0L));
        }

        return handled;
    }

    /**
     * Enable or disable notification settings. Called on creation and when
     * the notification option changes.
     * 
     * @param enabled
     *            <code>true</code> to enable notification settings,
     *            <code>false</code> to disable them.
     */
    private void setNotificationsEnabled(final boolean enabled) {
        // Switching the group also switches its child preferences.
        notificationGroup.setEnabled(enabled);
    }

    @SuppressLint("NewApi")
    protected void enableActionBarUp() {
        // getActionBar exists only from Honeycomb on, and this check is why the NewApi lint
        // warning can be suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = false;
        // The super result is ignored; only the home item counts as handled.
        super.onMenuItemSelected(featureId, item);
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, ActivityMain.class);
            // CLEAR_TOP returns to an ActivityMain already in the task and removes the activities
            // above it, instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Anything other than an OK result for folderRequestCode falls through to super only.
        if ((requestCode == folderRequestCode) && (resultCode == Activity.RESULT_OK)) {

            final File file = FileUtils.getFile(data.getData());

            // There are three outcomes: not an existing directory gives the not-found toast, an
            // unwritable directory gives the not-writable toast, and a writable directory is
            // stored.
            if (file.exists() && file.isDirectory()) {

                if (!file.canWrite()) {

                    folderNotWritableToast = ToastHelper.showToast(getApplicationContext(), folderNotWritableToast, R.string.toast_folder_not_writable, Toast.LENGTH_SHORT);

                } else {

                    AnalyticsTracker.sendEvent(getApplicationContext(), EasyTracker.getTracker(), "ui_action", "downloadFolderChanged", null);

                    // Stored as an absolute path, which updateDownloadFolderSummary then shows as
                    // the summary.
                    AppPreferences.getInstance(getApplicationContext()).setDownloadFolder(file.getAbsolutePath());
                    folderSelectedToast = ToastHelper.showToast(getApplicationContext(), folderSelectedToast, R.string.toast_folder_selected, Toast.LENGTH_SHORT);

                    updateDownloadFolderSummary();
                }

            } else {
                folderNotFoundToast = ToastHelper.showToast(getApplicationContext(), folderNotFoundToast, R.string.toast_folder_dont_exist, Toast.LENGTH_SHORT);
            }

        }
        // Called for every result, matched or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            handled = true;
        } else {
            // Items other than home are left to the Sherlock base class.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    protected void queryPurchases() {
        // Hands the current billingService, the application context and this activity, as its
        // StringCallback, to BillingQueryTask.
        new BillingQueryTask(billingService, getApplicationContext(), this).execute();
    }

    /**
     * Without network the report is sent directly; otherwise the billing
     * query runs, binding the In-app Billing service first if needed.
     */
    private void startPurchaseFlow() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Querying needs both a bound connection and a service that has been received.
            if (billingService != null && billingBound) {
                queryPurchases();
            } else {
                // When binding succeeds, billingBound becomes true, but billingService is only
                // filled in through the connection object, so the query runs on a later click once
                // both are set.
                billingBound = bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), billingConnection,
                        Context.BIND_AUTO_CREATE);
            }
        } else {
            // With no network, the report is sent without any billing query.
            ReportSender.sendReport(this);
        }
    }

    @Override
    public void onStringResult(String result) {
        // Receives the text from whatever calls this StringCallback and sends the report with that
        // text attached.
        ReportSender.sendReportWithText(this, result);
    }

}
