/*
 * Runs the full-version purchase check for ActivityBuy off the UI thread. doInBackground calls
 * checkPurchases, which reads the owned-items bundle, records the price of the fullversion entry,
 * and asks the billing service for a buy intent. onPostExecute, on the UI thread, passes the
 * outcome to handleResult, which shows the activity's error only when the flag is true.
 */
package com.velnovio.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

class PurchaseCheckTask extends AsyncTask<Void, Void, Boolean> {

    final ActivityBuy activity;

    PurchaseCheckTask(ActivityBuy activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkPurchases(params);
    }

    protected Boolean checkPurchases(final Void... params) {


        Bundle ownedItems;
        boolean shouldFinish = false;

        try {
            ownedItems = activity.queryFullVersion();

            int response = ownedItems.getInt("RESPONSE_CODE");

            // Any response code other than 0 marks the result as an error, and no entries are
            // read.
            if (response != 0) {
                shouldFinish = true;
            } else {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("DETAILS_LIST");

                // The buy intent is requested once for each entry in the list. An empty list sends
                // no request and returns false, so no error is shown.
                for (String thisResponse : ownedSkus) {

                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        // Only the fullversion entry's price is copied to the activity; the other
                        // entries still go on to the buy-intent request.
                        if (sku.equals("fullversion")) {
                            activity.price = price;
                        }
                        Bundle buyIntentBundle;
                        // Uses API version 3, the fullversion sku, type inapp and a null developer
                        // payload.
                        buyIntentBundle = activity.billingService.getBuyIntent(3, activity.getPackageName(), "fullversion", "inapp", null);

                        if (buyIntentBundle.getInt("RESPONSE_CODE") != 0) {
                            shouldFinish = true;
                            continue;
                        }

                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        if (pendingIntent != null) {
                            // Request code 1001 is how the activity can recognise the purchase
                            // result when it returns.
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0),
                                    Integer.valueOf(0), Integer.valueOf(0));
                        } else {
                            shouldFinish = true;
                        }

                    } catch (JSONException e) {
                        // JSON and send failures are only printed and do not change shouldFinish.
                        e.printStackTrace();
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            // A remote failure ends the check and returns whatever shouldFinish held at that
            // point.
            e.printStackTrace();
        }

        return shouldFinish;
    }

    @Override
    protected void onPostExecute(Boolean shouldFinish) {
        handleResult(shouldFinish);
    }

    protected void handleResult(Boolean shouldFinish) {
        super.onPostExecute(shouldFinish);

        // Shows the error only when at least one failure set the flag.
        if (shouldFinish)
            activity.showError();
    }

}
