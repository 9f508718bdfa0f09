/*
 * Connects ActivityBuy to the In-app Billing service. When the connection is made, it stores the
 * service interface on the activity and starts a BillingCheckTask with it. When the connection
 * drops, it clears the activity's reference.
 */
package com.velnovio.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.velnovio.BillingCheckTask;

class BuyServiceConnection implements ServiceConnection {
    final ActivityBuy activity;

    BuyServiceConnection(final ActivityBuy activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.billingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.billingService = IInAppBillingService.Stub.asInterface(service);
        // Reads activity.billingService, which was just set on the line above, so the task gets
        // the new interface.
        new BillingCheckTask(activity.billingService, activity.getApplicationContext(), activity).execute();
    }
}
