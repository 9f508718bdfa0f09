/*
 * Robolectric tests of how the app's service receives uploads from other devices. Each test boots
 * the host, starts the service either from the main screen button or with a START command, sets
 * preferences, then has a Peer connect to Host.tcpPort() and compares the replies the peer read
 * with expected lists such as DONE. done() ends each exchange: it lets the main thread run,
 * collects the replies, closes the peer and pumps the app. Where the app must ask the user,
 * askUser waits for the queued Job, then builds the asking screen from the started intent and
 * keeps its controller in a static field. Results are checked on disk, in the download history,
 * the device list, the clipboard, started activities and notifications.
 */
package com.velnovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovio.activity.ActivityIncomingDownload;
import com.velnovio.activity.ActivityMain;
import com.velnovio.download.DownloadHistory;
import com.velnovio.download.ItemManager;
import com.velnovio.download.ServerListManager;
import com.velnovio.model.Device;
import com.velnovio.model.Job;
import com.velnovio.model.Transfer;
import com.velnovio.service.ServiceCommand;
import com.velnovio.service.ServiceVelnoVio;
import com.velnovio.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Receiving from other devices: files, approval of unknown devices, texts and links, the free version's limits. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveJobsTest {

	/**
	 * The replies to one accepted file: "3:100" and then "2". FULL_ONLY is the only reply a
	 * free-version refusal gives.
	 */
	private static final List<String> DONE = Arrays.asList("3:100", "2");
	private static final String FULL_ONLY = "7:Requires the full version";

	@Before
	public void setUp() throws Exception {
		Host.boot();
		// Reports plenty of free space on the root filesystem; tests that need a full disk
		// register zero free blocks for one folder.
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		Host.shutdown();
	}

	/** The main screen started, a peer sends a file. */
	@Test
	public void receiveFile() throws Exception {
		// The main screen is built and resumed, and the service is started from its button; each
		// pump lets the step take effect.
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		Host.pump();
		main.get().findViewById(R.id.activity_main_button_start_stop_service).performClick();
		Host.pump();
		// With allow-all on, the unknown uid pc1 is let in without asking.
		setting(R.string.key_allow_all_server, true);

		assertEquals(DONE, send("pc1", "photo.jpg", "jpeg bytes"));

		assertArrayEquals("jpeg bytes".getBytes(), Files.readAllBytes(new File(folder(), "photo.jpg").toPath()));
		// Status -1 is what a completed transfer records here.
		Transfer top = (Transfer) DownloadHistory.getInstance(Host.app()).getHistory().getFirst();
		assertEquals(new File(folder(), "photo.jpg"), top.getFile());
		assertEquals(-1, top.getStatus());
		ListView list = (ListView) main.get().findViewById(R.id.downloadlist_listView);
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.downloadlist_file_item_name_TextView);
		assertEquals("photo.jpg", row.getText().toString());
		// auto open is on by default, and the free version asks to buy instead
		main.newIntent(nextActivity(ActivityMain.class));
		Host.pump();
		assertEquals("Opening downloaded files automatically is only available in the full version. Buy it now?", dialogText());
		assertNull(Shadows.shadowOf(Host.app()).getNextStartedActivity());
		main.pause().stop().destroy();
	}

	/** The full version opens the file once, waking a screen that is off; with auto open off, the download notification. */
	@Test
	public void openOrNotifyOnceReceived() throws Exception {
		startServer();
		setting(R.string.key_allow_all_server, true);
		// The screen is off, so the full version must wake it to open the file.
		Shadows.shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		send("pc1", "notes.txt", "abc");
		Intent view = nextActivity(null);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(folder(), "notes.txt")), view.getData());
		assertNull("opened once", Shadows.shadowOf(Host.app()).getNextStartedActivity());
		// The service's private keyguard lock is read by reflection to check that it is disabled
		// and that one screen-off receiver is registered.
		java.lang.reflect.Field lock = ServiceVelnoVio.class.getDeclaredField("keyguardLock");
		lock.setAccessible(true);
		ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(lock.get(Host.service.get()));
		Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);
		assertFalse(keyguard.isEnabled());
		assertEquals(1, Shadows.shadowOf(Host.app()).getReceiversForIntent(screenOff).size());
		// Shutting down before the screen goes off re-enables the keyguard and removes the
		// receiver; the host is then booted and the service started again.
		Host.shutdown(); // stopped before the screen went off: the keyguard is back
		assertTrue(keyguard.isEnabled());
		assertTrue(Shadows.shadowOf(Host.app()).getReceiversForIntent(screenOff).isEmpty());
		Host.boot();
		startServer();
		Shadows.shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);

		// With auto open off, nothing is started; progress is shown instead as notification 43691,
		// titled "100% - song.mp3".
		setting(R.string.key_auto_open, false);
		send("pc1", "song.mp3", "la");
		assertNull(Shadows.shadowOf(Host.app()).getNextStartedActivity());
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("100% - song.mp3", Shadows.shadowOf(notifications).getNotification(43691).extras.getString("android.title"));
	}

	/** The download-folder setting, overwrite on and off, no room. */
	@Test
	public void fileNamesFolderSettingAndRoom() throws Exception {
		File inbox = new File(Host.app().getFilesDir(), "inbox");
		// A string preference points the download folder at files/inbox; overwrite is on by
		// default, so two sends of the same name leave one file holding "second".
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString(Host.app().getString(R.string.key_download_folder), inbox.getPath()).commit();
		startServer();
		setting(R.string.key_allow_all_server, true);
		setting(R.string.key_auto_open, false);
		send("pc1", "a.txt", "first");
		send("pc1", "a.txt", "second");
		assertEquals(Arrays.asList("a.txt"), Arrays.asList(inbox.list()));
		assertArrayEquals("second".getBytes(), Files.readAllBytes(new File(inbox, "a.txt").toPath()));

		// With overwrite off, the same name is stored as "a(1).txt".
		setting(R.string.key_overwrite, false);
		assertEquals(DONE, send("pc1", "a.txt", "third"));
		assertArrayEquals("third".getBytes(), Files.readAllBytes(new File(inbox, "a(1).txt").toPath()));

		// Zero free blocks for inbox: the only reply is "4", and no file is created.
		ShadowStatFs.registerStats(inbox, 100, 0, 0);
		assertEquals(Arrays.asList("4"), send("pc1", "b.txt", "no room"));
		assertFalse(new File(inbox, "b.txt").exists());
	}

	/** An unknown device, allowed always. */
	@Test
	public void approveUnknownDevice() throws Exception {
		startServer();
		// Allow-all is off, so the unknown pc2 triggers a question that names the sender and the
		// file.
		Peer peer = new Peer(Host.tcpPort(), "pc2", "Office PC");
		peer.integer(0).integer(1).file("plan.pdf", "pdf".getBytes()).send();
		AlertDialog dialog = askUser();
		assertEquals("Incoming download from Office PC: plan.pdf\nAccept it?", Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DONE, done(peer));
		assertTrue(new File(folder(), "plan.pdf").exists());
		// Allowing always stores pc2 with connection type 4, so send(), which never answers a
		// dialog, gets DONE.
		assertEquals(4, ServerListManager.getInstance(Host.app()).findServer("pc2").getConnectionType());
		assertEquals("kept: not asked again", DONE, send("pc2", "plan2.pdf", "pdf"));
	}

	/** Allow once, back, cancel, deny, and a banned device. */
	@Test
	public void approvalAnswers() throws Exception {
		startServer();
		setting(R.string.key_auto_open, false);
		// allow once receives and keeps nothing
		Peer peer = new Peer(Host.tcpPort(), "pc3", "Laptop");
		peer.integer(0).integer(1).file("once.txt", "1".getBytes()).send();
		// Allow once receives the file but adds no device.
		askUser().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(DONE, done(peer));
		assertTrue(new File(folder(), "once.txt").exists());
		assertTrue(ServerListManager.getInstance(Host.app()).getServers().isEmpty());
		// back and cancel refuse, and the peer gets nothing
		for (int i = 0; i < 2; i++) {
			peer = new Peer(Host.tcpPort(), "pc3", "Laptop");
			peer.integer(0).integer(1).file("no" + i + ".txt", "1".getBytes()).send();
			AlertDialog dialog = askUser();
			if (i == 0) {
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				dialog.cancel();
			}
			assertEquals(Arrays.asList(), done(peer));
			assertFalse(new File(folder(), "no" + i + ".txt").exists());
		}
		// deny refuses and bans the device: it is refused from then on without asking
		peer = new Peer(Host.tcpPort(), "pc3", "Laptop");
		peer.integer(0).integer(1).file("deny.txt", "1".getBytes()).send();
		// Deny stores pc3 with connection type 1; after that its sends are refused with no
		// question, no queued item and no started screen.
		askUser().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(Arrays.asList(), done(peer));
		assertEquals(1, ServerListManager.getInstance(Host.app()).findServer("pc3").getConnectionType());
		assertEquals(Arrays.asList(), send("pc3", "banned.txt", "1"));
		assertFalse(new File(folder(), "banned.txt").exists() || new File(folder(), "deny.txt").exists());
		assertTrue(ItemManager.getInstance(Host.app()).getItems().isEmpty());
		assertNull(Shadows.shadowOf(Host.app()).getNextStartedActivity());
		// the asking screen re-created once its question is gone (as in a restarted process): it closes
		peer = new Peer(Host.tcpPort(), "pc7", "Tablet");
		peer.integer(0).integer(1).file("late.txt", "1".getBytes()).send();
		askUser();
		// The job is removed so that the recreated asking screen finds no question and finishes
		// itself.
		Job late = (Job) ItemManager.getInstance(Host.app()).getItems().get(0);
		ItemManager.getInstance(Host.app()).removeItem(late);
		asking.recreate();
		assertTrue(asking.get().isFinishing());
		// notify needs the monitor of the job's connection; waking the handler that waits on it
		// without an answer makes it refuse the peer.
		synchronized (late.getConnection()) {
			late.getConnection().notify(); // unanswered: refused
		}
		assertEquals(Arrays.asList(), done(peer));
	}

	/** Text, a link sent as a link and one sent as text, from a device allowed always. */
	@Test
	public void receiveTextAndLink() throws Exception {
		startServer();
		// Type 4 matches what allowing always stores, so no question is asked.
		ServerListManager.getInstance(Host.app()).addServer(new Device("pc4", "Phone", "A", 4));
		ClipboardManager clipboard = (ClipboardManager) Host.app().getSystemService(Context.CLIPBOARD_SERVICE);

		// Type 1 is text: one "2" reply, and the text lands on the clipboard.
		assertEquals(Arrays.asList("2"), sendText("pc4", 1, "see you at noon"));
		assertEquals("see you at noon", clipboard.getText().toString());
		// Text that arrives in small pieces is still read whole; the history records it as type
		// 13.
		assertEquals(Arrays.asList("2"), done(new Peer(Host.tcpPort(), "pc4", "PC").text(1, "sent over a slow network").trickle()));
		assertEquals("sent over a slow network", clipboard.getText().toString());
		assertEquals(13, ((Transfer) DownloadHistory.getInstance(Host.app()).getHistory().getFirst()).getType());

		// Type 6 is a link: it is opened with a view intent and its text is kept in the history.
		sendText("pc4", 6, "http://example.com/a");
		assertEquals(Uri.parse("http://example.com/a"), nextActivity(null).getData());
		assertEquals("http://example.com/a", ((Transfer) DownloadHistory.getInstance(Host.app()).getHistory().getFirst()).getText());

		// The same link sent as type 1 is treated as text and goes only to the clipboard.
		sendText("pc4", 1, "http://example.com/b");
		assertEquals("http://example.com/b", clipboard.getText().toString());
		assertNull(Shadows.shadowOf(Host.app()).getNextStartedActivity());
	}

	/** A link opens from a device allowed once, not from one merely let in by "allow all", nor with auto open off. */
	@Test
	public void linkOpensOnlyWhenAllowedAndAutoOpen() throws Exception {
		startServer();
		Peer peer = new Peer(Host.tcpPort(), "pc5", "Tablet");
		peer.text(6, "http://example.com/c").send();
		// Allow once, for a link, also opens it.
		askUser().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(Arrays.asList("2"), done(peer));
		assertEquals(Uri.parse("http://example.com/c"), nextActivity(null).getData());

		setting(R.string.key_allow_all_server, true);
		// pc6 is let in only by allow-all, and pc4 sends with auto open off; neither opens a link,
		// but all three links are recorded.
		sendText("pc6", 6, "http://example.com/d");
		ServerListManager.getInstance(Host.app()).addServer(new Device("pc4", "Phone", "A", 4));
		setting(R.string.key_auto_open, false);
		sendText("pc4", 6, "http://example.com/e");
		assertNull(Shadows.shadowOf(Host.app()).getNextStartedActivity());
		assertEquals(3, DownloadHistory.getInstance(Host.app()).getHistory().size());
	}

	/** Five files a day in the free version. */
	@Test
	public void freeVersionDailyLimit() throws Exception {
		AppPreferences.getInstance(Host.app()).setFullVersion(false);
		startServer();
		setting(R.string.key_allow_all_server, true);
		setting(R.string.key_auto_open, false);
		// The free version receives five files; the sixth gets FULL_ONLY, is not written, and a
		// buy prompt is sent to the main screen.
		for (int i = 0; i < 5; i++) {
			assertEquals(DONE, send("pc1", i + ".txt", "x"));
		}
		assertEquals(Arrays.asList(FULL_ONLY), send("pc1", "5.txt", "x"));
		assertFalse(new File(folder(), "5.txt").exists());
		assertEquals("Receiving more files today is only available in the full version. Buy it now?", paymentPrompt());

		// Moving the last download back by 86,400,000 ms, one day, resets the daily count.
		AppPreferences.getInstance(Host.app()).setLastDownload(AppPreferences.getInstance(Host.app()).getLastDownload() - 86400000L);
		assertEquals("a new day", DONE, send("pc1", "5.txt", "x"));
	}

	/** Several files and folders, refused by the free version, received by the full version. */
	@Test
	public void severalFilesAndFoldersNeedFullVersion() throws Exception {
		AppPreferences.getInstance(Host.app()).setFullVersion(false);
		startServer();
		setting(R.string.key_allow_all_server, true);
		setting(R.string.key_auto_open, false);
		// Several files in one upload, and a .fdndzip folder archive, are both refused in the free
		// version and leave the folder empty.
		assertEquals(Arrays.asList(FULL_ONLY), sendTwo());
		assertEquals("Receiving several files at once is only available in the full version. Buy it now?", paymentPrompt());
		// A directory entry, two files, and "../evil.txt", which must not be written outside the
		// target folder.
		byte[] archive = archive("sub/", "sub/x.txt", "xx", "../evil.txt", "evil", "y.txt", "yy");
		assertEquals(Arrays.asList(FULL_ONLY), send("pc1", "album.fdndzip", archive));
		assertEquals("Receiving folders is only available in the full version. Buy it now?", paymentPrompt());
		assertEquals(Arrays.asList(), Arrays.asList(folder().list()));

		AppPreferences.getInstance(Host.app()).setFullVersion(true);
		// In the full version each file gets its own "3:100" and "2".
		assertEquals(Arrays.asList("3:100", "2", "3:100", "2"), sendTwo());
		assertTrue(new File(folder(), "one.txt").exists() && new File(folder(), "two.txt").exists());
		// The archive is unpacked into a folder named after it, without the .fdndzip;
		// "../evil.txt" is found in none of the three places checked, and the history shows the
		// folder as type 12.
		assertEquals(DONE, send("pc1", "album.fdndzip", archive));
		assertArrayEquals("xx".getBytes(), Files.readAllBytes(new File(folder(), "album/sub/x.txt").toPath()));
		assertArrayEquals("yy".getBytes(), Files.readAllBytes(new File(folder(), "album/y.txt").toPath()));
		assertFalse(new File(folder(), "album.fdndzip").exists());
		assertFalse(new File(folder(), "album/evil.txt").exists() || new File(folder(), "evil.txt").exists()
				|| new File(folder().getParentFile(), "evil.txt").exists());
		Transfer top = (Transfer) DownloadHistory.getInstance(Host.app()).getHistory().getFirst();
		assertEquals(new File(folder(), "album"), top.getFile());
		assertEquals(12, top.getType());

		// With no room, each of the two files is answered with "4".
		ShadowStatFs.registerStats(folder(), 100, 0, 0); // several files, room for none
		Peer peer = new Peer(Host.tcpPort(), "pc1", "PC").integer(5).integer(2).file("big1.txt", "1".getBytes()).file("big2.txt", "2".getBytes()).send();
		assertEquals(Arrays.asList("4", "4"), done(peer));
	}

	private static void startServer() {
		// The START command is passed as its enum ordinal; the pump lets the service start the
		// server.
		Host.app().startService(new Intent(Host.app(), ServiceVelnoVio.class)
				.putExtra("intent_service_command_id", ServiceCommand.START.ordinal()));
		Host.pump();
	}

	private static void setting(int key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean(Host.app().getString(key), value).commit();
	}

	private static File folder() {
		return new File(Environment.getExternalStorageDirectory(), "velnovio");
	}

	private static List<String> send(String uid, String name, String content) throws Exception {
		return send(uid, name, content.getBytes());
	}

	private static List<String> send(String uid, String name, byte[] content) throws Exception {
		// The integers 0 and 1 before the file describe a plain single-file upload.
		return done(new Peer(Host.tcpPort(), uid, "PC").integer(0).integer(1).file(name, content).send());
	}

	/** Several files in one go; as the app's sender does, the next file goes once the last one was acknowledged. */
	private static List<String> sendTwo() throws Exception {
		Peer peer = new Peer(Host.tcpPort(), "pc1", "PC").integer(5).integer(2).file("one.txt", "1".getBytes()).send();
		List<String> replies = new ArrayList<String>();
		// add always returns true, so the condition only records each reply; the loop stops at "2"
		// or when replies run out.
		for (String reply = peer.reply(); reply != null && replies.add(reply) && !reply.equals("2"); reply = peer.reply()) {
		}
		// The second file is sent only after the first is acknowledged; in the free version the
		// only reply is FULL_ONLY, so it is never sent.
		if (replies.contains("2")) {
			peer.file("two.txt", "2".getBytes()).send();
		}
		replies.addAll(done(peer));
		return replies;
	}

	private static List<String> sendText(String uid, int type, String text) throws Exception {
		return done(new Peer(Host.tcpPort(), uid, "PC").text(type, text).send());
	}

	/** What the peer got until the app closed the connection, then what the app posted to its main thread. */
	private static List<String> done(Peer peer) throws Exception {
		// The main thread runs first so that work posted there which answers the peer is done
		// before the replies are read; the pump after close lets the app finish the transfer.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		List<String> replies = peer.replies();
		peer.close();
		Host.pump();
		return replies;
	}

	/**
	 * Static so that a test can recreate the asking screen that askUser built.
	 */
	private static ActivityController<ActivityIncomingDownload> asking;

	/** Waits for the app to ask, then shows the screen it started, as Android would. */
	private static AlertDialog askUser() throws Exception {
		// Waits up to 100 × 50 ms, or 5 s, for the job to be queued before taking the started
		// intent.
		for (int i = 0; i < 100 && ItemManager.getInstance(Host.app()).getItems().isEmpty(); i++) {
			Thread.sleep(50);
		}
		asking = Robolectric.buildActivity(ActivityIncomingDownload.class, nextActivity(ActivityIncomingDownload.class)).setup();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static Intent nextActivity(Class<?> screen) {
		// Takes the next started intent and, when a class is given, checks it is that screen; null
		// skips the check for view intents.
		Intent intent = Shadows.shadowOf(Host.app()).getNextStartedActivity();
		if (screen != null) {
			assertEquals(screen.getName(), intent.getComponent().getClassName());
		}
		return intent;
	}

	/** Opens the main screen as the app asked and returns its payment dialog's text. */
	private static String paymentPrompt() {
		// Built from the intent the app started, so the dialog shown is the one that intent asked
		// for.
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, nextActivity(ActivityMain.class)).setup();
		String text = dialogText();
		main.pause().stop().destroy();
		return text;
	}

	private static String dialogText() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static byte[] archive(String... entries) throws Exception {
		// Each entry is its name as a length and UTF-16BE bytes; if the name does not end in "/",
		// the next argument is its content as a length and bytes. For example, ("sub/",
		// "sub/x.txt", "xx") writes the name "sub/", then the name "sub/x.txt", then 2 and "xx".
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < entries.length; i++) {
			byte[] name = entries[i].getBytes("UTF-16BE");
			out.writeInt(name.length);
			out.write(name);
			if (!entries[i].endsWith("/")) {
				byte[] content = entries[++i].getBytes();
				out.writeInt(content.length);
				out.write(content);
			}
		}
		return bytes.toByteArray();
	}
}
