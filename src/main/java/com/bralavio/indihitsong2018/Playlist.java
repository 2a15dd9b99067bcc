package com.bralavio.indihitsong2018;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen. Items keep the order of the screen's arrays; in SHUFFLE mode the
 * playing order is a shuffled permutation of the item indexes.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum ExpandMode { AUTOMATIC }

	/** MANUAL is a press of next; AUTOMATIC is the end of a track, which ONE_TRACK repeats. */
	public enum NavigationSource { MANUAL, AUTOMATIC }

	public String id;
	public String name;
	/** The assets folder of the playlist's bundled files. */
	public String folder;
	public String description;
	public String genre;
	public String author;
	public String category;
	public String artwork;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	final List<AudioItem> items = new ArrayList<>();
	/** The playing order: item indexes, shuffled in SHUFFLE mode. */
	private int[] order = new int[0];
	private int currentIndex = -1;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	void add(AudioItem item) {
		items.add(item);
		order = Arrays.copyOf(order, items.size());
		order[items.size() - 1] = items.size() - 1;
		if (currentIndex == -1) {
			currentIndex = 0;
		}
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrent(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same id, whatever its tracks. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same playing order. */
	public boolean matches(Object other) {
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (!isSameAs(playlist) || playlist.size() != size() || !hasSameOrder(playlist)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSame(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/** A new playing order; the current track plays first. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				indexes.add(i);
			}
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			indexes.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	private int position() {
		int[] playing = playingOrder();
		for (int i = 0; i < playing.length; i++) {
			if (playing[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private int[] playingOrder() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	/**
	 * Moves to the next track of the playing order and returns its index, or -1 (the index
	 * unchanged) past the last track when nothing repeats. At a track's end ONE_TRACK stays.
	 */
	public int next(NavigationSource source) {
		if (items.isEmpty()) {
			return -1;
		}
		if (source == NavigationSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return currentIndex;
		}
		int position = position() + 1;
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = 0;
		}
		currentIndex = playingOrder()[position];
		return currentIndex;
	}

	/** Moves to the previous track of the playing order, wrapping to the last. */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		int position = position() - 1;
		currentIndex = playingOrder()[position < 0 ? items.size() - 1 : position];
		return currentIndex;
	}

	/** True when the screen's types hold a playlist file (M3U or PLS) that expanding turns into tracks. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]).isPlaylist()) {
				return true;
			}
		}
		return false;
	}

	/** The class name of the screen that shows this playlist, opened from the player's notification. */
	public String activityClassName;
}
