/*
 * Gives subclasses a listener to report to and a helper that reads four tags from a
 * MediaMetadataRetriever. The tags are then forwarded together through gotMetadata.
 */
package com.bralavio.indihitsong2018;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track info loaders; the screens keep the running one and cancel it. The
 * listener is called on the UI thread, and not at all once the task is cancelled.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface InfoListener {
		void gotShoutcastInfo(ShoutcastInfo info);

		void gotMetadata(String title, String album, String artist, String year);

		/** status is -1 when the server cannot be reached or read, -2 for a non-OK HTTP status, -3 for a page in another format. */
		default void gotError(String url, int status) {
		}
	}

	final InfoListener listener;

	InfoLoadTask(InfoListener listener) {
		this.listener = listener;
	}

	/** The title, album, artist and year tags of the retriever's source, nulls where it cannot be read; releases the retriever. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// Index order title, album, artist, year matches the parameter order of gotMetadata, which
		// reportTags relies on.
		String[] tags = new String[4];
		try {
			tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// The release is reached only if all four reads succeed. If one read throws, the tags
			// read before it are returned and the later ones stay null.
			retriever.release();
		}
		catch (Exception e) {
			// A source that could not be set holds no retriever to read or release.
			e.printStackTrace();
		}
		return tags;
	}

	void reportTags(String[] tags) {
		// Needs an array of at least four entries in the order of readTags. Null tags are passed
		// on to the listener unchanged.
		listener.gotMetadata(tags[0], tags[1], tags[2], tags[3]);
	}
}
