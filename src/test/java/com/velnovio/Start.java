package com.velnovio;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does (the manifest's launcher activity, created, started and resumed)
 * and prints what the main screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.billing(new BillingServiceStandIn());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velnovio");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Title: " + main.getTitle());
		System.out.println("Button: " + ((Button) main.findViewById(R.id.activity_main_button_start_stop_service)).getText());
		System.out.println("Buy button: " + ((Button) main.findViewById(R.id.activity_main_buy_Button)).getText());
		System.out.println("Wi-Fi: " + ((TextView) main.findViewById(R.id.activity_main_info_wifi_TextView_status)).getText());
	}
}
