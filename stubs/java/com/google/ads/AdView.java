// Stand-in for AdMob's AdView: a grey "Ad" placeholder of the requested size that loads nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Placeholder banner; counts load requests until destroyed.
 */
public class AdView extends TextView {

	private final AdSize size;
	final String unitId;
	int requests;
	boolean destroyed;

	public AdView(Activity activity, AdSize size, String unitId) {
		super(activity);
		this.size = size;
		this.unitId = unitId;
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.GRAY);
	}

	/**
	 * "Loads" an ad: counts the request and redraws.
	 */
	public void loadAd(AdRequest request) {
		if (!destroyed) {
			requests++;
			invalidate();
		}
	}

	/**
	 * Destroys the ad; later requests are ignored.
	 */
	public void destroy() {
		destroyed = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize(Math.round(size.width * density), widthMeasureSpec),
				resolveSize(Math.round(size.height * density), heightMeasureSpec));
	}
}
