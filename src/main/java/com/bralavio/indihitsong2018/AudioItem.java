/*
 * Describes one playlist track with public mutable fields and passes it between components as a
 * Parcelable. Its location is classified by URI scheme: no scheme means a bundled asset, file
 * means local, and anything else is remote and therefore downloadable. Identity is by uri alone.
 */
package com.bralavio.indihitsong2018;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist. uri is a file under the playlist's assets folder when it has no
 * scheme, else a URL. type is read from the screen's track types array.
 */
public class AudioItem implements Parcelable {

	/** The track types of the *_track_types arrays, one lower-case word each. */
	public enum Type {
		AUDIO, STREAM, M3U, PLS;

		public static Type fromString(String name) {
			for (Type type : values()) {
				// Trimmed and case-insensitive, so " Stream " gives STREAM; null, blank or unknown
				// names fall back to AUDIO.
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return AUDIO;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** An M3U or PLS file that expanding turns into the tracks it lists. */
		public boolean isPlaylist() {
			return this == M3U || this == PLS;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		String scheme = Uri.parse(uri).getScheme();
		return scheme != null && !"file".equals(scheme);
	}

	public boolean isAsset() {
		return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
	}

	/** Only remote tracks can be downloaded into the offline cache. */
	public boolean isDownloadable() {
		return isRemote();
	}

	public boolean isSame(AudioItem other) {
		// Title and the other fields are ignored; an item with a null uri never matches anything.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && a.isSame(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// The write order must match the reads in createFromParcel; type is written by name, so it
		// must not be null here.
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// type is filled in after construction because the parcel holds it last.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
