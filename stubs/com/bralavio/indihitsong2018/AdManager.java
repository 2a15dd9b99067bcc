/*
 * Both methods have empty bodies here, so loading an ad into a layout or resetting changes
 * nothing.
 */
package com.bralavio.indihitsong2018;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills a screen's ad layout: no ad network is part of this
 * build, so it shows nothing.
 */
public class AdManager {

	public static void loadAd(Activity activity, LinearLayout layout) {
	}

	public static void reset() {
	}
}
