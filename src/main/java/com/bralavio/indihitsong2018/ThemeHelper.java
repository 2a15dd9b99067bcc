/*
 * Small lookups for screens: the accent colour comes through ThemeAttrs, which falls back to
 * black, and the app name is the package manager's label.
 */
package com.bralavio.indihitsong2018;

import android.content.Context;

public class ThemeHelper {

	/** The theme's accent colour. */
	public static int getDefaultColor(Context context) {
		return ThemeAttrs.getColor(context, R.attr.colorAccent);
	}

	/** The app's name (its label) for a text about the app; color, the screen's colour, leaves plain text as it is. */
	public static String getAppName(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
