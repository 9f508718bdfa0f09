/*
 * Checks on a background thread whether a full-version purchase exists, using BillingHelper with
 * the given billing service. It then hands the boolean to the listener on the UI thread.
 * doInBackground only delegates to checkInBackground, and onPostExecute only delegates to
 * deliverResult, so the work and the delivery can each be called on their own.
 */
package com.velnovio;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.velnovio.util.BillingHelper;

public class BillingCheckTask extends AsyncTask<Void, Void, Boolean>
{
	private static final String logTag = BillingCheckTask.class.getSimpleName();

	private IInAppBillingService billingService;
	private Context context;
	private BooleanCallback listener = null;

	public BillingCheckTask(IInAppBillingService billingService, Context context, BooleanCallback listener)
	{
		this.billingService = billingService;
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		return checkInBackground(params);
	}

	protected Boolean checkInBackground(Void... params)
	{
		boolean upgraded = false;
		try
		{
			// A RemoteException leaves upgraded at false, so a failed query reports the same
			// result as having no purchase.
			upgraded = BillingHelper.hasFullVersionPurchase(billingService, context);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return upgraded;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		deliverResult(result);
	}

	protected void deliverResult(Boolean result)
	{
		super.onPostExecute(result);
		if (listener != null)
		{
			listener.onBooleanResult(result);
		}
	}
}
