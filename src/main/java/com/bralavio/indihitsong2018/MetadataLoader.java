/*
 * Fetches the page on the AsyncTask worker and parses its seven comma-separated fields into a
 * ShoutcastInfo. A failure returns null and leaves a code in status. onPostExecute then reports
 * that code before handing the null info to the listener on the UI thread.
 */
package com.bralavio.indihitsong2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, <stream url>/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A failure is reported with gotError(stream url, status) and then gotShoutcastInfo(null).
 */
public class MetadataLoader extends InfoLoadTask<String, ShoutcastInfo> {

	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
	 * background work finishes.
	 */
	private String url;
	private int status;

	public MetadataLoader(InfoListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			// Trailing slashes are stripped first, so a stream URL ending in "/", "//" or no slash
			// always gives exactly one slash before "7.html".
			HttpURLConnection connection = (HttpURLConnection) new URL(url.replaceAll("/+$", "") + "/7.html").openConnection();
			// The server answers a browser with the page and anything else with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					status = -2;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				// Decoded only once the whole body is buffered, so a multi-byte character split
				// across two reads stays whole.
				page = out.toString("UTF-8");
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			status = -1;
			return null;
		}
		int start = page.indexOf("<body>");
		int end = page.lastIndexOf("</body>");
		// The split limit of 7 keeps commas in the song title inside the last field:
		// "5,1,9,100,7,128,Artist, Song" gives the title "Artist, Song". A page without a body
		// gives no fields.
		String[] fields = start < 0 || end < start ? new String[0] : page.substring(start + 6, end).split(",", 7);
		// Fewer than seven fields, or a non-number in the first six, throws here; the catch turns
		// either into status -3.
		try {
			ShoutcastInfo info = new ShoutcastInfo(fields[6]);
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		}
		catch (RuntimeException e) {
			status = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			listener.gotError(url, status);
		}
		// Called with null after an error too, so every completed run gives the listener exactly
		// one info callback.
		listener.gotShoutcastInfo(info);
	}
}
