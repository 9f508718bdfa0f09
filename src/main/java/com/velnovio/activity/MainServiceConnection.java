/*
 * Does for ActivityMain what BuyServiceConnection does for ActivityBuy. When connected, it turns
 * the binder into the billing interface, stores it on the activity and starts a BillingCheckTask
 * with it. When disconnected, it sets the activity's billingService back to null.
 */
package com.velnovio.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.velnovio.BillingCheckTask;

class MainServiceConnection implements ServiceConnection {

    final ActivityMain activity;

    MainServiceConnection(final ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Leaves billingService null until a later connection sets it again.
        activity.billingService = null;
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        activity.billingService = IInAppBillingService.Stub.asInterface(service);
        new BillingCheckTask(activity.billingService, activity.getApplicationContext(), activity).execute();
    }
}
