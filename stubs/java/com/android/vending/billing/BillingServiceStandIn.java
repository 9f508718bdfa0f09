// Stand-in for the Google Play billing service: answers in-process that nothing is owned and refuses to sell.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing service that reports the skus in {@link #owned} as purchased (none by default), describes
 * any requested sku at $2.99 and answers every buy request with BILLING_UNAVAILABLE (3).
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {

	/** Skus reported as purchased; empty, so the app stays unpaid. */
	protected final List<String> owned = new ArrayList<String>();

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String sku : owned) {
			Map<String, Object> purchase = new HashMap<String, Object>();
			purchase.put("packageName", packageName);
			purchase.put("productId", sku);
			purchase.put("purchaseState", 0);
			items.add(sku);
			data.add(new JSONObject(purchase).toString());
			signatures.add("");
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
		return bundle;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			Map<String, Object> detail = new HashMap<String, Object>();
			detail.put("productId", sku);
			detail.put("type", type);
			detail.put("price", "$2.99");
			detail.put("title", sku);
			detail.put("description", sku);
			details.add(new JSONObject(detail).toString());
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 3);
		return bundle;
	}
}
