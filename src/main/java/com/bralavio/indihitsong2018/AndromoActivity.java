/*
 * Abstract base for the app's screens. onCreate first asks the subclass for its layout through
 * setContentView(), then turns on the toolbar's up arrow when the subclass's isParentReachable
 * returns true. After the views exist, onPostCreate passes the theme's colorPrimary to
 * onToolbarSwatchReady, with -1 as the control colour, but only when isToolbarEnabled is true.
 * Subclasses supply the layout, the parent class names, the analytics strings and the flags
 * through the abstract methods. ParentHelper resolves the parent class names with Class.forName to
 * decide whether going up is possible.
 */
package com.bralavio.indihitsong2018;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the screens: sets the screen's layout, its toolbar title and up navigation, and
 * hands the toolbar colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent screen to go up to. */
	public static class ParentHelper {
		/** True when one of the screen's parent class names is an activity of this app; style is the navigation style asked for. */
		public boolean isReachable(Activity activity, String style) {
			// Only AndromoActivity subclasses have a parent list, so every other activity type
			// gets false without any lookup.
			if (activity instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					try {
						// A name counts only if it loads as a class and is an Activity subclass.
						// The first such name ends the search, so the order of the names matters
						// only for speed.
						if (Activity.class.isAssignableFrom(Class.forName(name))) {
							return true;
						}
					}
					catch (ClassNotFoundException e) {
						// Not a class of this app: that parent cannot be reached.
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// A null action bar, as with a theme that has none, just skips the up arrow.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// -1 as the control colour leaves the choice to the subclass. Audio412218 treats it as
			// "read the colour from the toolbar theme".
			onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** The end of a screen's onCreateOptionsMenu, once it has inflated its menu. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	/** The toolbar's colour and the colour of the controls on it; -1 for none. */
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
