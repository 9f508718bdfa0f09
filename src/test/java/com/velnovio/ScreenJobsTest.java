/*
 * Robolectric tests that drive the download list on the main screen, the settings screen and the
 * known-devices screen through their real views. Each test boots Host in setUp, and tearDown shuts
 * it down after closeAll has destroyed every screen opened through open; the static opened list
 * carries the controllers between those two calls. Background loads and saves run on
 * AsyncTask.SERIAL_EXECUTOR. So settle queues a latch behind them to wait for them, and busy
 * queues a blocking task to hold back later ones. Stored lists are files holding one serialized
 * LinkedList, written by save and read by saved, and rows and dialogs are turned into strings by
 * row and act so that asserts compare text.
 */
package com.velnovio;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.preference.*;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.velnovio.activity.*;
import com.velnovio.download.*;
import com.velnovio.model.*;
import com.velnovio.service.ServiceHelper;
import com.velnovio.util.*;
import com.slidingmenu.lib.SlidingMenu;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;

/** The download list, the settings and the known devices. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

	@Before
	public void setUp() throws Exception {
		Host.boot();
	}

	@After
	public void tearDown() {
		closeAll();
		// closeAll runs first so every screen is paused, stopped and destroyed before the host
		// goes down.
		Host.shutdown();
	}

	/**
	 * Static so the static helpers can reach it; closeAll empties it after each test so
	 * controllers never carry over to the next one.
	 */
	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Opens a screen as Android does; closeAll stops and destroys it at the end of the test. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume, as a launch on a device
		// would.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	static void closeAll() {
		for (ActivityController<?> controller : opened) {
			// Steps down in lifecycle order; calling destroy straight from resumed would skip the
			// pause and stop callbacks.
			controller.pause().stop().destroy();
		}
		opened.clear();
	}

	static void idle() {
		// Runs every task already posted to the main looper, including AsyncTask result callbacks.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 400 times with a 25 ms sleep, so it gives up after roughly 10 seconds plus idle
	 * time. Any exception thrown by the condition counts as not yet. This lets conditions read a
	 * file that is not written yet or cast a null intent.
	 */
	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			idle();
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Consumes the next recorded started activity; null when none was started, which is how a tap
	 * that opens nothing is detected.
	 */
	static Intent started() {
		return Shadows.shadowOf(Host.app()).getNextStartedActivity();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the background tasks queued so far (loads, saves, checks) are done. */
	static void settle() throws Exception {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// The serial executor runs one task at a time in queue order, so this countdown only runs
		// after every task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
		// The finished tasks may have posted results to the main thread; idling runs them.
		idle();
	}

	/** Holds up the background tasks queued after this (loads, saves) until the latch is counted down. */
	static java.util.concurrent.CountDownLatch busy() {
		java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
		// This task occupies the single serial lane, so anything queued after it waits until
		// countDown or the 10 second timeout.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await(10, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// let go
			}
		});
		return busy;
	}

	static void save(String name, Object... entries) throws Exception {
		// Waits for queued background saves first, so that one finishing late cannot overwrite the
		// file written here.
		settle();
		// Mode 0 is MODE_PRIVATE, which replaces any existing file.
		try (ObjectOutputStream out = new ObjectOutputStream(Host.app().openFileOutput(name, 0))) {
			// The entries are wrapped in a LinkedList because saved reads one back as that type.
			out.writeObject(new LinkedList<Object>(Arrays.asList(entries)));
		}
	}

	static LinkedList<?> saved(String name) throws Exception {
		// Throws when the file does not exist yet; inside until that counts as not yet.
		try (ObjectInputStream in = new ObjectInputStream(Host.app().openFileInput(name))) {
			return (LinkedList<?>) in.readObject();
		}
	}

	static File file(String name, int size) throws Exception {
		File file = new File(Host.app().getFilesDir(), name);
		// The file is filled with size zero bytes, so 2048 makes a 2 KB entry in the row text.
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	static ActivityMain main() throws Exception {
		final ActivityMain main = open(ActivityMain.class, null);
		Host.pump();
		// The list only becomes visible once the stored history has loaded, so this waits for
		// loading to finish.
		until(() -> list(main).getVisibility() == View.VISIBLE);
		return main;
	}

	static ListView list(Activity screen) {
		// One helper serves both list screens by choosing the list id from the screen type.
		return (ListView) screen.findViewById(screen instanceof ActivityMain ? R.id.downloadlist_listView : R.id.activity_manage_servers_ListView);
	}

	/** What a row shows: its texts and icon. */
	static String row(Activity screen, int position) {
		ListView list = list(screen);
		// A fresh row is built with no view to recycle, so it reflects the current adapter data
		// only.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		StringBuilder shown = new StringBuilder();
		// Walks the tree depth first, appending each text and each image's resource id followed by
		// '|'. For example, an audio icon, "song.mp3" and "40%" give "<audio id>|song.mp3|40%|",
		// and an empty text adds just "|".
		for (View view : all(row)) {
			if (view instanceof TextView) {
				shown.append(((TextView) view).getText()).append('|');
			} else if (view instanceof ImageView) {
				shown.append(Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()).append('|');
			}
		}
		return shown.toString();
	}

	static List<View> all(View view) {
		// Pre-order: the view itself first, then each child's subtree in child order.
		List<View> views = new ArrayList<View>(Collections.singletonList(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			views.addAll(all(((ViewGroup) view).getChildAt(i)));
		}
		return views;
	}

	static Intent tap(Activity screen, int position) {
		// The position is also passed as the row id.
		list(screen).performItemClick(null, position, position);
		idle();
		return started();
	}

	/** Taps or long-presses a row, then picks the action with this label; returns the labels offered. */
	static List<String> act(Activity screen, int position, boolean longPress, String action) {
		ListView list = list(screen);
		if (longPress) {
			// The long-click listener is called directly with no row view, which is enough for the
			// screen to open its action dialog.
			list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		} else {
			list.performItemClick(null, position, position);
		}
		idle();
		// Labels are read from the dialog's own list adapter in display order; the one clicked is
		// found by its text.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			labels.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		Shadows.shadowOf(dialog).clickOnItem(labels.indexOf(action));
		idle();
		return labels;
	}

	static String clipboard() {
		return ((ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	@Test
	public void downloadListShowsOpensAndActsOnEntries() throws Exception {
		// Transfer arguments as the rows show them: a third argument of 40 shows "40%", while -1
		// shows a file's size or nothing for a folder. A last argument of 1 shows "Text :" and 6
		// shows "Link :".
		Device pc = new Device("uid-1", "PC", "W", 4);
		File photo = file("photo.jpg", 2048);
		File folder = new File(Host.app().getFilesDir(), "Holiday");
		folder.mkdirs();
		save("downloadhistory", new Transfer(pc, file("song.mp3", 10), 40, 10, 0), new Transfer(pc, photo, -1, 10, 0),
				new Transfer(pc, folder, -1, 12, 0), new Transfer(pc, "hello there", -1, 13, 1), new Transfer(pc, "example.org/page", -1, 14, 6));
		ActivityMain main = main();
		// The empty-list message is hidden because five entries were loaded.
		assertEquals(View.GONE, main.findViewById(R.id.downloadlist_textView).getVisibility());
		assertEquals(5, list(main).getAdapter().getCount());
		assertEquals(R.drawable.audio + "|song.mp3|40%|", row(main, 0));
		assertEquals(R.drawable.image + "|photo.jpg|2 KB|", row(main, 1));
		assertEquals(R.drawable.folder + "|Holiday||", row(main, 2));
		assertEquals(R.drawable.text + "|Text : hello there||", row(main, 3));
		assertEquals(R.drawable.url + "|Link : example.org/page||", row(main, 4));

		// Tapping a file opens it with ACTION_VIEW, and a folder gets the DISPLAY_FOLDER extra.
		Intent opened = tap(main, 1);
		assertEquals(Intent.ACTION_VIEW + " " + photo.getPath(), opened.getAction() + " " + opened.getData().getPath());
		Intent browsed = tap(main, 2);
		assertEquals(folder.getPath(), browsed.getData().getPath());
		assertTrue(browsed.getBooleanExtra("DISPLAY_FOLDER", false));
		// A text row starts no screen; its text goes to the clipboard instead.
		assertNull(tap(main, 3));
		assertEquals("hello there", clipboard());
		assertEquals("http://example.org/page", tap(main, 4).getDataString());
		Shadows.shadowOf(Host.app()).checkActivities(true); // no app can open it
		tap(main, 1);
		assertEquals(main.getString(R.string.toast_no_app_found), toast());
		Shadows.shadowOf(Host.app()).checkActivities(false);

		// A long press on a file row offers five actions.
		assertEquals(Arrays.asList("Open", "Open folder", "Remove from list", "Delete file", "Share"), act(main, 1, true, "Open"));
		assertEquals(photo.getPath(), started().getData().getPath());
		act(main, 1, true, "Open folder");
		assertEquals(photo.getParent(), started().getData().getPath());
		act(main, 1, true, "Share");
		assertEquals(Uri.fromFile(photo), ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
		// Deleting the file also drops its entry, so the later rows move up: position 2 is now the
		// text and position 3 the link.
		act(main, 1, true, "Delete file");
		assertEquals(main.getString(R.string.file_deleted), toast());
		assertFalse(photo.exists());
		// The link row offers no file actions; Copy puts the link text on the clipboard.
		assertEquals(Arrays.asList("Copy", "Remove from list", "Share"), act(main, 3, true, "Copy"));
		assertEquals("example.org/page", clipboard());
		act(main, 2, true, "Share");
		assertEquals("hello there", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		act(main, 2, true, "Remove from list");
		assertEquals(main.getString(R.string.deleted_from_downloadlist), toast());
		// Five entries, minus the deleted photo and the removed text, leave three.
		assertEquals(3, list(main).getAdapter().getCount());
		assertTrue(row(main, 2).contains("Link : example.org/page"));

		main.findViewById(R.id.downloadlist_Button_download_folder).performClick();
		File storage = new File(started().getData().getPath());
		// The download folder button opens the "velnovio" folder on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "velnovio"), storage);
		storage.delete();
		// A plain file now sits at that path, so the folder cannot be made there.
		assertTrue(storage.createNewFile()); // no folder can be made there
		main.findViewById(R.id.downloadlist_Button_download_folder).performClick();
		assertNull(started());
		assertEquals(main.getString(R.string.folder_dont_exist), toast());
	}

	@Test
	public void downloadListKeptAcrossRestartsNewestFirstAtMost20() throws Exception {
		final ActivityMain main = main();
		// The history starts empty, so the empty-list message shows.
		assertEquals(View.VISIBLE, main.findViewById(R.id.downloadlist_textView).getVisibility());
		Device pc = new Device("uid-1", "PC", "W", 4);
		DownloadHistory history = DownloadHistory.getInstance(Host.app());
		// 23 adds: one file, texts 0 to 20, then again.txt twice. The duplicate leaves 22 distinct
		// entries. The cap keeps the newest 20: again.txt, then text 20 down to text 2. gone.txt,
		// text 0 and text 1 are dropped.
		history.addToHistory(new Transfer(pc, file("gone.txt", 1), -1, 10, 0));
		for (int i = 0; i <= 20; i++) {
			history.addToHistory(new Transfer(pc, "text " + i, -1, 13, 1));
		}
		File again = file("again.txt", 1);
		history.addToHistory(new Transfer(pc, again, -1, 10, 0));
		history.addToHistory(new Transfer(pc, again, -1, 10, 0)); // replaces the older entry of the same file
		until(() -> list(main).getAdapter().getCount() == 20);
		assertEquals(View.GONE, main.findViewById(R.id.downloadlist_textView).getVisibility());
		// The "|" after "text 2" keeps it from matching "text 20".
		assertTrue(row(main, 0).contains("again.txt") && row(main, 1).contains("text 20|") && row(main, 19).contains("text 2|"));

		// Waits until the full list is on disk before shutting down, so the restart reads the
		// saved list.
		until(() -> "text 20".equals(((Transfer) saved("downloadhistory").get(1)).getText()));
		Host.shutdown();
		Host.boot();
		ActivityMain restarted = main();
		assertEquals(20, list(restarted).getAdapter().getCount());
		assertTrue(row(restarted, 0).contains("again.txt") && row(restarted, 19).contains("text 2|"));
		again.delete(); // left out at the next start
		Host.shutdown();
		// The latch blocks the background lane, so the history cannot load before the add below.
		java.util.concurrent.CountDownLatch busy = busy();
		Host.boot();
		history = DownloadHistory.getInstance(Host.app());
		history.addToHistory(new Transfer(pc, "right after the start", -1, 13, 1)); // before any background task ran
		busy.countDown();
		restarted = main();
		assertEquals(20, list(restarted).getAdapter().getCount());
		// The early entry is merged with the loaded list, not lost: again.txt is gone because its
		// file was deleted. 19 loaded entries plus the new one make 20.
		assertTrue(row(restarted, 0).contains("right after the start|") && row(restarted, 1).contains("text 20|"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void downloadListFixedAtHalfTheScreenOnTabletInLandscape() throws Exception {
		ActivityMain main = main();
		// The list sits two levels below the SlidingMenu's behind view.
		View behind = (View) list(main).getParent().getParent();
		SlidingMenu sliding = (SlidingMenu) behind.getParent();
		assertTrue(sliding.isMenuShowing());
		assertEquals(View.VISIBLE, behind.getVisibility());
		// The menu's right margin is half the display width, so the list fills the left half.
		assertEquals(main.getWindowManager().getDefaultDisplay().getWidth() / 2, ((FrameLayout.LayoutParams) behind.getLayoutParams()).rightMargin);
		sliding.toggle(); // a swipe does not close it
		main.onBackPressed();
		assertTrue(sliding.isMenuShowing());
	}

	static ActivitySettings settings() {
		ActivitySettings settings = open(ActivitySettings.class, null);
		idle();
		return settings;
	}

	static void click(PreferenceActivity settings, int key) {
		ListView list = settings.getListView();
		// The row is found by identity with the Preference object; a key not listed fails with its
		// string as the message.
		Preference preference = settings.findPreference(settings.getString(key));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError(settings.getString(key));
	}

	/** A setting as AppPreferences reads it: key notif_led is read by isNotifLed. */
	static boolean stored(int key) throws Exception {
		// A key whose getter does not exist fails here with NoSuchMethodException.
		StringBuilder getter = new StringBuilder("is");
		for (String part : Host.app().getString(key).split("_")) {
			getter.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return (Boolean) AppPreferences.class.getMethod(getter.toString()).invoke(AppPreferences.getInstance(Host.app()));
	}

	@Test
	public void settingsCheckBoxesAreStoredAndReadBack() throws Exception {
		// Full version is switched on before the screen opens.
		AppPreferences.getInstance(Host.app()).setFullVersion(true);
		int[] keys = { R.string.key_auto_start, R.string.key_auto_open, R.string.key_overwrite, R.string.key_wake_up, R.string.key_allow_all_server,
				R.string.key_broadcast, R.string.key_notif_sound, R.string.key_notif_vibrate, R.string.key_notif_led, R.string.key_version_check,
				R.string.key_analytics, R.string.key_log, R.string.key_notif_enable };
		ActivitySettings settings = settings();
		// For each key, the box shows the stored value, and one click stores the opposite.
		for (int key : keys) {
			boolean before = stored(key);
			assertEquals(before, ((CheckBoxPreference) settings.findPreference(settings.getString(key))).isChecked());
			click(settings, key);
			assertEquals(settings.getString(key), !before, stored(key));
		}
		// Notification sub-settings follow key_notif_enable. It is the last key toggled in the
		// loop and ended off, so sound starts disabled.
		Preference sound = settings.findPreference(settings.getString(R.string.key_notif_sound));
		assertFalse(sound.isEnabled());
		click(settings, R.string.key_notif_enable);
		assertTrue(sound.isEnabled());
		click(settings, R.string.key_notif_enable);
		assertFalse(sound.isEnabled());

		// A new settings screen reads the stored values back, and LED stays disabled while
		// notifications are off.
		ActivitySettings again = settings();
		for (int key : keys) {
			assertEquals(stored(key), ((CheckBoxPreference) again.findPreference(again.getString(key))).isChecked());
		}
		assertFalse(again.findPreference(again.getString(R.string.key_notif_led)).isEnabled());
	}

	@Test
	public void settingsDeviceNameIsSavedAndAnnounced() throws Exception {
		ServiceHelper.getInstance(Host.app()).startService();
		Host.pump();
		Host.tcpPort();
		ActivitySettings settings = settings();
		click(settings, R.string.key_device_name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.dialog_name_EditText);
		View ok = dialog.findViewById(R.id.dialog_name_Button_ok);
		// The name field is prefilled with the device model when no name was saved.
		assertEquals(Build.MODEL, name.getText().toString());
		name.setText("");
		ok.performClick();
		assertEquals(settings.getString(R.string.toast_no_name), toast());
		// This string is 40 characters long; it is rejected while its first 39 are accepted.
		String forty = "Living room tablet with a very long name";
		name.setText(forty);
		ok.performClick();
		assertEquals(settings.getString(R.string.toast_name_too_big), toast());
		assertTrue(dialog.isShowing());
		assertEquals(Build.MODEL, AppPreferences.getInstance(Host.app()).getDeviceName());
		// A rejected name leaves the stored name unchanged and starts no service.
		assertNull(Shadows.shadowOf(Host.app()).peekNextStartedService());

		name.setText(forty.substring(0, 39));
		ok.performClick();
		assertFalse(dialog.isShowing());
		assertEquals(forty.substring(0, 39), AppPreferences.getInstance(Host.app()).getDeviceName());
		Host.pump();
		// The peer binds port 60111 on another loopback address and keeps asking the server on
		// 127.0.0.1. It sends up to 40 times, waiting 250 ms each, until an answer contains
		// ";record".
		try (DatagramSocket peer = new DatagramSocket(null)) { // a peer asks the running server for its record
			peer.setReuseAddress(true);
			peer.bind(new InetSocketAddress("127.0.0.2", 60111));
			peer.setSoTimeout(250);
			byte[] ask = "velnovio getrecords".getBytes("UTF-8");
			String record = "";
			for (int i = 0; i < 40 && !record.contains(";record"); i++) {
				peer.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("127.0.0.1"), 60111));
				DatagramPacket answer = new DatagramPacket(new byte[512], 512);
				try {
					peer.receive(answer);
					record = new String(answer.getData(), 0, answer.getLength(), "UTF-8");
				} catch (SocketTimeoutException e) {
					// asked again
				}
			}
			assertTrue(record, record.startsWith("velnovio " + forty.substring(0, 39) + ";A;"));
		}
		click(settings, R.string.key_device_name);
		// Opening the entry again shows the saved 39-character name.
		assertEquals(forty.substring(0, 39), name.getText().toString());
	}

	@Test
	public void settingsEntriesDoWhatTheySay() throws Exception {
		final ActivitySettings settings = settings();
		save("downloadhistory", new Transfer(new Device("uid-1", "PC", "W", 4), "hello", -1, 13, 1));
		click(settings, R.string.key_clear_downloadlist);
		assertEquals(settings.getString(R.string.toast_clear_downloadlist), toast());
		// Clearing the list deletes the stored history file.
		assertFalse(new File(Host.app().getFilesDir(), "downloadhistory").exists());
		click(settings, R.string.key_manage_servers);
		assertEquals(ActivityManageServers.class.getName(), started().getComponent().getClassName());
		click(settings, R.string.key_about);
		TextView about = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(settings.getString(R.string.about_message), about.getText().toString());
		// The about message carries exactly one link.
		assertEquals(1, about.getUrls().length);

		File folder = new File(Host.app().getFilesDir(), "Received");
		folder.mkdirs();
		click(settings, R.string.key_download_folder);
		Intent pick = started();
		assertTrue(pick.getBooleanExtra("FOLDER_PICKER", false));
		// A folder that does not exist is refused with a toast and is not stored.
		Shadows.shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder, "missing"))));
		assertEquals(settings.getString(R.string.toast_folder_dont_exist), toast());
		Shadows.shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
		assertEquals(settings.getString(R.string.toast_folder_selected), toast());
		assertEquals(folder.getAbsolutePath(), AppPreferences.getInstance(Host.app()).getDownloadFolder());
		assertEquals(folder.getAbsolutePath(), settings.findPreference(settings.getString(R.string.key_download_folder)).getSummary());

		click(settings, R.string.key_log);
		LogFile.log(Host.app(), "Test", "a logged line");
		click(settings, R.string.key_report);
		final Intent[] chooser = new Intent[1];
		// started() returns null until the chooser starts; the resulting exception counts as not
		// yet, and the array keeps the intent once it matches.
		until(() -> Intent.ACTION_CHOOSER.equals((chooser[0] = started()).getAction()));
		Intent mail = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM); // readable by the mail app it is granted to, not by every app
		// The report is shared as a file provider content URI, with a read grant on the intent.
		assertEquals("content://com.velnovio.fileprovider/report/report.txt", attached.toString());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		String text = new String(Host.app().getContentResolver().openInputStream(attached).readAllBytes(), "UTF-8");
		// The report holds device and app lines, billing query results and the log, which includes
		// the line logged above.
		for (String part : new String[] { "model : " + Build.MODEL, "appversion : 1", "RESPONSE_CODE : 0", "purchaseDataList size : 0", "--- Log ---",
				"Test : a logged line" }) {
			assertTrue(part, text.contains(part));
		}
		click(settings, R.string.key_log); // logging off deletes the log
		assertFalse(LogFile.getLogFile(Host.app()).exists());
	}

	static ActivityManageServers knownDevices(final int count) throws Exception {
		// Waits until the stored list has loaded with count devices, then opens the screen.
		until(() -> ServerListManager.getInstance(Host.app()).getServers().size() == count);
		return open(ActivityManageServers.class, null);
	}

	@Test
	public void knownDevicesAuthorizeBanRemoveAndPersist() throws Exception {
		// The host is down while the list file is replaced, so the next boot loads it.
		Host.shutdown();
		save("serverslist", new Device("u1", "Office PC", "W", 4), new Device("u2", "MacBook", "M", 1), new Device("u3", "Laptop", "L", 3));
		Host.boot();
		ActivityManageServers screen = knownDevices(3);
		assertEquals(View.GONE, screen.findViewById(R.id.activity_manage_servers_TextView).getVisibility());
		// The icon follows the platform letter, and the last Device argument shows as Allowed for
		// 4 and 3 and Banned for 1.
		assertEquals(R.drawable.windows_icon_large + "|Office PC|Allowed|", row(screen, 0));
		assertEquals(R.drawable.apple_icon_large + "|MacBook|Banned|", row(screen, 1));
		assertEquals(R.drawable.linux_icon_large + "|Laptop|Allowed|", row(screen, 2));

		// A tap and a long press offer the same three actions.
		assertEquals(Arrays.asList("Authorize", "Ban", "Remove"), act(screen, 0, false, "Ban"));
		act(screen, 1, true, "Authorize");
		act(screen, 2, false, "Remove");
		assertEquals(2, list(screen).getAdapter().getCount());
		assertEquals(R.drawable.windows_icon_large + "|Office PC|Banned|", row(screen, 0));
		assertEquals(R.drawable.apple_icon_large + "|MacBook|Allowed|", row(screen, 1));
		// The save is done once two devices remain and MacBook, after Authorize, is stored with 4.
		until(() -> saved("serverslist").size() == 2 && ((Device) saved("serverslist").get(1)).getConnectionType() == 4);

		Host.shutdown();
		java.util.concurrent.CountDownLatch busy = busy();
		Host.boot();
		ServerListManager.getInstance(Host.app()).addServer(new Device("u4", "Phone", "A", 4)); // before any background task ran
		busy.countDown();
		// The device added while loading was held back is merged with the three... rather the two
		// loaded ones, giving three.
		screen = knownDevices(3);
		assertEquals(R.drawable.windows_icon_large + "|Office PC|Banned|", row(screen, 0));
		assertEquals(R.drawable.apple_icon_large + "|MacBook|Allowed|", row(screen, 1));
		assertEquals(R.drawable.android_icon_large + "|Phone|Allowed|", row(screen, 2));
		until(() -> saved("serverslist").size() == 3);
		act(screen, 2, true, "Remove");
		act(screen, 1, true, "Remove");
		act(screen, 0, false, "Remove");
		// Removing every device brings back the empty-list message.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_manage_servers_TextView).getVisibility());
	}
}
