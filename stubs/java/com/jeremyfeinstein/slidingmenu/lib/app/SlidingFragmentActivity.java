// Small working stand-in, written for this project, for the SlidingMenu library's
// SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu), since no registry serves that library.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A FragmentActivity whose view tree is a SlidingMenu: setBehindContentView sets the menu,
 * setContentView the content, so both can be found with findViewById.
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		super.setContentView(mSlidingMenu);
	}

	/**
	 * Optional here, while the library's onPostCreate throws IllegalStateException when no behind
	 * view was set.
	 */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(int layoutResID) {
		mSlidingMenu.setContent(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Shows the menu, or hides it when it shows. */
	public void toggle() {
		mSlidingMenu.toggle();
	}
}
