/*
 * Background task that points a MediaMetadataRetriever at the byte range of the first asset
 * descriptor, closes the descriptor, and hands the retriever to readTags. onPostExecute then
 * passes the tags to reportTags on the main thread.
 */
package com.bralavio.indihitsong2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled track's tags; the descriptor is closed once the retriever has it. */
public class AssetMetadataLoader extends InfoLoadTask<AssetFileDescriptor, String[]> {

	public AssetMetadataLoader(InfoListener listener) {
		super(listener);
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			fds[0].close();
		}
		catch (Exception e) {
			// A failed open is only logged, and readTags still runs on the retriever that never
			// got a source.
			e.printStackTrace();
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags) {
		reportTags(tags);
	}
}
