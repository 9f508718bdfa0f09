/*
 * Robolectric tests of the free and full versions and of the once-a-day new version check. Each
 * test boots the host, drives the main, buy and settings screens through shared helpers, then
 * closes what it opened and shuts the host down. Billing is swapped per test for a subclass of
 * BillingServiceStandIn: Paid reports "fullversion" as owned, and Slow holds its purchase query
 * until the test releases a latch. The version check test serves the remote version from a local
 * HTTP server and counts its reads, to show when the app asked and when it did not.
 */
package com.velnovio;

import static com.velnovio.ScreenJobsTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.*;
import android.preference.CheckBoxPreference;
import android.support.v4.app.DialogFragment;
import android.view.*;
import android.widget.*;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import com.velnovio.activity.*;
import com.velnovio.util.AppPreferences;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/** The full version and the new version check. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

	/** Play answering that the full version was bought. */
	static class Paid extends BillingServiceStandIn {
		Paid() {
			// Marks the full-version item as owned, so the app's purchase query finds it bought.
			owned.add("fullversion");
		}
	}

	/** Play answering (unpaid) once the test lets it. */
	static class Slow extends BillingServiceStandIn {
		/**
		 * Starts at one; the test counts it down to let getPurchases answer.
		 */
		final CountDownLatch answer = new CountDownLatch(1);

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			try {
				// Blocks the billing call until the latch is released or 10 s pass, then answers
				// as the base class does, so the buy screen stays in its loading state for as long
				// as the test wants.
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// getPurchases declares no checked exceptions, so an interrupt is turned into a
				// test failure.
				throw new AssertionError(e);
			}
			return super.getPurchases(apiVersion, packageName, type, token);
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.boot();
	}

	@After
	public void tearDown() {
		closeAll();
		Host.shutdown();
	}

	static ActivityMain launch() {
		return open(ActivityMain.class, null);
	}

	static AdView ad(ActivityMain main) {
		// Looks only at the direct children of the main layout and returns null when none is an
		// AdView, which is what a launch already known to be full version gives.
		ViewGroup layout = (ViewGroup) main.findViewById(R.id.activity_main_RelativeLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof AdView) {
				return (AdView) layout.getChildAt(i);
			}
		}
		return null;
	}

	static int loads(AdView ad) throws Exception {
		// Reads AdView's private load counter by reflection.
		java.lang.reflect.Field requests = AdView.class.getDeclaredField("requests");
		requests.setAccessible(true);
		return requests.getInt(ad);
	}

	@Test
	public void freeVersionShowsBuyButtonAndAdReloadedEvery30s() throws Exception {
		final ActivityMain main = launch();
		final View buy = main.findViewById(R.id.activity_main_buy_Button);
		// The buy button only becomes visible once the purchase query has answered unpaid.
		until(() -> buy.getVisibility() == View.VISIBLE);
		assertFalse(AppPreferences.getInstance(Host.app()).isFullVersion());
		final AdView ad = ad(main);
		assertEquals(View.VISIBLE, ad.getVisibility());
		until(() -> loads(ad) == 1);
		// Timed from when the first load is seen, so period measures the gap between the first
		// load and the reload.
		long first = System.currentTimeMillis();
		// Sleeps in real time and idles after each second so the app's reload timer can fire; it
		// stops at the second load or after 50 tries, and a reload at about 30 s gives a period
		// inside the 28 to 33 s window.
		for (int i = 0; i < 50 && loads(ad) < 2; i++) {
			Thread.sleep(1000);
			idle();
		}
		long period = System.currentTimeMillis() - first;
		assertEquals(2, loads(ad));
		assertTrue("reloaded after " + period, period > 28000 && period < 33000);
	}

	@Test
	public void fullVersionHidesBuyButtonAndAd() throws Exception {
		// Cleared first so the full version can only come from the Paid billing answer.
		AppPreferences.getInstance(Host.app()).setFullVersion(false);
		Host.billing(new Paid());
		ActivityMain main = launch();
		final View buy = main.findViewById(R.id.activity_main_buy_Button);
		until(() -> buy.getVisibility() == View.GONE);
		assertTrue(AppPreferences.getInstance(Host.app()).isFullVersion());
		assertEquals(View.GONE, ad(main).getVisibility());
		// A second launch, with the preference now set, hides the button at once and adds no
		// AdView at all.
		ActivityMain next = launch();
		assertEquals(View.GONE, next.findViewById(R.id.activity_main_buy_Button).getVisibility());
		assertNull(ad(next));
	}

	@Test
	public void buyScreenLoadsThenRefusedPurchaseShowsError() throws Exception {
		AppPreferences.getInstance(Host.app()).setFullVersion(false);
		ActivityMain main = launch();
		// Installed after the main screen launched, so the query that is held is the buy screen's.
		Slow billing = (Slow) Host.billing(new Slow());
		main.findViewById(R.id.activity_main_buy_Button).performClick();
		// The buy click starts ActivityBuy for a result; that same intent opens the screen under
		// test.
		Intent intent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		final ActivityBuy buyScreen = open(ActivityBuy.class, intent);
		final Button next = (Button) buyScreen.findViewById(R.id.activity_buy_Button_next);
		assertEquals(buyScreen.getString(R.string.activity_buy_loading), next.getText().toString());
		assertFalse(next.isEnabled());
		// Lets the held query answer unpaid, which enables the button with the label "Buy".
		billing.answer.countDown();
		until(() -> next.isEnabled());
		assertEquals("Buy", next.getText().toString());
		// The purchase fails: the screen shows its error text, disables the button and leaves the
		// full-version flag false.
		next.performClick();
		final TextView message = (TextView) buyScreen.findViewById(R.id.activity_buy_TextView);
		until(() -> message.getText().toString().equals(buyScreen.getString(R.string.activity_buy_error)));
		assertFalse(next.isEnabled());
		assertFalse(AppPreferences.getInstance(Host.app()).isFullVersion());
	}

	static AlertDialog dialog() {
		// Idles first so a dialog that was posted to the main thread is showing before it is
		// fetched.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String press(AlertDialog dialog, int which) {
		// The label is read before the click, so callers can check both which button was pressed
		// and what it said.
		String label = dialog.getButton(which).getText().toString();
		dialog.getButton(which).performClick();
		idle();
		return label;
	}

	@Test
	public void backWhileServerRunsInFreeVersionAsksToBuy() throws Exception {
		AppPreferences.getInstance(Host.app()).setFullVersion(false);
		ActivityMain main = launch();
		// Starts the server from the main screen; the pump lets the start complete before back is
		// pressed.
		main.findViewById(R.id.activity_main_button_start_stop_service).performClick();
		Host.pump();
		main.onBackPressed();
		assertEquals("Running in the background is only available in the full version. Buy it now?",
				Shadows.shadowOf(dialog()).getMessage().toString());
		assertFalse(main.isFinishing());
		assertEquals("Buy", press(dialog(), DialogInterface.BUTTON_POSITIVE));
		assertEquals(ActivityBuy.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// A second back shows the prompt again, and "Quit" finishes the screen.
		main.onBackPressed();
		assertEquals("Quit", press(dialog(), DialogInterface.BUTTON_NEGATIVE));
		assertTrue(main.isFinishing());
		ActivityMain again = launch();
		again.onBackPressed();
		// On the main screen, cancelling the back prompt also finishes it, unlike the
		// service-asked prompt further down.
		dialog().cancel(); // back or a touch outside the prompt
		idle();
		assertTrue(again.isFinishing());

		// a full-version feature asked for by the service: cancel keeps the screen
		Intent asked = new Intent(Host.app(), ActivityMain.class)
				.putExtra("intent_service_command_id", 6).putExtra("INTENT_SERVICE_COMMAND_DATA_1", R.string.dialog_buy_download_folder);
		// Command 6 with a string resource as its data makes the main screen show the buy prompt
		// for that feature.
		ActivityMain other = open(ActivityMain.class, asked);
		AlertDialog dialog = dialog();
		assertEquals("Receiving folders is only available in the full version. Buy it now?", Shadows.shadowOf(dialog).getMessage().toString());
		assertEquals("Cancel", press(dialog, DialogInterface.BUTTON_NEGATIVE));
		assertFalse(dialog.isShowing());
		assertFalse(other.isFinishing());
		// Reopened to check that cancelling this prompt, like "Cancel", closes only the dialog.
		other = open(ActivityMain.class, asked);
		dialog = dialog();
		dialog.cancel();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(other.isFinishing());
	}

	@Test
	public void autoStartDisabledInFreeVersion() throws Exception {
		AppPreferences.getInstance(Host.app()).setFullVersion(false);
		ActivitySettings settings = settings();
		CheckBoxPreference autoStart = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.key_auto_start));
		// In the free version the auto-start box is disabled and its summary says so; the click
		// must leave the preference off.
		assertFalse(autoStart.isEnabled());
		assertEquals(settings.getString(R.string.full_version_required), autoStart.getSummary());
		click(settings, R.string.key_auto_start);
		assertFalse(AppPreferences.getInstance(Host.app()).isAutoStart());
	}

	/** Launches the main screen, waits for the tasks it queued (the version check among them), returns the new-version dialog. */
	static AlertDialog checked() throws Exception {
		ActivityMain main = launch();
		settle();
		// Returns null when no "newVersionDialog" fragment was added, that is, when nothing was
		// offered.
		DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("newVersionDialog");
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	static void setting(int key, boolean on) {
		// Writes straight into the default preferences file (package name plus "_preferences") and
		// commits synchronously, so the next launch reads the value.
		Host.app().getSharedPreferences(Host.app().getPackageName() + "_preferences", 0).edit().putBoolean(Host.app().getString(key), on).commit();
	}

	@Test
	public void newVersionCheckOfferedOnceADay() throws Exception {
		final AtomicInteger reads = new AtomicInteger();
		// A one-element array, so the handler lambda sees each new version the test sets.
		final String[] version = { "2" };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/version_android", exchange -> {
			reads.incrementAndGet();
			byte[] body = (version[0] + "\nFixes\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			AppPreferences prefs = AppPreferences.getInstance(Host.app());
			// The remote 2 is newer than the installed version, so the first launch reads once and
			// offers the update.
			AlertDialog dialog = checked();
			assertEquals(1, reads.get());
			assertEquals(Host.app().getString(R.string.dialog_new_version), Shadows.shadowOf(dialog).getMessage().toString());
			assertEquals("Yes", press(dialog, DialogInterface.BUTTON_POSITIVE));
			assertEquals("market://details?id=com.velnovio", started().getDataString());
			assertFalse(dialog.isShowing());

			// Same day: no read and no dialog; reads is still 1 here and becomes 2 only with the
			// next check.
			assertNull(checked()); // not again the same day
			// Moves the last check a day and a second back, for example to now minus 86,401,000
			// ms, so the next launch checks again.
			prefs.setLastVersionCheck(System.currentTimeMillis() - 24 * 60 * 60 * 1000 - 1000);
			dialog = checked();
			assertEquals("No", press(dialog, DialogInterface.BUTTON_NEGATIVE));
			assertFalse(dialog.isShowing());
			assertNull(started());
			assertEquals(2, reads.get());

			// A remote version equal to the installed release is not offered, but is offered to an
			// installed "1.1 beta"; a lower one is never offered.
			version[0] = "1"; // the same version is offered only to a beta
			prefs.setLastVersionCheck(0);
			assertNull(checked());
			PackageInfo installed = Shadows.shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo("com.velnovio");
			installed.versionName = "1.1 beta";
			prefs.setLastVersionCheck(0);
			assertTrue(checked().isShowing());
			version[0] = "0";
			prefs.setLastVersionCheck(0);
			assertNull(checked());
			version[0] = "2 beta"; // not a number: nothing offered, the check still recorded
			prefs.setLastVersionCheck(0);
			assertNull(checked());
			assertTrue(prefs.getLastVersionCheck() > 0);
			assertEquals(6, reads.get());

			// With the setting off, and then with no active network, the check is skipped, so the
			// count stays at six.
			prefs.setLastVersionCheck(0); // not with the setting off, nor without network
			setting(R.string.key_version_check, false);
			checked();
			setting(R.string.key_version_check, true);
			Shadows.shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			checked();
			assertEquals(6, reads.get());
		} finally {
			// Stopped in finally so port 80 is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
