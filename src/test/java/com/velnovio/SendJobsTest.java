/*
 * Robolectric tests of sending files, links and shared content from this device to PeerDevice
 * peers that answer the search and receive uploads. setUp boots Host, calls PeerDevice.wifi() and
 * names this device. Each test creates peers through peer, which keeps them for tearDown to close.
 * It opens the send screen through open, reads the screen as text with shows, taps a device by
 * name with tap, and checks what the peer received. The screen controller is shared state: open
 * sets it, and leave or tearDown clears it. A peer marked gated moves on only when the test calls
 * step, which lets the test check each stage: found, waiting for authorization, 42% and 100%.
 */
package com.velnovio;

import static com.velnovio.PeerDevice.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ipaulpro.afilechooser.FileChooserActivity;
import com.velnovio.activity.ActivityDisplayClients;
import com.velnovio.activity.ActivityMain;
import com.velnovio.download.ClientManager;
import com.velnovio.model.Client;
import com.velnovio.service.ServiceHelper;
import com.velnovio.service.ServiceState;
import com.velnovio.transfer.NetworkManager;
import com.velnovio.util.AppPreferences;
import com.velnovio.util.Installation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** Sending files and links to another device, from a share or from the main screen's upload menu. */
@RunWith(RobolectricTestRunner.class)
public class SendJobsTest {

