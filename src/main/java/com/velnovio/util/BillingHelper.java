/*
 * Asks the Play in-app billing service, through the IInAppBillingService proxy, for the in-app
 * items this package owns. hasFullVersionPurchase scans the returned purchase JSON for a purchased
 * "fullversion" product and saves the result to AppPreferences. describePurchases only renders the
 * same response as text. Both make the same getPurchases query and throw RemoteException when the
 * service call fails.
 */
package com.velnovio.util;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to handle the billing resquest.
 * 
 */
public class BillingHelper {

	private static final String TAG = BillingHelper.class.getSimpleName();

	/**
	 * Private constructor.
	 */
	private BillingHelper() {

	}

	/**
	 * Connects to Google Play to validate the purchase.
	 * @param service Api proxy.
	 * @param context Context.
	 * @return true if the purchase has been validated.
	 * @throws RemoteException if Google Play cannot be reached.
	 */
	public static boolean hasFullVersionPurchase(final IInAppBillingService service, final Context context) throws RemoteException {
		boolean purchased = false;
		// A null continuation token requests the first page of owned items.
		Bundle ownedItems = service.getPurchases(3, context.getPackageName(), "inapp", null);
		
		int response = ownedItems.getInt("RESPONSE_CODE");
		// Any non-zero response code skips the scan and the preference write, so the method
		// returns false without clearing a stored full version.
		if (response == 0) {
			ArrayList<String> ownedSkus =
					ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String>  purchaseDataList =
					ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String>  signatureList =
					ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
			String continuationToken =
					ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			
			// An absent or empty list leaves purchased false, and that false is still stored
			// below.
			if(purchaseDataList != null && purchaseDataList.size() !=0){
				for (String purchase : purchaseDataList) {
					// A malformed entry is logged and skipped, and the loop moves on to the next
					// purchase.
					try {
						if(purchase != null){
							JSONObject o = new JSONObject(purchase);
							
							
							int state;
							
							if(!o.isNull("orderId")){
								o.getString("orderId");
							}
							// An entry with no packageName is accepted, but one naming another
							// package is ignored.
							if(o.isNull("packageName") || o.getString("packageName").equals(context.getPackageName())){
								// For example, {"productId":"fullversion","purchaseState":0} sets
								// purchased, while the same entry with purchaseState 1 or without
								// purchaseState does not.
								if(!o.isNull("productId") && o.getString("productId").equals("fullversion")){
									if(!o.isNull("purchaseState")){
										state = o.getInt("purchaseState");
										if(state == 0){ //purchased
											purchased = true;
											break;
										}
									}
								}
							}
						}
					} catch (JSONException e) {					
						e.printStackTrace();
					}	
				}

			}

			if(signatureList != null){
				for (String purchase : signatureList) {
				}
			}
			
			if(ownedSkus != null){
				for (String sku : ownedSkus) {
				}
			}
			
			// Reached only after a zero response, so a successful query with no matching entry
			// stores false.
			AppPreferences.getInstance(context).setFullVersion(purchased);
		}

		return purchased;
	}

	/**
	 * Queries Google Play to get information about purchases.
	 * @param service Api proxy.
	 * @param c Context.
	 * @return A string representation of informations from Google Play in regards to the purchase.
	 * @throws RemoteException if Play cannot be reached.
	 */
	public static String describePurchases(final IInAppBillingService service, final Context c) throws RemoteException {
		StringBuilder strb = new StringBuilder();
		Bundle ownedItems = service.getPurchases(3, c.getPackageName(), "inapp", null);
		
		int response = ownedItems.getInt("RESPONSE_CODE");
		// The response code is always written, so a failed query still yields a one-line report.
		strb.append("RESPONSE_CODE : " + response).append("\n");
		
		if (response == 0) {
			ArrayList<String> ownedSkus =
					ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String>  purchaseDataList =
					ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String>  signatureList =
					ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
			String continuationToken =
					ownedItems.getString("INAPP_CONTINUATION_TOKEN");
			
			
			// Each list gets a header, its size and one line per entry; a missing list yields only
			// its header and closing marker.
			strb.append("--- ownedSkus ---").append("\n");
			if(ownedSkus != null){
				strb.append("ownedSkus size : " + ownedSkus.size()).append("\n");
				for (String sku : ownedSkus) {
					strb.append("ownedSku : " + sku).append("\n");
				}
			}
			strb.append("---  ---").append("\n");
			strb.append("--- purchaseDataList ---").append("\n");
			if(purchaseDataList != null){
				strb.append("purchaseDataList size : " + purchaseDataList.size()).append("\n");
				for (String purchase : purchaseDataList) {
					strb.append("purchaseData : " + purchase).append("\n");
				}
			}		
			strb.append("---  ---").append("\n");
			strb.append("--- signatureList ---").append("\n");
			if(signatureList != null){
				strb.append("signatureList size : " + signatureList.size()).append("\n");
				for (String purchase : signatureList) {
					strb.append("signature : " + purchase).append("\n");
				}
			}
			strb.append("---  ---").append("\n");
			// String concatenation prints a null token as "continuationToken : null".
			strb.append("continuationToken : " + continuationToken).append("\n");
		}
		
		return strb.toString();
	}


}
