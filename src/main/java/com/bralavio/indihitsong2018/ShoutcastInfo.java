/*
 * A plain data holder: the counts, status and bitrate are public mutable fields filled in after
 * construction, while the song title is fixed by the package-private constructor.
 */
package com.bralavio.indihitsong2018;

/**
 * A SHOUTcast v1 server's status, as MetadataLoader reads it from the server's 7.html page.
 * empty() is one shared instance, which the screens compare by identity.
 */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	ShoutcastInfo(String songTitle) {
		this.songTitle = songTitle;
	}

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
