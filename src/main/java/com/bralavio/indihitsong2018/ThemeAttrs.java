/*
 * Each lookup styles a one-element attribute array against the context's theme, reads index 0 and
 * recycles the array. getThemedContext wraps a context so that such lookups read another theme.
 */
package com.bralavio.indihitsong2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Values of the current theme's attributes. */
public class ThemeAttrs {

	/** The colour the attribute names, black when the theme has none. */
	public static int getColor(Context context, int attr) {
		return getColor(context, attr, Color.BLACK);
	}

	/** The style or resource the attribute names, 0 when the theme has none. */
	public static int getResourceId(Context context, int attr) {
		// The value is read before recycle, since the array must not be used once it has been
		// handed back.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour: what is drawn on its background. */
	public static int getForegroundColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or defaultColor when it has none. */
	public static int getSecondaryColor(Context context, int defaultColor) {
		return getColor(context, android.R.attr.textColorSecondary, defaultColor);
	}

	/**
	 * The colour lookups share this method; e.g. getSecondaryColor(context, Color.GRAY) on a theme
	 * without textColorSecondary yields Color.GRAY.
	 */
	private static int getColor(Context context, int attr, int defaultColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
