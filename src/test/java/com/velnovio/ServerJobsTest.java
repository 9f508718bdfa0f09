package com.velnovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.velnovio.activity.ActivityMain;
import com.velnovio.service.ServiceState;
import com.velnovio.transfer.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.net.Socket;

/** Running the server: start and stop from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	@Before
	public void setUp() throws Exception {
		Host.boot();
	}

	@After
	public void tearDown() {
		Host.shutdown();
	}

	@Test
	public void startAndStopFromMainScreen() throws Exception {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		Host.pump();
		Button button = (Button) controller.get().findViewById(R.id.activity_main_button_start_stop_service);
		assertEquals("Start", button.getText().toString());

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

		button.performClick();
		Host.pump();
		assertEquals(ServiceState.STOPPED, Host.service.get().getState());
		assertEquals(controller.get().getString(R.string.start_service), button.getText().toString());
		assertFalse(NetworkManager.getInstance(Host.service.get()).isRunning());
		controller.pause().stop().destroy();
	}
}
