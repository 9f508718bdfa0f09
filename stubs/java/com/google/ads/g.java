// Stand-in for AdMob's ad size class (g): only the two banner sizes the app uses.
package com.google.ads;

/**
 * Ad size in dp.
 */
public final class g {

	/** Standard 320x50 banner. */
	public static final g a = new g(320, 50);
	/** 728x90 leaderboard for tablets. */
	public static final g b = new g(728, 90);

	final int width;
	final int height;

	private g(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
