/*
 * Runs the main screen: a start/stop button for the server, the Wi-Fi status line, and a download
 * list kept in a sliding side menu that stays fixed at half the screen on tablets in landscape.
 * Input arrives from lifecycle callbacks, from the service through update(Bundle), from
 * DownloadHistory listeners, from the network receiver and from dialogs and the billing task.
 * Callbacks that may come from other threads are posted with runOnUiThread before they touch
 * views. The start/stop button is disabled on every click and is re-enabled only when
 * applyServiceState sees a settled state. Full-version status is read from AppPreferences and
 * rechecked through the in-app billing service; in the free version it drives the ads, the buy
 * button, a refresh timer and a payment prompt.
 */
package com.velnovio.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.IInAppBillingService;
import com.velnovio.BillingCheckTask;
import com.velnovio.BooleanCallback;
import com.velnovio.Callback;
import com.velnovio.R;
import com.velnovio.adapter.DownloadListAdapter;
import com.velnovio.dialog.DialogDownloadListActionsFragment;
import com.velnovio.dialog.DialogNewVersionFragment;
import com.velnovio.dialog.DialogPaymentFragment;
import com.velnovio.dialog.DownloadActionCallback;
import com.velnovio.download.DownloadHistory;
import com.velnovio.download.DownloadProgressListener;
import com.velnovio.download.HistoryListener;
import com.velnovio.download.ServerListManager;
import com.velnovio.model.Transfer;
import com.velnovio.receiver.NetworkReceiver;
import com.velnovio.receiver.WifiStateListener;
import com.velnovio.service.ServiceState;
import com.velnovio.service.StartupListener;
import com.velnovio.update.UpdateChecker;
import com.velnovio.util.AnalyticsTracker;
import com.velnovio.util.AppPreferences;
import com.velnovio.util.FileUtils;
import com.velnovio.util.NetworkUtils;
import com.velnovio.util.ScreenUtils;
import com.velnovio.util.ToastHelper;
import com.velnovio.util.WifiUtils;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.Observable;
import java.util.Timer;

/**
 * The activity implements all the listener interfaces itself, so one instance receives download
 * history, progress, Wi-Fi, billing and dialog callbacks; each registration made in onCreate or
 * onStart is undone in onDestroy or onStop.
 */
