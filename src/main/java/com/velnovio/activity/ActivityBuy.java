/*
 * Buys the full version through the Play in-app billing service, which is bound in onCreate and
 * unbound in onDestroy. The buy button starts out disabled with a loading label. onBooleanResult
 * enables it only when it receives false. A click runs a PurchaseCheckTask. The purchase result
 * comes back through onActivityResult, which stores the full-version flag in AppPreferences,
 * thanks the user and posts a delayed FinishRunnable.
 */
package com.velnovio.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.velnovio.BooleanCallback;
import com.velnovio.R;
import com.velnovio.util.AppPreferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buy full version
 */
public class ActivityBuy extends AbstractActivity implements View.OnClickListener, BooleanCallback { 
	private final static String TAG = ActivityBuy.class.getSimpleName();
	private TextView messageView;
	private Button nextButton;
	private boolean ready = true;
	
	/**
	* Connection to the billing service
	*/
	IInAppBillingService billingService;
	private ServiceConnection billingConnection;
	String purchaseToken;
	String price;
	
	{
		// The instance initializer creates the connection before onCreate runs, so bindService and
		// unbindService both always receive a non-null connection.
		billingConnection = new BuyServiceConnection(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);

		Intent serviceIntent = 
	                new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
	        
	    initViews();
	}

	@Override
	protected void onDestroy() {
		if (billingConnection != null) {
			unbindService(billingConnection);
		}
		super.onDestroy();
	}
	private void initViews() {
		// save parts of the layout in properties
		messageView = (TextView) findViewById(R.id.activity_buy_TextView);
		nextButton = (Button) findViewById(R.id.activity_buy_Button_next);
		nextButton.setOnClickListener(this);
		// The button stays disabled until onBooleanResult(false) arrives, so a click cannot start
		// a purchase check before the billing state is known.
		nextButton.setEnabled(false);
		nextButton.setText(R.string.activity_buy_loading);
	}
	
	/**
	 * Ask for purchase details
	 */
	final Bundle queryFullVersion()throws RemoteException{
		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add("fullversion");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle bundle;
		// Uses billing API version 3 and the "inapp" item type for the single "fullversion" SKU.
		// billingService must already be set; if it is null this throws NullPointerException, and
		// a remote failure throws RemoteException.
		bundle = billingService.getSkuDetails(3, this.getPackageName(), "inapp", querySkus);			
		return bundle;
	}
	/**
	 * This is used to confirm the full version purchase,
	 * or do nothing if not purchasing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	   // Only request code 1001 with a non-null data intent is handled; a cancelled or unrelated
	   // result leaves the screen unchanged.
	   if (requestCode == 1001 && data != null) {           
	       int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	       String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	       String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	       // A parse failure of the purchase JSON shows the generic error instead of enabling the
	       // full version.
	       if (resultCode == RESULT_OK && purchaseData!=null ) {
	           try {
	               JSONObject jo = new JSONObject(purchaseData);
	               String sku = jo.getString("productId");
	               AppPreferences.getInstance(this.getApplicationContext()).setFullVersion(true);
	               messageView.setText(R.string.activity_buy_thanks);
	       		   nextButton.setEnabled(false);
	       		   // Disabling the button and waiting 1000 ms keeps the thanks message visible
	       		   // before FinishRunnable runs.
	       		   messageView.postDelayed(new FinishRunnable(this), 1000);
	       		   
	           }catch (JSONException e) {
	        	   showError();
	               e.printStackTrace();
	           }
	       }
	   }
	}
	@Override
	public void finish(){
		// Every call to finish reports RESULT_CANCELED to the calling activity.
		this.setResult(RESULT_CANCELED);
		super.finish();
	}
	/**
	 * Show generic error
	 */
	public void showError(){
		messageView.setText(R.string.activity_buy_error);
		nextButton.setEnabled(false);
	}
	@Override
	public void onBooleanResult(boolean result) {
		if(!result){
			// Only a false result switches the button to its enabled "buy" state; true leaves it
			// disabled with the loading text.
			nextButton.setEnabled(true);	
			nextButton.setText(R.string.buy);
		}
	}
	@Override
	public void onClick(View v) {
		PurchaseCheckTask task = new PurchaseCheckTask(this); 
		task.execute();
	}
}
