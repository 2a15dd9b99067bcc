/*
 * Lets a screen receive tags as a TrackInfo and ignore stream status reports.
 */
package com.bralavio.indihitsong2018;

// Joins the screens' track tag listeners (AudioScreenAInfoListener, AudioScreenBInfoListener) to InfoLoadTask.InfoListener.
interface InfoCallback extends InfoLoadTask.InfoListener {

	void onInfoLoaded(TrackInfo info);

	@Override
	default void gotMetadata(String title, String album, String artist, String year) {
		// The title is dropped; artist, album and year go to TrackInfo in that order.
		onInfoLoaded(new TrackInfo(artist, album, year));
	}

	@Override
	default void gotShoutcastInfo(ShoutcastInfo info) {
	}
}