	/**
	 * Closed in tearDown after the host has shut down.
	 */
	private final List<AutoCloseable> peers = new ArrayList<AutoCloseable>();
	private ActivityController<ActivityDisplayClients> screen;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		PeerDevice.wifi();
		AppPreferences.getInstance(Host.app()).setDeviceName("Kitchen phone");
	}

	@After
	public void tearDown() throws Exception {
		// A test that already left the screen has set it to null, so it is not torn down twice.
		if (screen != null) {
			leave();
		}
		Host.shutdown();
		for (AutoCloseable peer : peers) {
			peer.close();
		}
	}

	private PeerDevice peer(String name, String platform, String uid, String version) throws Exception {
		PeerDevice peer = new PeerDevice(name, platform, uid, version);
		peers.add(peer);
		return peer;
	}

	private ActivityDisplayClients open(Intent intent) {
		// Share intents carry no component, so the explicit class is what makes them start the
		// send screen.
		intent.setClass(Host.app(), ActivityDisplayClients.class);
		screen = Robolectric.buildActivity(ActivityDisplayClients.class, intent).setup();
		Host.pump();
		return screen.get();
	}

	private static Intent share(Uri uri) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri);
	}

	private static File file(String name, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file;
	}

	/** What the send screen shows: its message, or a line per device: name, state, icon, greyed. */
	private String shows() {
		ActivityDisplayClients activity = screen.get();
		ListView list = (ListView) activity.findViewById(R.id.activity_display_clients_ListView);
		if (list.getVisibility() != View.VISIBLE) {
			return ((TextView) activity.findViewById(R.id.activity_display_clients_TextView)).getText().toString();
		}
		StringBuilder rows = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView state = (TextView) row.findViewById(R.id.display_clients_list_item_TextView_progress);
			rows.append(((TextView) row.findViewById(R.id.display_clients_list_item_TextView_name)).getText())
					.append('|').append(state.getVisibility() == View.VISIBLE ? state.getText() : "")
					.append('|').append(activity.getResources().getResourceEntryName(Shadows.shadowOf(((ImageView) row
							.findViewById(R.id.display_clients_list_item_ImageView_type)).getDrawable()).getCreatedFromResId()).replace("_icon_large", ""))
					.append(((ColorDrawable) row.findViewById(R.id.display_clients_list_item_RelativeLayout).getBackground())
							.getColor() == activity.getResources().getColor(R.color.darkgrey) ? "|grey" : "")
					.append('\n');
		}
		return rows.toString();
	}

	private void assertShows(String expected) throws Exception {
		// The value passed to poll stays null until the screen matches. On timeout, the assert
		// compares against the current screen, so the failure shows what was actually displayed.
		assertEquals(expected, poll(() -> shows().equals(expected) ? expected : null) != null ? expected : shows());
	}

	private void leave() {
		// finish is called before the lifecycle steps, so the screen sees itself finishing while
		// being destroyed.
		screen.get().finish();
		screen.pause().stop().destroy();
		screen = null;
		Host.pump();
	}

	/** The upload notification's title and text, once its title starts so. */
	private static String notice(String start) {
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification notice = Shadows.shadowOf(manager).getNotification(43706);
		// A missing notification reads as an empty string, which matches no prefix.
		String shown = notice == null ? "" : notice.extras.getCharSequence("android.title") + ": "
				+ notice.extras.getCharSequence("android.text");
		// null until the title starts with the prefix, so poll keeps waiting for that stage.
		return shown.startsWith(start) ? shown : null;
	}

	private void tap(String name) {
		ListView list = (ListView) screen.get().findViewById(R.id.activity_display_clients_ListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.display_clients_list_item_TextView_name)).getText().equals(name)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				Host.pump();
				return;
			}
		}
		// The message lists the rows actually shown, to tell a missing device apart from a renamed
		// one.
		throw new AssertionError("no row " + name + " in " + shows());
	}

	@Test
	public void startASendFromTheUploadMenu() throws Exception {
		// Both peers announce themselves, but the one with version "1" is listed greyed.
		PeerDevice desk = peer("Desk PC", "W", "1001", "2").answerRecords();
		desk.gated = true;
		peer("Old Mac", "M", "1002", "1").publish();
		file("notes.txt", "hello");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Host.pump();
		Shadows.shadowOf(main).clickMenuItem(R.id.menu_upload);
		Intent pick = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<FileChooserActivity> chooser = Robolectric.buildActivity(FileChooserActivity.class, pick).setup();
		// The chooser's file list is the first child of its content view.
		ListView files = (ListView) ((android.view.ViewGroup) chooser.get().findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (files.getAdapter().getItem(i).equals("notes.txt")) {
				files.performItemClick(null, i, i);
			}
		}
		org.robolectric.shadows.ShadowActivity chosen = Shadows.shadowOf(chooser.get());
		assertTrue(chooser.get().isFinishing());
		// The chooser's result is handed back to the main screen, which then starts the send.
		Shadows.shadowOf(main).receiveResult(pick, chosen.getResultCode(), chosen.getResultIntent());
		Intent send = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		open(send);
		// Nothing is listed until the gated peer takes its first step.
		assertEquals(main.getString(R.string.searching_clients), shows());
		desk.step();
		assertShows("Desk PC||windows\nOld Mac||apple|grey\n");

		// With every peer closed, Old Mac drops from the list while Desk PC stays until a new
		// search.
		for (AutoCloseable peer : peers) {
			peer.close();
		}
		assertShows("Desk PC||windows\n");
		Shadows.shadowOf(screen.get()).clickMenuItem(R.id.menu_refresh); // checked at once: the first search's end may be queued
		assertEquals(main.getString(R.string.searching_clients), shows());
		assertShows(main.getString(R.string.no_clients));
	}

	@Test
	public void sendAFileToADevice() throws Exception {
		PeerDevice desk = peer("Desk PC", "W", "1001", "2").answerRecords();
		desk.gated = true;
		open(share(Uri.fromFile(file("notes.txt", "hello"))));
		desk.step();
		assertShows("Desk PC||windows\n");
		tap("Desk PC");
		String waiting = screen.get().getString(R.string.waiting_authorization);
		// After a tap, the row shows the waiting text until the gated peer lets the upload go on.
		assertShows("Desk PC|" + waiting + "|windows\n");
		desk.step();
		assertShows("Desk PC|42%|windows\n");
		assertEquals("42% - notes.txt: Sending…", poll(() -> notice("42%")));
		desk.step();
		assertShows("Desk PC|100%|windows\n");
		assertEquals("Upload finished", poll(ShadowToast::getTextOfLatestToast));
		assertEquals("100% - notes.txt: " + screen.get().getString(R.string.upload_finished), poll(() -> notice("100%")));
		// Besides the file, the peer receives this device's installation id, name, platform "A"
		// and type 0.
		assertEquals("hello", desk.received.get("notes.txt"));
		assertEquals(Installation.getInstallationId(Host.app()), desk.received.get("uid"));
		assertEquals("Kitchen phone", desk.received.get("name"));
		assertEquals("A", desk.received.get("platform"));
		assertEquals(0, desk.received.get("type"));
		// When the upload is done, the progress text is hidden again.
		assertShows("Desk PC||windows\n");
	}

	@Test
	public void sharesOfFilesLinksAndContentReachTheDevice() throws Exception {
		PeerDevice desk = peer("Desk PC", "L", "1001", "2").answerRecords();
		Intent multiple = new Intent("android.intent.action.SEND_MULTIPLE").setType("text/plain")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(java.util.Arrays.asList(
						Uri.fromFile(file("a.txt", "one")), Uri.fromFile(file("b.txt", "two")))));
		Intent link = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/page");
		// The content share resolves to this file through the provider's _data column.
		MediaProvider.path = file("photo.jpg", "pixels").getPath();
		Robolectric.setupContentProvider(MediaProvider.class, "media.test");
		Intent content = share(Uri.parse("content://media.test/images/7"));
		Intent[] shares = { multiple, link, content };
		for (int i = 0; i < shares.length; i++) {
			open(shares[i]);
			assertShows("Desk PC||linux\n");
			if (i == 0) { // found at two addresses, the first of which does not answer
				ClientManager.getInstance(Host.app()).updateClient(new Client("Desk PC", "L", "1001", "2", new InetAddress[] {
						InetAddress.getByName("127.0.0.3"), InetAddress.getByName(PeerDevice.PEER) }, desk.port()));
			}
			ShadowToast.reset();
			tap("Desk PC");
			assertShows("Desk PC|100%|linux\n");
			assertEquals("Upload finished", poll(ShadowToast::getTextOfLatestToast));
			// Per share, the type received is 5 for several files, 6 for the link and 0 for the
			// content.
			assertEquals(new int[] { 5, 6, 0 }[i], desk.received.get("type"));
			leave();
		}
		assertEquals("one", desk.received.get("a.txt"));
		assertEquals("two", desk.received.get("b.txt"));
		assertEquals("http://example.com/page", desk.received.get("url"));
		assertEquals("pixels", desk.received.get("photo.jpg"));
		// The cursor opened to resolve the content URI is closed after use.
		assertTrue(MediaProvider.cursor.isClosed());

		MediaProvider.path = null; // content that resolves to no file: nothing is sent
		open(content);
		assertShows("Desk PC||linux\n");
		tap("Desk PC");
		assertTrue(MediaProvider.cursor.isClosed());
		// The row never leaves its idle state, because nothing was sent.
		assertShows("Desk PC||linux\n");
		leave();

		multiple.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(java.util.Arrays.asList( // one of them is gone
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "gone.txt")), Uri.fromFile(file("c.txt", "three")))));
		open(multiple);
		assertShows("Desk PC||linux\n");
		tap("Desk PC");
		// The missing file marks the row Error, yet the file that exists still reaches the peer.
		assertShows("Desk PC|Error|linux\n");
		assertEquals("three", desk.received.get("c.txt"));
	}

	@Test
	public void failedUploadsShowTheError() throws Exception {
		PeerDevice old = peer("Old PC", "W", "1001", "1").answerRecords();
		PeerDevice gone = peer("Gone PC", "W", "1002", "2").answerRecords();
		PeerDevice refusing = peer("Refusing PC", "W", "1003", "2").answerRecords();
		refusing.answer = PeerDevice.Answer.REFUSE;
		open(share(Uri.fromFile(file("notes.txt", "hello"))));
		String listed = "Gone PC||windows\nOld PC||windows|grey\nRefusing PC||windows\n";
		assertShows(listed);
		// This peer is closed after being listed, so the upload to it has nothing to connect to.
		gone.close();

		tap("Old PC");
		// A version 1 device is refused on tap with a toast, and nothing is sent to it.
		assertEquals(screen.get().getString(R.string.toast_incompatible_version), ShadowToast.getTextOfLatestToast());
		tap("Gone PC");
		tap("Refusing PC");
		String failed = "Gone PC|Error|windows\nOld PC||windows|grey\nRefusing PC|Error|windows\n";
		assertShows(failed);
		assertNull(old.received.get("uid"));
		// The refusing peer still received the upload header, type 0, before the row turned to
		// Error.
		assertEquals(0, refusing.received.get("type"));
		// No upload finished, so the finished toast never appears.
		assertFalse("Upload finished".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void searchListsOtherDevicesFromWellFormedRecords() throws Exception {
		// This device's own server is running, so its own announcements reach the search too.
		ServiceHelper.getInstance(Host.app()).startService();
		Host.pump();
		Host.tcpPort();
		peer("Living room tablet of the Smiths", "A", "-1122334455", "2").answerRecords();
		open(share(Uri.fromFile(file("notes.txt", "hello"))));
		String uid = Installation.getInstallationId(Host.app());
		// Records with a non-numeric port, a missing field or this device's own id are not listed;
		// only Last and the peer with the long name appear.
		for (String record : new String[] { "velnovio Broken;W;2001;2;port;record", "velnovio Short;W;2002;2;record",
				"velnovio Myself;A;" + uid + ";2;4000;record", "velnovio Last;L;2003;2;4001;record" }) {
			PeerDevice.send(record, "127.0.0.1", 60111);
		}
		String listed = "Last||linux\nLiving room tablet of the Smiths||android\n";
		assertShows(listed);
	}

	@Test
	public void leavingTheSendScreenStopsOnlyAServiceStartedForIt() throws Exception {
		open(share(Uri.fromFile(file("notes.txt", "hello"))));
		// Opening the send screen with no service running starts one.
		assertNotNull(Host.service);
		assertTrue(NetworkManager.getInstance(Host.service.get()).isRunning());
		leave();
		// Leaving stops the service the screen started.
		assertNull(Host.service);

		ServiceHelper.getInstance(Host.app()).startService();
		Host.pump();
		open(share(Uri.fromFile(file("notes.txt", "hello"))));
		leave();
		// A service started beforehand keeps running after the screen is left.
		assertEquals(ServiceState.STARTED, Host.service.get().getState());
		assertTrue(NetworkManager.getInstance(Host.service.get()).isRunning());
	}

	/**
	 * A content provider for the test URI whose static fields are shared with the test: path
	 * decides what the query returns, and cursor keeps the last cursor so the test can check that
	 * it was closed.
	 */
	public static class MediaProvider extends ContentProvider {
		static String path;
		static MatrixCursor cursor;
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One "_data" column, with one row holding path, or no rows when path is null.
			cursor = new MatrixCursor(new String[] { "_data" });
			if (path != null) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
