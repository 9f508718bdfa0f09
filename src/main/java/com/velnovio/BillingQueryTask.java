/*
 * Fetches a text description of purchases on a background thread through BillingHelper and passes
 * it to the listener on the UI thread. It uses the same split as the full-version check:
 * doInBackground goes to fetchInBackground, and onPostExecute goes to deliverResult.
 */
package com.velnovio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.velnovio.util.BillingHelper;

public class BillingQueryTask extends AsyncTask<Void, Void, String>
{
	private static final String logTag = BillingQueryTask.class.getSimpleName();

	private IInAppBillingService billingService;
	private Context context;
	private StringCallback listener = null;

	public BillingQueryTask(IInAppBillingService billingService, Context context, StringCallback listener)
	{
		this.billingService = billingService;
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		return fetchInBackground(params);
	}

	protected String fetchInBackground(Void... params)
	{
		String str = null;
		try
		{
			// If the remote call throws, str stays null and the listener receives null.
			str = BillingHelper.describePurchases(billingService, context);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return str;
	}

	@Override
	protected void onPostExecute(String result)
	{
		deliverResult(result);
	}

	protected void deliverResult(String result)
	{
		super.onPostExecute(result);
		// A null listener is allowed; the result is then dropped.
		if (listener != null)
		{
			listener.onStringResult(result);
		}
	}
}
