/*
 * A package-private holder for a listener whose defaults route SHOUTcast info to onTrackLoaded and
 * errors to onInfoError while ignoring metadata, so screens implement just two methods.
 */
package com.bralavio.indihitsong2018;

interface TrackEvents {

	// Joins the screens' stream info listeners (AudioScreenAPathListener, AudioScreenBPathListener) to InfoLoadTask.InfoListener.
	interface Listener extends InfoLoadTask.InfoListener {
		void onTrackLoaded(ShoutcastInfo result);

		void onInfoError(String url, int status);

		@Override
		default void gotShoutcastInfo(ShoutcastInfo info) {
			onTrackLoaded(info);
		}

		@Override
		default void gotMetadata(String title, String album, String artist, String year) {
		}

		@Override
		default void gotError(String url, int status) {
			onInfoError(url, status);
		}
	}
}
