/*
 * Drives the app's server through Robolectric from each way it can be started or stopped: the main
 * screen's button, the foreground notification's action, the home-screen widget, the boot
 * broadcast, the restart and register alarms, and Wi-Fi broadcasts. The tests then check the
 * service state, the UI, alarms, receivers and real sockets. Every test runs between Host.boot and
 * Host.shutdown. After each step that hands work to the service, a test calls Host.pump before
 * asserting, and it reads the live service through Host.service. Private helpers find scheduled
 * alarms by intent action, count registered receivers by class, send Wi-Fi broadcasts and poll the
 * network manager until it runs.
 */
package com.velnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnovio.activity.ActivityMain;
import com.velnovio.provider.WidgetProvider;
import com.velnovio.receiver.AlarmReceiver;
import com.velnovio.receiver.RestartReceiver;
import com.velnovio.service.ServiceHelper;
import com.velnovio.service.ServiceState;
import com.velnovio.transfer.NetworkManager;
import com.velnovio.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;

/** Running the server: main screen, notification, widget, boot, restart checks and Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	/**
	 * Each test begins from a freshly booted host, so service state, alarms and receivers from
	 * earlier tests do not carry over.
	 */
	@Before
	public void setUp() throws Exception {
		Host.boot();
	}

	/**
	 * Runs after every test, whether it passed or failed, so the next test starts again from
	 * Host.boot.
	 */
	@After
	public void tearDown() {
		Host.shutdown();
	}

	@Test
	public void startAndStopFromMainScreen() throws Exception {
		// setup() takes the activity through create, start and resume before the button is read,
		// and the pump lets anything the screen asks of the service settle.
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		Host.pump();
		Button button = (Button) controller.get().findViewById(R.id.activity_main_button_start_stop_service);
		assertEquals("Start", button.getText().toString());

		// The first click starts the server, and the checks cover the state, the button's text and
		// red background, and a real TCP connection to the port the host reports.
		button.performClick();
		Host.pump();
		assertEquals(ServiceState.STARTED, Host.service.get().getState());
		assertTrue(button.isEnabled());
		assertEquals(controller.get().getString(R.string.stop_service), button.getText().toString());
		assertEquals(R.drawable.button_red, Shadows.shadowOf(button.getBackground()).getCreatedFromResId());
		int port = Host.tcpPort();
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
		}
		assertTrue(Shadows.shadowOf(Host.service.get()).isForegroundStopped() == false);
		// The announcer thread is read by reflection from the private field udpSenderThread while
		// the server runs, so the same Thread object can be joined after the stop.
		java.lang.reflect.Field field = NetworkManager.class.getDeclaredField("udpSenderThread");
		field.setAccessible(true);
		Thread announcer = (Thread) field.get(NetworkManager.getInstance(Host.service.get()));

		// The second click stops the server, and Host.service stays non-null and reports STOPPED,
		// unlike the widget path where it becomes null.
		button.performClick();
		Host.pump();
		assertEquals(ServiceState.STOPPED, Host.service.get().getState());
		assertEquals(controller.get().getString(R.string.start_service), button.getText().toString());
		assertFalse(NetworkManager.getInstance(Host.service.get()).isRunning());
		announcer.join(5000); // the announcer was shut down too
		// join waits at most 5000 ms, so this fails if the announcer outlives that wait.
		assertFalse(announcer.isAlive());
		controller.pause().stop().destroy();
	}

	@Test
	public void stopActionOfNotificationStopsServer() throws Exception {
		ActivityController<ActivityMain> controller = startFromMainScreen();
		// The last foreground notification must carry Stop as its first action, and sending that
		// PendingIntent directly does what a tap on the action would do.
		Notification notification = shadowOf(Host.service.get()).getLastForegroundNotification();
		assertEquals("Stop", notification.actions[0].title.toString());

		notification.actions[0].actionIntent.send();
		Host.pump();
		assertEquals(ServiceState.STOPPED, Host.service.get().getState());
		assertFalse(NetworkManager.getInstance(Host.service.get()).isRunning());
		assertEquals("Start", ((Button) controller.get().findViewById(R.id.activity_main_button_start_stop_service)).getText().toString());
		// Stopping through the notification must also end the foreground state, which stays active
		// while the server runs in startAndStopFromMainScreen.
		assertTrue(shadowOf(Host.service.get()).isForegroundStopped());
		controller.pause().stop().destroy();
	}

	@Test
	public void widgetShowsStateAndClickTogglesServerInFullVersion() throws Exception {
		// In the full version a widget click toggles the server directly instead of opening the
		// main screen.
		AppPreferences.getInstance(Host.app()).setFullVersion(true);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
		// createWidget runs WidgetProvider's update for the new id, and with no server running the
		// widget must show widget_disabled.
		int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		Host.pump();
		assertEquals(R.drawable.widget_disabled, widgetImage(widget));

		widgets.getViewFor(widget).findViewById(R.id.widget_ImageView).performClick();
		Host.pump();
		assertEquals(ServiceState.STARTED, Host.service.get().getState());
		// The network manager is captured while the service exists, because after the widget stops
		// the server Host.service is null and cannot be asked.
		NetworkManager network = NetworkManager.getInstance(Host.service.get());
		assertEquals(R.drawable.widget, widgetImage(widget));
		// A widget added while the server runs must show the running image at once, not only after
		// the next toggle.
		int added = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		Host.pump();
		assertEquals(R.drawable.widget, widgetImage(added));

		widgets.getViewFor(widget).findViewById(R.id.widget_ImageView).performClick();
		Host.pump();
		assertNull(Host.service);
		assertEquals(R.drawable.widget_disabled, widgetImage(widget));
		assertFalse(network.isRunning());
	}

	@Test
	public void widgetClickInFreeVersionOpensMainScreenWhichStartsServer() throws Exception {
		AppPreferences.getInstance(Host.app()).setFullVersion(false);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
		int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		Host.pump();
		widgets.getViewFor(widget).findViewById(R.id.widget_ImageView).performClick();
		Host.pump();
		// In the free version the click does not start the server; the service is left STOPPED and
		// the main screen is opened instead.
		assertEquals(ServiceState.STOPPED, Host.service.get().getState());
		Intent open = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
		assertEquals(8, open.getIntExtra("intent_service_command_id", -1));

		// Building the activity from the very intent the widget sent, which carries 8 under
		// intent_service_command_id, is what starts the server and turns the widget image back to
		// running.
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, open).setup();
		Host.pump();
		assertEquals(ServiceState.STARTED, Host.service.get().getState());
		assertEquals(R.drawable.widget, widgetImage(widget));
		controller.pause().stop().destroy();
	}

	@Test
	public void bootStartsServerOnlyWithAutoStart() throws Exception {
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Without the auto-start preference, a boot broadcast starts no service.
		assertNull(shadowOf(Host.app()).peekNextStartedService());

		// commit() writes synchronously, so the preference is set before the second boot
		// broadcast.
		android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putBoolean(Host.app().getString(R.string.key_auto_start), true).commit();
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Host.pump();
		assertEquals(ServiceState.STARTED, Host.service.get().getState());
		assertTrue(NetworkManager.getInstance(Host.service.get()).isRunning());
	}

	@Test
	public void restartCheckRestartsWantedServerAfterItDied() throws Exception {
		ActivityController<ActivityMain> controller = startFromMainScreen();
		// Starting from the main screen records in AppPreferences that the server is wanted and
		// schedules the restart alarm every 60 * 60 * 1000 = 3,600,000 ms.
		assertTrue(AppPreferences.getInstance(Host.app()).isServiceStatus());
		ShadowAlarmManager.ScheduledAlarm restart = alarm("com.velnovio.ACTION_RESTART");
		assertEquals(60 * 60 * 1000, restart.interval);
		// A count other than 1 would mean the RestartReceiver was not registered, or was
		// registered more than once.
		assertEquals(1, receivers(RestartReceiver.class));
		restart.operation.send(); // still running: nothing to do
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		controller.pause().stop().destroy();

		Host.shutdown(); // the system ended the process's service
		// With the wanted flag still true, the same PendingIntent now starts a new service whose
		// network runs.
		restart.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Host.pump();
		assertEquals(ServiceState.STARTED, Host.service.get().getState());
		assertTrue(NetworkManager.getInstance(Host.service.get()).isRunning());

		// A new main screen stops the restarted server, and the stop clears the wanted flag,
		// unregisters the RestartReceiver and removes the alarm.
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		Host.pump();
		controller.get().findViewById(R.id.activity_main_button_start_stop_service).performClick();
		Host.pump();
		assertEquals(ServiceState.STOPPED, Host.service.get().getState());
		assertFalse(AppPreferences.getInstance(Host.app()).isServiceStatus());
		assertEquals(0, receivers(RestartReceiver.class));
		assertNull(alarm("com.velnovio.ACTION_RESTART"));
		controller.pause().stop().destroy();
	}

	@Test
	public void restartCheckCancelsItselfWhenServerNotWanted() throws Exception {
		// The server is started through ServiceHelper rather than the screen, then the service is
		// ended and the wanted flag cleared by hand.
		ServiceHelper.getInstance(Host.app()).startService();
		Host.pump();
		ShadowAlarmManager.ScheduledAlarm restart = alarm("com.velnovio.ACTION_RESTART");
		Host.shutdown();
		AppPreferences.getInstance(Host.app()).setServiceStatus(false);

		// Firing the alarm now starts nothing and removes both its receiver and the alarm itself.
		restart.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(Host.app()).peekNextStartedService());
		assertEquals(0, receivers(RestartReceiver.class));
		assertNull(alarm("com.velnovio.ACTION_RESTART"));
	}

	@Test
	public void registerAlarmAnnouncesRunningServerAgain() throws Exception {
		ServiceHelper.getInstance(Host.app()).startService(); // no Wi-Fi network yet: the start announces nothing
		Host.pump();
		Host.tcpPort();
		// The register alarm repeats every 15 * 60 * 1000 = 900,000 ms, with exactly one
		// AlarmReceiver registered for it.
		ShadowAlarmManager.ScheduledAlarm register = alarm("com.velnovio.ACTION_REGISTER");
		assertEquals(15 * 60 * 1000, register.interval);
		assertEquals(1, receivers(AlarmReceiver.class));
		// The peer joins the group before the alarm fires so the announcement is not missed, and
		// setSoTimeout makes receive throw after 5000 ms instead of blocking if nothing arrives.
		try (MulticastSocket peer = new MulticastSocket(60111)) {
			peer.joinGroup(InetAddress.getByName("227.113.113.0"));
			peer.setSoTimeout(5000);
			register.operation.send();
			shadowOf(Looper.getMainLooper()).idle();
			Host.pump();
			// getLength limits decoding to the bytes actually received, so unused space in the
			// 64-byte buffer does not enter the string.
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			peer.receive(packet);
			assertEquals("velnovio announce", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		}

		// Stopping through ServiceHelper removes the register alarm and unregisters its receiver.
		ServiceHelper.getInstance(Host.app()).stopService();
		Host.pump();
		assertNull(alarm("com.velnovio.ACTION_REGISTER"));
		assertEquals(0, receivers(AlarmReceiver.class));
	}

	@Test
	public void mainScreenShowsWifiStatus() throws Exception {
		// Each step sets the Wi-Fi state and the connected network name, null meaning none, then
		// broadcasts. Enabled with a network must read connected in green, disabled in dark red,
		// and enabled without a network notconnected in yellow.
		Host.wifi(WifiManager.WIFI_STATE_ENABLED, "\"home\"");
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		Host.pump();
		TextView status = (TextView) controller.get().findViewById(R.id.activity_main_info_wifi_TextView_status);
		assertStatus(status, R.string.connected, R.color.green);

		Host.wifi(WifiManager.WIFI_STATE_DISABLED, null);
		wifiBroadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_DISABLED);
		assertStatus(status, R.string.disabled, R.color.dark_red);

		Host.wifi(WifiManager.WIFI_STATE_ENABLED, null);
		wifiBroadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_ENABLED);
		assertStatus(status, R.string.notconnected, R.color.yellow);

		// No broadcast is sent while the screen is stopped, yet the status must be right after
		// start and resume, so the screen reads the Wi-Fi state again when it returns.
		controller.pause().stop();
		Host.wifi(WifiManager.WIFI_STATE_ENABLED, "\"home\"");
		controller.start().resume();
		assertStatus(status, R.string.connected, R.color.green);
		controller.pause().stop().destroy();
	}

	@Test
	public void serviceStopsNetworkWithoutWifiAndRestartsWhenBack() throws Exception {
		Host.wifi(WifiManager.WIFI_STATE_ENABLED, "\"home\"");
		ActivityController<ActivityMain> controller = startFromMainScreen();
		NetworkManager network = NetworkManager.getInstance(Host.service.get());

		// Losing Wi-Fi stops the network but leaves the service STARTED, so the service can bring
		// the network back later.
		Host.wifi(WifiManager.WIFI_STATE_DISABLED, null);
		wifiBroadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_DISABLED);
		assertFalse(network.isRunning());
		assertEquals(ServiceState.STARTED, Host.service.get().getState());

		Host.wifi(WifiManager.WIFI_STATE_ENABLED, "\"home\"");
		// Passing -1 sends the network-state broadcast without a Wi-Fi state extra.
		wifiBroadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION, -1);
		assertFalse(network.isRunning()); // only after 5 s
		// 100 tenths allow up to 10 s for the delayed restart, after which a TCP connection must
		// succeed and still only one AlarmReceiver may be registered.
		assertTrue(waitRunning(network, 100));
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", Host.tcpPort()), 2000);
		}
		assertEquals(1, receivers(AlarmReceiver.class));
		controller.pause().stop().destroy();
	}

	@Test
	public void wifiLostWhileEnabledStopsNetworkAndNoRestartOnceServerStopped() throws Exception {
		Host.wifi(WifiManager.WIFI_STATE_ENABLED, "\"home\"");
		ServiceHelper.getInstance(Host.app()).startService();
		Host.pump();
		NetworkManager network = NetworkManager.getInstance(Host.service.get());
		// Wi-Fi stays enabled but loses its network, and that alone must stop the network.
		Host.wifi(WifiManager.WIFI_STATE_ENABLED, null);
		wifiBroadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION, -1);
		assertFalse(network.isRunning());

		Host.wifi(WifiManager.WIFI_STATE_ENABLED, "\"home\"");
		wifiBroadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION, -1);
		// The service is stopped right after the network returns, before the delayed restart, and
		// waiting 65 tenths, 6.5 s, then shows that no restart happens.
		ServiceHelper.getInstance(Host.app()).stopService();
		Host.pump();
		assertFalse(waitRunning(network, 65)); // past the 5 s delay
	}

	/**
	 * Builds the main screen, clicks start and asserts STARTED; the caller gets the controller and
	 * is expected to destroy it.
	 */
	private ActivityController<ActivityMain> startFromMainScreen() {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		Host.pump();
		controller.get().findViewById(R.id.activity_main_button_start_stop_service).performClick();
		Host.pump();
		assertEquals(ServiceState.STARTED, Host.service.get().getState());
		return controller;
	}

	private static int widgetImage(int widget) {
		// Returns the drawable resource id that the given widget's ImageView image was created
		// from.
		ImageView image = (ImageView) shadowOf(AppWidgetManager.getInstance(Host.app())).getViewFor(widget).findViewById(R.id.widget_ImageView);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent holds an intent with the given action,
	 * or null when none matches, as after a cancel.
	 */
	private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Counts registered receivers that are instances of type, so 0 shows unregistration and 1 a
	 * single registration.
	 */
	private static int receivers(Class<?> type) {
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers()) {
			count += type.isInstance(wrapper.getBroadcastReceiver()) ? 1 : 0;
		}
		return count;
	}

	private static void wifiBroadcast(String action, int state) {
		Intent intent = new Intent(action);
		// A negative state leaves out EXTRA_WIFI_STATE, as for NETWORK_STATE_CHANGED_ACTION, and
		// idling the main looper delivers the broadcast before the caller asserts.
		if (state >= 0) {
			intent.putExtra(WifiManager.EXTRA_WIFI_STATE, state);
		}
		Host.app().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertStatus(TextView status, int text, int color) {
		// The expected text and color are resolved from resources, so the check follows whatever
		// the resource files define.
		assertEquals(Host.app().getString(text), status.getText().toString());
		assertEquals(Host.app().getResources().getColor(color), status.getCurrentTextColor());
	}

	/** Polls up to tenths / 10 s, running what the service posts to the main thread, for the network to run. */
	private static boolean waitRunning(NetworkManager network, int tenths) throws InterruptedException {
		// isRunning is tested before each sleep, so the loop returns at once when the network
		// already runs, and with tenths of 0 it only reports the current state. Idling the main
		// looper on each round runs the work the service posted.
		for (int i = 0; i < tenths && !network.isRunning(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return network.isRunning();
	}
}
