/*
 * A fixed settings lookup: the context is ignored and every caller gets the streaming player.
 */
package com.bralavio.indihitsong2018;

import android.content.Context;

public class PodcastPreferences {

	/** The player the screens use; this app streams every track. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
