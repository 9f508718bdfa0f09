/*
 * Connects the settings screen to the in-app billing service: on connect the binder is wrapped as
 * IInAppBillingService and stored on the activity, and on disconnect that field is cleared.
 */
package com.velnovio.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

class BillingServiceConnection implements ServiceConnection {
    final ActivitySettings activity;

    BillingServiceConnection(ActivitySettings activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.billingService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.billingService = IInAppBillingService.Stub.asInterface(service);
        // Runs after the field is set, so the purchase query can use the new service at once.
        activity.queryPurchases();
    }
}
