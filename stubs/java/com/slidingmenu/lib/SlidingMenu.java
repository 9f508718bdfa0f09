// Stand-in for the SlidingMenu library: a frame holding a menu behind the activity's content, which slides the content aside to show the menu.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Left menu behind the content. Showing it shifts the content right by the menu width
 * (view width minus the behind offset); hiding it puts the content back.
 */
public class SlidingMenu extends FrameLayout {

	private final FrameLayout behind;
	private View above;
	private View menu;
	private int behindOffset;
	private boolean slidingEnabled = true;
	private boolean showing;
	int touchModeAbove;
	int touchModeBehind;
	float fadeDegree;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Moves the activity's content view into this frame, above the menu, and puts this frame in
	 * the window's content frame.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
		above = frame.getChildAt(0);
		frame.removeView(above);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		frame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		menu = LayoutInflater.from(above != null ? above.getContext() : getContext()).inflate(layoutRes, behind, false);
		behind.addView(menu);
	}

	public View getMenu() {
		return menu;
	}

	/** Shows the menu. */
	public void showMenu() {
		showing = true;
		update();
	}

	/** Toggles the menu; with sliding disabled an open menu stays open. */
	public void toggle() {
		if (!showing) {
			showMenu();
		} else if (slidingEnabled) {
			showing = false;
			update();
		}
	}

	/** Returns whether the menu shows. */
	public boolean isMenuShowing() {
		return showing;
	}

	/** Width of the content left visible beside the open menu. */
	public void setBehindOffset(int px) {
		behindOffset = px;
		((LayoutParams) behind.getLayoutParams()).rightMargin = px;
		requestLayout();
	}

	public void setBehindOffsetRes(int dimenRes) {
		setBehindOffset(getResources().getDimensionPixelSize(dimenRes));
	}

	/** A negative offset narrows the content by that much, so it fits beside the open menu. */
	public void setAboveOffset(int px) {
		((LayoutParams) above.getLayoutParams()).rightMargin = -px;
		requestLayout();
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setTouchModeBehind(int mode) {
		touchModeBehind = mode;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		update();
	}

	private void update() {
		behind.setVisibility(showing ? VISIBLE : INVISIBLE);
		if (above != null) {
			above.setTranslationX(showing ? getWidth() - behindOffset : 0);
		}
	}
}
