// Small working stand-in, written for this project, for the SlidingMenu library
// (com.jeremyfeinstein.slidingmenu), since no registry serves that library.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame holding the menu (behind, hidden until shown) and the content above it. Showing the
 * menu moves the content to the right so the menu's width (frame width - behind offset) shows.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_FULLSCREEN = 1;

	private View mMenu;
	private View mContent;
	private boolean mMenuShowing;
	private Drawable mShadowDrawable;
	private int mShadowWidth;
	private int mBehindOffset;
	// Kept only: the menu opens at once, with no sliding, fading or swiping.
	private float mBehindScrollScale;
	private float mFadeDegree;
	private int mTouchModeAbove;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** The menu view; it goes under the content and stays hidden until shown. */
	public void setMenu(View menu) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = menu;
		mMenu.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		addView(mMenu, 0);
	}

	/** The content view, above the menu. */
	public void setContent(View content) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = content;
		addView(mContent);
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getDrawable(resId);
	}

	/** How much of the content stays in view while the menu shows, in pixels. */
	public void setBehindOffset(int behindOffset) {
		mBehindOffset = behindOffset;
	}

	public void setBehindScrollScale(float behindScrollScale) {
		mBehindScrollScale = behindScrollScale;
	}

	public void setFadeDegree(float fadeDegree) {
		mFadeDegree = fadeDegree;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		mTouchModeAbove = touchModeAbove;
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** Hides the menu and puts the content back in place. */
	public void showContent() {
		// Closing happens at once as well, while the library slides the content back unless
		// showContent(false) is called.
		mMenuShowing = false;
		if (mMenu != null) {
			mMenu.setVisibility(View.INVISIBLE);
		}
		if (mContent != null) {
			mContent.setTranslationX(0);
		}
		invalidate();
	}

	/**
	 * Private here, while the library's showMenu() is public; in this stub the menu can only be
	 * opened through toggle().
	 */
	private void showMenu() {
		mMenuShowing = true;
		int menuWidth = getWidth() - mBehindOffset;
		if (mMenu != null) {
			mMenu.getLayoutParams().width = menuWidth;
			mMenu.setVisibility(View.VISIBLE);
			mMenu.requestLayout();
		}
		if (mContent != null) {
			mContent.setTranslationX(menuWidth);
		}
		invalidate();
	}

	/** Draws the shadow along the content's left edge while the menu shows. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenuShowing && mShadowDrawable != null && mContent != null) {
			int left = mContent.getLeft() + (int) mContent.getTranslationX();
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}
}
