package com.jeremyfeinstein.slidingmenu.lib.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for jfeinstein10's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.app): a
 * support-v4 FragmentActivity whose window holds a SlidingMenu. setContentView puts the content in
 * it, setBehindContentView the left menu; getSlidingMenu() gives it; Back closes an open menu.
 * <fragment> tags of any layout it inflates make support fragments (support-v4 r7 only hooks the
 * old three-argument onCreateView, which the platform no longer calls for them).
 */
public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu menu;

	public SlidingMenu getSlidingMenu() {
		if (menu == null) {
			menu = new SlidingMenu(this);
		}
		return menu;
	}

	@Override
	public void setContentView(int layoutResID) {
		colocaMenu().setContent(layoutResID);
	}

	/**
	 * Leaving this call out throws nothing here. SlidingMenu instead throws IllegalStateException
	 * from onPostCreate when it was never called.
	 */
	public void setBehindContentView(int layoutResID) {
		colocaMenu().setMenu(layoutResID);
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			return onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && menu != null && menu.isMenuShowing()) {
			menu.showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/** The SlidingMenu becomes the window's content the first time a view is set. */
	private SlidingMenu colocaMenu() {
		SlidingMenu m = getSlidingMenu();
		if (m.getParent() == null) {
			super.setContentView(m);
		}
		return m;
	}
}
