/*
 * Only urls[0] is read in the background step, with an empty header map, and the tag array it
 * yields goes to reportTags in onPostExecute.
 */
package com.bralavio.indihitsong2018;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class UrlMetadataLoader extends InfoLoadTask<String, String[]> {

	public UrlMetadataLoader(InfoListener listener) {
		super(listener);
	}

	@Override
	protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags) {
		reportTags(tags);
	}
}
