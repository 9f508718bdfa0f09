package com.velnovio.util;

import android.content.Context;

import java.util.Calendar;

/**
 * Utility class for daily download limit logic.
 * 
 */
public class DailyLimit {
	private static final String TAG = DailyLimit.class.getSimpleName();

	/**
	 * Private constructor.
	 */
	private DailyLimit() {

	}


	/**
	 * Returns true if the user has not reached his daily limit.
	 * @param c Context.
	 * @return true if the user has not attained his daily limit.
	 */
	public static boolean isUnderDailyLimit(final Context c) {
		resetIfNewDay(c);
		return AppPreferences.getInstance(c).getDownloadNumber() < 5;
	}

	/**
	 * Record the use of an app functionality. If a new day has begun, the
	 * download count is reset to 0. 
	 * @param c Context.
	 */
	public static void recordDailyUse(final Context c){
		resetIfNewDay(c);
		Calendar now = Calendar.getInstance();
		truncateToDay(now);
		AppPreferences.getInstance(c).setLastDownload(now.getTimeInMillis());
		AppPreferences.getInstance(c).setDownloadNumber(AppPreferences.getInstance(c).getDownloadNumber() + 1);
	}

	/**
	 * Resets the time of day to midnight (00:00:00.000).
	 * 
	 * @param cal
	 *            The calendar to be truncated.
	 */
	private static void truncateToDay(final Calendar cal) {
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

		cal.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * Resets the daily user limit count if a day has passed since the current daily limit period has started.
	 * @param c Context. 
	 */
	public static void resetIfNewDay(final Context c){

		long lastDownload = AppPreferences.getInstance(c).getLastDownload();

		if(lastDownload != 0){
			Calendar lastEvent = Calendar.getInstance();
			lastEvent.setTimeInMillis(lastDownload);

			Calendar now = Calendar.getInstance();
			truncateToDay(now);

			if(now.after(lastEvent)){
				AppPreferences.getInstance(c).setDownloadNumber(0);
			}
		}
	}
}
