/*
 * Immutable: the three final fields are set once by the package-private constructor, in artist,
 * album, year order.
 */
package com.bralavio.indihitsong2018;

/** The tags that InfoCallback hands to the screens; the title is the item's own. */
class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
