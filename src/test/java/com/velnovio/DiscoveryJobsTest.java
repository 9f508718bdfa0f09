/*
 * Tests start the service through ServiceHelper, then act as a peer: they query the UDP record,
 * ping, and browse jmDNS for the advertised service. They check that a rename in settings is
 * announced again and that stopping withdraws both answers. A second test turns the broadcast
 * setting on and expects the same record on port 60112. setUp boots a fresh host with a known
 * device name; tearDown stops the service and closes any jmDNS instance.
 */
package com.velnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.widget.EditText;

import com.velnovio.activity.ActivitySettings;
import com.velnovio.service.ServiceHelper;
import com.velnovio.service.ServiceState;
import com.velnovio.util.AppPreferences;
import com.velnovio.util.Installation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;

/** Being found: other devices ask over UDP or look over jmDNS for this device while its server runs. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {

	/**
	 * Opened only in beFound to browse from the peer's address; null otherwise, hence the check in
	 * tearDown.
	 */
	private javax.jmdns.JmDNS peer;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		PeerDevice.wifi();
		AppPreferences.getInstance(Host.app()).setDeviceName("Kitchen phone");
	}

	@After
	public void tearDown() throws Exception {
		Host.shutdown();
		if (peer != null) {
			peer.close();
		}
	}

	private String record() throws Exception {
		return PeerDevice.poll(() -> PeerDevice.ask("velnovio getrecords", "227.113.113.0", 60111, 300));
	}

	/**
	 * Returns the single listed service of type _fdnd._tcp.local., or null when there are none or
	 * several, so polling waits for exactly one.
	 */
	private javax.jmdns.ServiceInfo listed() throws Exception {
		javax.jmdns.ServiceInfo[] list = peer.list("_fdnd._tcp.local.", 100);
		return list.length == 1 ? list[0] : null;
	}

	@Test
	public void beFound() throws Exception {
		ServiceHelper.getInstance(Host.app()).startService();
		// pump delivers the start intent; the state is STARTED only after it runs.
		Host.pump();
		assertEquals(ServiceState.STARTED, Host.service.get().getState());
		int port = Host.tcpPort();
		String uid = Installation.getInstallationId(Host.app());
		// Semicolon fields: name, A, install uid, 2, TCP port, record. For port 40000 the reply is
		// "velnovio Kitchen phone;A;<uid>;2;40000;record"; the port is read from the running
		// server, not fixed.
		assertEquals("velnovio Kitchen phone;A;" + uid + ";2;" + port + ";record", record());
		// A ping to loopback gets its number echoed back in the pong.
		assertEquals("velnovio pong 42", PeerDevice.ask("velnovio ping 42", "127.0.0.1", 60111, 2000));

		// jmDNS bound to the peer's address, so the service is browsed as from another device.
		peer = javax.jmdns.JmDNS.create(InetAddress.getByName(PeerDevice.PEER), "peer");
		javax.jmdns.ServiceInfo info = PeerDevice.poll(this::listed);
		assertNotNull(info);
		assertEquals("Kitchen phone", info.getName());
		assertEquals(port, info.getPort());
		// The TXT properties mirror the record's uid, type and version fields.
		assertEquals(uid, info.getPropertyString("uid"));
		assertEquals("A", info.getPropertyString("type"));
		assertEquals("2", info.getPropertyString("version"));

		// renamed in the settings: the new name is announced
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		settings.getPreferenceScreen().findPreference(settings.getString(R.string.key_device_name))
				.performClick(settings.getPreferenceScreen());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_name_EditText)).setText("Garden tablet");
		dialog.findViewById(R.id.dialog_name_Button_ok).performClick();
		Host.pump();
		// The port is read again after the rename, since the record must carry the server's
		// current port.
		int newPort = Host.tcpPort();
		assertEquals("velnovio Garden tablet;A;" + uid + ";2;" + newPort + ";record",
				PeerDevice.poll(() -> { String r = PeerDevice.ask("velnovio getrecords", "227.113.113.0", 60111, 300);
					return r != null && r.contains("Garden") ? r : null; }));
		assertEquals("Garden tablet", PeerDevice.poll(() -> { javax.jmdns.ServiceInfo i = listed();
			return i != null && i.getName().equals("Garden tablet") ? i.getName() : null; }));

		ServiceHelper.getInstance(Host.app()).stopService();
		Host.pump();
		// After stop, the jmDNS listing empties and getrecords gets no answer.
		assertNotNull(PeerDevice.poll(() -> peer.list("_fdnd._tcp.local.", 100).length == 0));
		assertNull(PeerDevice.ask("velnovio getrecords", "227.113.113.0", 60111, 1000));
	}

	@Test
	public void broadcastSettingAlsoAnswersOnPort60112() throws Exception {
		ServiceHelper.getInstance(Host.app()).startService();
		Host.pump();
		String record = "velnovio Kitchen phone;A;" + Installation.getInstallationId(Host.app()) + ";2;" + Host.tcpPort() + ";record";
		assertEquals(record, record());
		// With the broadcast setting off, nothing answers on the broadcast address at port 60112.
		assertNull(PeerDevice.ask("velnovio getrecords", "127.255.255.255", 60112, 1000));

		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		settings.getPreferenceScreen().findPreference(settings.getString(R.string.key_broadcast))
				.performClick(settings.getPreferenceScreen());
		Host.pump();
		assertTrue(AppPreferences.getInstance(Host.app()).isBroadcast());
		String port = ";2;" + Host.tcpPort() + ";";
		// replaceAll swaps the port field for the current one: ";2;40000;" becomes ";2;41000;" if
		// the port changed after the setting toggled.
		assertEquals(record.replaceAll(";2;[0-9]+;", port),
				PeerDevice.poll(() -> PeerDevice.ask("velnovio getrecords", "127.255.255.255", 60112, 300)));
	}
}