public class ActivityMain extends AbstractActivity implements View.OnClickListener, Callback, HistoryListener, DownloadProgressListener,
				DownloadActionCallback, BooleanCallback, WifiStateListener {

	private static final String	TAG	= ActivityMain.class.getSimpleName();

	// Sliding menu
	SlidingMenu					slidingMenu;
	/**
	 * Null until onComplete builds it; runAction and onDestroy check for null before using it.
	 */
	DownloadListAdapter			downloadAdapter;

	ListView					downloadListView;
	private TextView			emptyListText;
	private ProgressBar			progressBar;
	private Button				downloadFolderButton;
	private TextView			wifiStatusText;

	private RelativeLayout		mainLayout;
	private Button				startStopButton;
	private Button				buyButton;

	// Billing service
	IInAppBillingService		billingService;
	/**
	 * Holds the result of bindService; onDestroy unbinds only when true, and bindBillingService
	 * uses it to choose between running a check at once and binding first.
	 */
	private boolean				billingBound		= false;
	private ServiceConnection	billingConnection	= new MainServiceConnection(this);
	/**
	 * Kept so that a payment dialog that is still showing is dismissed before a new one replaces
	 * it.
	 */
	private DialogPaymentFragment	paymentDialog;

	// Check update
	private DialogNewVersionFragment	newVersionDialog;

	// listeners
	private NetworkReceiver		networkReceiver;
	protected StartupListener	startupListener		= new MainUpdateListener(this);
	/**
	 * The same observer instance is registered in onComplete and unregistered in onDestroy, so it
	 * must not be swapped for a new object in between.
	 */
	private DataSetObserver		adapterObserver		= new MainDataObserver(this);

	// Wide screen
	boolean						wideScreen			= false;
	boolean						paused				= false;

	// Toast
	private Toast				toast;
	/**
	 * Non-null only while a refresh schedule is running; stopTimer sets it back to null so the
	 * next onStart creates a new Timer, since a cancelled java.util.Timer cannot take new tasks.
	 */
	private Timer				timer;
	private AdView				adView;

	/**
	 * Request code for the file chooser; onActivityResult compares against it to tell this result
	 * apart from the buy screen's.
	 */
	private int	fileChooserRequestCode	= 43963;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceTarget = startupListener;

		// Create wifi receiver
		networkReceiver = new NetworkReceiver(this);

		// The layout must be set before setupSlidingMenu attaches the menu and before findViews
		// looks up views.
		setContentView(R.layout.activity_main);

		setupSlidingMenu();

		// Must follow setupSlidingMenu: several views live in the menu layout and are found
		// through slidingMenu.
		findViews();

		// Passes this activity, which implements Callback; the list stays hidden behind the
		// progress bar until onComplete installs the adapter.
		DownloadHistory.getInstanceAndReload(getApplicationContext(), this);
		ServerListManager.getInstance(getApplicationContext());

		// don't allow a state change unless we get one from the service itself
		updateStartButton(false);

		// add listener
		DownloadHistory.getInstance(getApplicationContext()).addListener(this);
		// Registered for the whole life of the activity, not only while visible; both listeners
		// are removed in onDestroy.
		DownloadHistory.getInstance(getApplicationContext()).addProgressListener(this);

		// schedule a check for app upgrade
		scheduleBillingCheck();

		// Check if we are starting from a notification bar command
		handleIntent(getIntent());

		// check for a new version
		checkForNewVersion();

		// Free version only; a later billing result can hide the ad through hideBuyButton or show
		// it again through showBuyButton.
		if (!AppPreferences.getInstance(getApplicationContext()).isFullVersion()) {
			showAds();
		}
	}

	@Override
	protected void onStart() {
		// onStart and onStop are paired: the refresh timer and the Wi-Fi receiver start here and
		// are removed in onStop.
		super.onStart();
		// Start Google Analytics tracker
		com.google.analytics.tracking.android.EasyTracker.getInstance().activityStart(this);

		// Start refresh timer
		startTimer();

		// Register to listen to wifi changes
		registerWifiReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Get current state
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Reads the current Wi-Fi state directly, because the receiver only reports changes and
		// broadcasts sent while the activity was stopped were not received.
		applyWifiState(wm.getWifiState(), WifiUtils.isWifiConnected(wm));
		// Update service state
		refreshServiceState();
		// Update the download list
		refreshDownloadList();
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onStop() {
		// unregister wifi receiver
		if (networkReceiver != null) {
			// Undoes registerWifiReceiver from onStart.
			unregisterReceiver(networkReceiver);
		}
		stopTimer();
		com.google.analytics.tracking.android.EasyTracker.getInstance().activityStop(this);
		super.onStop();
	}

	/**
	 * Start the timer that periodically reloads the ad The timer will only start if we are not using the full version
	 */
	private void startTimer() {
		if (timer == null && !AppPreferences.getInstance(getApplicationContext()).isFullVersion()) {
			timer = new Timer();
			// First run at delay 0, so immediately; after that every 1000 * 30 = 30,000 ms. The
			// full version never starts the timer.
			timer.schedule(new RefreshTimerTask(this), 0, 1000 * 30);
		}
	}

	/**
	 * Stop the timer that periodically reloads the ad
	 */
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			// purge drops the cancelled task from the timer's queue before the reference is
			// released.
			timer.purge();
			timer = null;
		}
	}

	/**
	 * called when we are about to be destroyed
	 */
	@Override
	protected void onDestroy() {
		// Unbinds only if bindService reported success.
		if (billingConnection != null && billingBound) {
			unbindService(billingConnection);
		}

		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		if (downloadAdapter != null) {
			downloadAdapter.unregisterDataSetObserver(adapterObserver);
		}

		// The receiver was created in onCreate with this activity as its listener; clearListener
		// is called on it before the reference is dropped.
		networkReceiver.clearListener();
		networkReceiver = null;

		DownloadHistory.getInstance(getApplicationContext()).removeProgressListener(this);
		DownloadHistory.getInstance(getApplicationContext()).removeListener(this);

		super.onDestroy();
	}

	@Override
	protected void setupActionBar() {
	}

	/**
	 * Shows the adview at the bottom of the screen
	 */
	private void showAds() {
		// Guards against adding a second AdView when showAds runs again, for example from
		// showBuyButton after onCreate has already added one.
		if (adView == null) {
			// Use the larger ad size on tablets in landscape
			AdSize adSize = AdSize.BANNER;
			// Same tablet-and-landscape test as wideScreen in setupSlidingMenu.
			if (ScreenUtils.isTablet(getApplicationContext()) && ScreenUtils.isLandscape(getApplicationContext())) {
				adSize = AdSize.IAB_LEADERBOARD;
			}

			// Create an ad.
			adView = new AdView(this, adSize, getString(R.string.admob_id));

			// Add the adView to it
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			// Anchored to the bottom center of mainLayout, so it is drawn over whatever sits
			// there.
			mainLayout.addView(adView, lp);
		}
	}

	/**
	 * Initiate a generic request to load the ad.
	 */
	final void loadAdRequest() {
		// No effect when showAds never created a view, as in the full version.
		if (adView != null) {
			// Initiate a generic request to load it with an ad.
			adView.loadAd(new AdRequest());
		}
	}

	/**
	 * Find the views in the layout
	 */
	private void findViews() {
		mainLayout = (RelativeLayout) findViewById(R.id.activity_main_RelativeLayout);
		startStopButton = (Button) findViewById(R.id.activity_main_button_start_stop_service);

		// Sliding menu related views
		downloadListView = (ListView) slidingMenu.findViewById(R.id.downloadlist_listView);
		progressBar = (ProgressBar) slidingMenu.findViewById(R.id.downloadlist_progressBar);
		downloadFolderButton = (Button) slidingMenu.findViewById(R.id.downloadlist_Button_download_folder);
		buyButton = (Button) findViewById(R.id.activity_main_buy_Button);
		emptyListText = (TextView) slidingMenu.findViewById(R.id.downloadlist_textView);
		wifiStatusText = (TextView) findViewById(R.id.activity_main_info_wifi_TextView_status);

		// on the empty space below list view we want to swipe the menu back
		View layoutBelow = slidingMenu.findViewById(R.id.downloadlist_layoutBelow);
		// Two detectors are built: true is passed for the empty area under the list and false for
		// the list itself; each is wrapped in its own touch listener.
		final GestureDetector belowGestureDetector = new GestureDetector(getApplicationContext(), new SwipeGestureListener(this, true));
		layoutBelow.setOnTouchListener(new MainTouchListener(this, belowGestureDetector));

		final GestureDetector listGestureDetector = new GestureDetector(getApplicationContext(), new SwipeGestureListener(this, false));

		// Remove the buy button if the application was already bought
		if (AppPreferences.getInstance(getApplicationContext()).isFullVersion()) {
			// Read once here; a later billing result switches visibility through onBooleanResult.
			buyButton.setVisibility(View.GONE);
		}

		// Listeners
		buyButton.setOnClickListener(this);
		startStopButton.setOnClickListener(this);
		downloadFolderButton.setOnClickListener(this);

		// Set swipe gesture on download list view
		downloadListView.setOnTouchListener(new MainTouchListener(this, listGestureDetector));
	}

	private void setupSlidingMenu() {
		slidingMenu = new SlidingMenu(getApplicationContext());

		// Computed once when the menu is set up; setupSlidingMenu, onPrepareOptionsMenu,
		// onBackPressed, onOptionsItemSelected and update all branch on it.
		wideScreen = ScreenUtils.isTablet(getApplicationContext()) && ScreenUtils.isLandscape(getApplicationContext());

		slidingMenu.attachToActivity(this, 1);
		slidingMenu.setMenu(R.layout.downloadlist);
		slidingMenu.getMenu();

		if (wideScreen) {
			// Set to half the screen width
			slidingMenu.setBehindOffset(getWindowManager().getDefaultDisplay().getWidth() / 2);
			slidingMenu.setSlidingEnabled(false);
			slidingMenu.setTouchModeAbove(2);
			slidingMenu.setTouchModeBehind(2);
			// The negative above-offset of the same half-width moves the main content aside so
			// both panes show side by side.
			slidingMenu.setAboveOffset(-getWindowManager().getDefaultDisplay().getWidth() / 2);
			slidingMenu.showMenu();
		} else {
			// Phone or portrait layout: the offset comes from a dimension resource and the menu
			// fades as it slides.
			slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
			slidingMenu.setTouchModeAbove(1);
			slidingMenu.setTouchModeBehind(0);
			slidingMenu.setFadeDegree(0.35f);
		}
	}

	@Override
	public void onComplete() {
		// The adapter is created only when onComplete is called, so until then the list is hidden
		// and the progress bar shows.
		downloadAdapter = new DownloadListAdapter(this);
		downloadAdapter.registerDataSetObserver(adapterObserver);
		downloadListView.setAdapter(downloadAdapter);

		// set the view if there are no downloads
		updateEmptyView();

		downloadListView.setOnItemClickListener(downloadAdapter);
		downloadListView.setOnItemLongClickListener(downloadAdapter);

		progressBar.setVisibility(View.GONE);
		downloadListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Update the view if no downloads
	 */
	public void updateEmptyView() {
		// When the list is empty the progress bar is hidden as well, so the loading spinner does
		// not stay over the empty text.
		if (downloadAdapter.getCount() == 0) {
			emptyListText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		} else {
			emptyListText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// On wide screens the back key never toggles the menu, because the menu is always on
		// screen.
		if (slidingMenu.isMenuShowing() && !wideScreen) {
			slidingMenu.toggle();
		} else {
			// If the free version is used and the service is started, we
			// intervene and show the buy confirmation dialog
			if (!AppPreferences.getInstance(getApplicationContext()).isFullVersion()
							&& serviceManager.getState() == ServiceState.STARTED) {
				// Free version with the service in STARTED: back opens a finishing payment dialog
				// instead of leaving the activity.
				showPaymentDialog(R.string.dialog_buy_background, true);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Shows a payment dialog with some message
	 * @param id the resource id of string to display
	 */
	public void showPaymentDialog(int id, boolean finish) {
		// Dismiss existing dialog, if any
		if (paymentDialog != null) {
			// dismissAllowingStateLoss does not throw when the activity state has already been
			// saved.
			paymentDialog.dismissAllowingStateLoss();
		}

		// Show it
		paymentDialog = DialogPaymentFragment.newInstance(getApplicationContext(), id, finish);
		paymentDialog.show(getSupportFragmentManager(), "payment");
	}

	/**
	 * Enables the start/stop button and shows whether it will start or stop the server
	 */
	public void updateStartButton(boolean started) {
		// Always re-enables the button; disableStartButton is the only place that disables it.
		startStopButton.setEnabled(true);
		startStopButton.setClickable(true);

		if (started) {
			// Red stop button
			startStopButton.setBackgroundResource(R.drawable.button_red);
			startStopButton.setText(getString(R.string.stop_service));
		} else {
			// Green start button
			startStopButton.setBackgroundResource(R.drawable.button_green);
			startStopButton.setText(getString(R.string.start_service));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Remove download list s menu item if the screen is large
		// The download list will be visible at all times
		if (wideScreen) {
			// On wide screens the menu is always visible, so the item that toggles it is removed.
			menu.removeItem(R.id.menu_downloadlist);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Select file to send to clients
			case R.id.menu_upload:
				openFileChooser();
				break;
			// Open download list sliding menu
			case R.id.menu_downloadlist:
				if (!wideScreen) {
					slidingMenu.toggle();
				}
				break;
			// Open settings
			case R.id.menu_settings:
				Intent settingsIntent = new Intent(getApplicationContext(), ActivitySettings.class);
				startActivity(settingsIntent);
				break;
		}
		// Every case falls through to the superclass, and its return value is passed back.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the file chooser in order to select a file to send
	 */
	private void openFileChooser() {
		AnalyticsTracker.sendEvent(getApplicationContext(), com.google.analytics.tracking.android.EasyTracker.getTracker(), "ui_action", "click_upload", null);

		Intent target = com.ipaulpro.afilechooser.utils.FileUtils.createGetContentIntent();
		target.setClass(getApplicationContext(), FileChooserActivity.class);
		try {
			// If no activity can handle the intent, the exception is swallowed and nothing
			// happens.
			startActivityForResult(target, fileChooserRequestCode);
		} catch (ActivityNotFoundException e) {
			// Do nothing for now
		}
	}

	/**
	 * Handle click events
	 */
	@Override
	public void onClick(View v) {
		if (startStopButton == v) {
			// disable the button in order to avoid clicking twice
			disableStartButton();
			// Toggle between starting and stopping
			toggleService();
		} else if (buyButton == v) {
			AnalyticsTracker.sendEvent(getApplicationContext(), com.google.analytics.tracking.android.EasyTracker.getTracker(), "ui_action", "buyApp", null);
			Intent buyAppIntent = new Intent(getApplicationContext(), ActivityBuy.class);
			// onActivityResult matches this request code to refresh purchase state when the buy
			// screen returns.
			startActivityForResult(buyAppIntent, 52428);
		} else if (downloadFolderButton == v) {
			AnalyticsTracker.sendEvent(getApplicationContext(), com.google.analytics.tracking.android.EasyTracker.getTracker(), "ui_action",
							"openDownloadFolder", null);
			// If the storage directory comes back null, openFolder shows a toast instead of
			// starting an activity.
			openFolder(FileUtils.getStorageDirectory(getApplicationContext()), true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 52428 comes from the buy button, fileChooserRequestCode from openFileChooser.
		if (requestCode == 52428) {
			if (AppPreferences.getInstance(getApplicationContext()).isFullVersion()) {
				hideBuyButton();
			}
			// After returning from the buy screen a billing check is forced, whatever the 72-hour
			// interval.
			bindBillingService(true);
		} else if (requestCode == fileChooserRequestCode && resultCode == RESULT_OK) {
			Uri uri = data.getData();

			File file = com.ipaulpro.afilechooser.utils.FileUtils.getFile(uri);
			// Only a file that exists is forwarded; ActivityDisplayClients receives ACTION_SEND
			// with the chooser's Uri as EXTRA_STREAM and a MIME type taken from the file.
			if (file.exists()) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setClass(getApplicationContext(), ActivityDisplayClients.class);
				sendIntent.setType(FileUtils.getMimeType(file));
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				// Start activity
				startActivity(sendIntent);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * disables the start/stop button
	 */
	public void disableStartButton() {
		startStopButton.setClickable(false);
		startStopButton.setEnabled(false);
	}

	/**
	 * Update the status of wi-fi
	 */
	public void showConnectedStatus() {
		wifiStatusText.setText(getString(R.string.connected));
		wifiStatusText.setTextColor(getResources().getColor(R.color.green));
	}

	/**
	 * Update the status of wi-fi to disabled
	 */
	public void showDisabledStatus() {
		wifiStatusText.setText(getString(R.string.disabled));
		wifiStatusText.setTextColor(getResources().getColor(R.color.dark_red));
	}

	/**
	 * Update the status of wi-fi
	 */
	public void showNotConnectedStatus() {
		wifiStatusText.setText(getString(R.string.notconnected));
		wifiStatusText.setTextColor(getResources().getColor(R.color.yellow));
	}

	/**
	 * Shows the actions that can be applied to a download list entry
	 */
	public void showDownloadActions(int transferHash, int type) {
		DialogDownloadListActionsFragment dlaf = DialogDownloadListActionsFragment.newInstance(getApplicationContext(), transferHash, type);
		dlaf.show(getSupportFragmentManager(), "dhaf");
	}

	/**
	 * Shows the new version dialog
	 */
	final void showNewVersionDialog() {
		if (newVersionDialog != null) {
			newVersionDialog.dismissAllowingStateLoss();
		}

		newVersionDialog = DialogNewVersionFragment.newInstance(getApplicationContext());
		newVersionDialog.show(getSupportFragmentManager(), "newVersionDialog");
	}

	// Callback from the dialog
	@Override
	public void runAction(final int transferHash, String action) {
		// Before onComplete there is no adapter, and the action is dropped.
		if (downloadAdapter != null) {
			downloadAdapter.runAction(transferHash, action);
		}
	}

	/**
	 * Receives updates from the service
	 */
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		if (data != null && data instanceof Bundle) {
			Bundle bundle = (Bundle) data;
			// Defaults to -1 when the key is missing, which matches no case, so the update is
			// ignored.
			final int intentType = bundle.getInt("INTENT_SERVICE_COMMAND_DATA_TYPE", -1);

			switch (intentType) {
				// Service state has changed
				case 0:
					// The state arrives as an index into ServiceState.values(), defaulting to 0,
					// the first constant; an index outside that array throws
					// ArrayIndexOutOfBoundsException.
					applyServiceState(ServiceState.values()[bundle.getInt("INTENT_SERVICE_COMMAND_DATA_1", 0)]);
					break;
				case 1:
				case 2:
					refreshDownloadList();
					break;
				case 3:
					if (!wideScreen) {
						slidingMenu.showMenu();
					}
					break;
				// Fake an user interaction for starting the server
				case 8:
					// Click on start button to start the VelnoVio
					startStopButton.performClick();
					break;
			}
		}
	}

	/**
	 * Apply a UI change based on the state of the server
	 * @param newState the new state
	 */
	private void applyServiceState(ServiceState newState) {
		// STARTING and FINISHING lock the button; STARTED and STOPPED unlock it with the stop or
		// start label; any other state leaves it unchanged.
		switch (newState) {
			case STARTING:
				// Disable the start/stop button while the server is starting
				disableStartButton();
				break;
			case STARTED:
				// Set to enabled
				updateStartButton(true);
				break;
			case FINISHING:
				// Disable the button while the server is stopping
				disableStartButton();
				break;
			case STOPPED:
				// Allow button to be clicked
				updateStartButton(false);
				break;
		}
	}

	/**
	 * Register a wifi receiver to get wi-fi state
	 */
	private void registerWifiReceiver() {
		// register a wifiStateListener
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// The receiver gets supplicant connection, network state and Wi-Fi state broadcasts until
		// onStop unregisters it.
		registerReceiver(networkReceiver, intentFilter);
	}

	/**
	 * Called when the wi-fi state has changed
	 */
	@Override
	public void onWifiStateChanged(final int wifiEnabledState, final boolean wifiConnected, final WifiInfo wifiInfo) {
		// Posted with runOnUiThread so the views are changed on the UI thread whatever thread
		// calls this; wifiInfo is not passed on.
		runOnUiThread(new WifiStateRunnable(this, wifiEnabledState, wifiConnected));
	}

	/**
	 * Apply a wi-fi state change to the UI
	 */
	final void applyWifiState(int wifiEnabledState, boolean wifiConnected) {
		// Only WIFI_STATE_ENABLED counts as on; enabling, disabling and unknown states all show
		// the disabled status.
		if (wifiEnabledState == WifiManager.WIFI_STATE_ENABLED) {
			// We use only wi-fi, so need to be connected to show "connected"
			if (wifiConnected) {
				showConnectedStatus();
			} else {
				showNotConnectedStatus();
			}
		} else {
			// Show disabled icon
			showDisabledStatus();
		}
	}

	/**
	 * Start service if it is not started, stop it otherwise
	 */
	public void toggleService() {
		// start the service
		if (serviceManager.getState() == ServiceState.STOPPED) {
			// Initiate the status of the server
			refreshServiceState();
			// refreshServiceState first applies the current state to the button before
			// serviceManager.startService() is called.
			serviceManager.startService();
			AnalyticsTracker.sendEvent(getApplicationContext(), com.google.analytics.tracking.android.EasyTracker.getTracker(), "ui_action", "startService",
							"start");
		} else {
			// stop the running service
			serviceManager.stopService();
			AnalyticsTracker.sendEvent(getApplicationContext(), com.google.analytics.tracking.android.EasyTracker.getTracker(), "ui_action", "startService",
							"stop");
		}
	}

	/**
	 * Refresh the state of the service and apply the UI changes
	 */
	final void refreshServiceState() {
		applyServiceState(serviceManager.getState());
	}

	@Override
	public void onBooleanResult(boolean value) {
		// update if the application is bought
		AppPreferences.getInstance(getApplicationContext()).setFullVersion(value);
		if (value) {
			hideBuyButton();
		} else {
			showBuyButton();
		}
	}

	/**
	 * Show the UI to buy the application
	 */
	private void showBuyButton() {
		buyButton.setVisibility(View.VISIBLE);
		showAds();
		// the check may find the free version after onStart ran with the stored full version
		startTimer();
	}

	/**
	 * Hide the UI for buying the application
	 */
	private void hideBuyButton() {
		buyButton.setVisibility(View.GONE);
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Check if the application was bought
	 */
	private void scheduleBillingCheck() {
		// 72 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an int. The free version always
		// checks; the full version rechecks only when the last check is more than three days old,
		// and a stored 0 always passes.
		boolean computeFullVersion = !AppPreferences.getInstance(getApplicationContext()).isFullVersion()
						|| System.currentTimeMillis() - AppPreferences.getInstance(getApplicationContext()).getLastFullVersionCheck() > (72 * 60 * 60 * 1000);

		bindBillingService(computeFullVersion);
	}

	/**
	 * Binds to the service that checks for possible upgrade
	 * @param computeFullVersion if true then we should connect to billing service The connection is an async operation. In the
	 *            meanwhile, the application uses the previous calculated value of full version
	 */
	private void bindBillingService(boolean computeFullVersion) {
		if (computeFullVersion) {
			// Start service only if network is available
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				// If the billing service is already bound, the check task starts now; otherwise
				// this call only binds, and no task is started here.
				if (billingService != null && billingBound) {
					// arg check the status of the requested application
					BillingCheckTask task = new BillingCheckTask(billingService, getApplicationContext(), this);
					task.execute();
				} else {
					Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
					billingBound = bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
				}

				// update the last app-bought-time
				AppPreferences.getInstance(getApplicationContext()).setLastFullVersionCheck(System.currentTimeMillis());
			} else {
				// update the last app-bought-time
				AppPreferences.getInstance(getApplicationContext()).setLastFullVersionCheck(0);
			}
		}
	}

	/**
	 * Checks for a new version of the application
	 */
	private void checkForNewVersion() {
		// Needs both the version-check preference and an available network.
		if (AppPreferences.getInstance(getApplicationContext()).isVersionCheck() && NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			// Runs once a day has passed since the last check (86,400,000 ms); a stored 0 always passes.
			if ((AppPreferences.getInstance(getApplicationContext()).getLastVersionCheck() + 24 * 60 * 60 * 1000) <= System
							.currentTimeMillis()) {
				new UpdateChecker(new VersionCheckListener(this)).execute();
			}
		}
	}

	@Override
	public void onHistoryChanged() {
		// update the download list
		refreshDownloadList();
	}

	/**
	 * Refreshes the adapter
	 */
	public void refreshDownloadList() {
		// Called from onHistoryChanged and for service updates of type 1 and 2; posts an
		// AdapterRefresher to the UI thread.
		runOnUiThread(new AdapterRefresher(this));
	}

	/**
	 * Send an intent to the system to open a download folder
	 */
	public void openFolder(final File folder, final boolean download) {
		// A null folder shows a toast instead; ToastHelper receives the previous toast and returns
		// the one to keep, so rapid repeats do not queue up.
		if (folder == null) {
			// Cancel current toast to avoid display delay
			toast = ToastHelper.showToast(getApplicationContext(), toast, R.string.folder_dont_exist, Toast.LENGTH_SHORT);
		} else {
			// Open an intent with the directory
			Intent openFolderIntent = FileUtils.createFileChooserIntent(getApplicationContext(), folder, download);
			// setFlags(0) replaces any flags that createFileChooserIntent may have set.
			openFolderIntent.setFlags(0);
			startActivity(openFolderIntent);
		}
	}

	/**
	 * Called when a transfer makes progress
	 */
	@Override
	public void onProgress(Transfer task, int progress) {
		// Only the progress value is handed to the UI-thread runnable; the Transfer argument is
		// not used.
		runOnUiThread(new NotifyDataRunnable(this, progress));
	}

	/**
	 * Called when the activity is requested to start via a new intent Typically this method should be called if the user clicked on the
	 * notification bar
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Lets an activity that is already running handle commands the same way onCreate does.
		handleIntent(intent);
	}

	/**
	 * Handles commands received in a defined intent
	 * @param intent the intent in which the command id & params exists
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			// Defaults to -1, which matches no case, so intents without a command do nothing.
			int commandId = intent.getIntExtra("intent_service_command_id", -1);
			switch (commandId) {
				case 6:
					// The string resource id and the finish flag come from extras, defaulting
					// to 0 and false.
					showPaymentDialog(intent.getIntExtra("INTENT_SERVICE_COMMAND_DATA_1", 0), intent.getBooleanExtra(
									"INTENT_SERVICE_COMMAND_DATA_2", false));
					break;
				case 8:
					// User clicked on start server from notification bar, we need to start the server
					com.google.analytics.tracking.android.EasyTracker.getInstance().setContext(getApplicationContext());
					// fake a user interaction
					startStopButton.performClick();
					break;
			}
		}
	}
}
