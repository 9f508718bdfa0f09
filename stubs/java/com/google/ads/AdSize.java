// Stand-in for AdMob's ad size class: only the two banner sizes the app uses.
package com.google.ads;

/**
 * Ad size in dp.
 */
public final class AdSize {

	/** Standard 320x50 banner. */
	public static final AdSize BANNER = new AdSize(320, 50);
	/** 728x90 leaderboard for tablets. */
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
