/*
 * Keeps a screen's tracks with a current index and a playing order, and next and previous move
 * through them under the repeat and shuffle modes. add keeps order as long as items by appending
 * the new index. PlaylistBuilder makes a playlist from resource arrays, expanding M3U and PLS
 * entries read from assets or URLs. PlaylistLoader saves a playlist to a JSON file and restores
 * it. readPlaylist reads the JSON that readHeader parsed, so readHeader must run first.
 */
package com.bralavio.indihitsong2018;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	/** The screen that the playing notification opens. */
	public String activityClassName;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Package-private so PlaylistLoader.write can read the tracks directly. Only add() appends,
	 * which keeps order in step with this list.
	 */
	final List<AudioItem> items = new ArrayList<>();
	/** The playing order: item indexes, shuffled in SHUFFLE mode. */
	private int[] order = new int[0];
	/** Set by shuffle(); a playlist whose mode is set to SHUFFLE as a field is shuffled when first played. */
	private boolean shuffled;
	/**
	 * -1 only while the playlist is empty. The first add() sets it to 0, and setCurrentIndex
	 * ignores out-of-range values, so after that it stays a valid index.
	 */
	private int currentIndex = -1;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	void add(AudioItem item) {
		items.add(item);
		// Grows order by one and puts the new index at the end, so an unshuffled order is 0, 1, 2
		// and so on. After a shuffle, a newly added track plays last until the next shuffle.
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
		// Without the -1 check, an empty playlist would call index -1 current.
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
			// A null uri argument matches nothing. With duplicate URIs the first match wins.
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

	/** The same playlist object, as equals(Object) would say: a freshly loaded or expanded copy does not match. */
	public boolean matches(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		// Compares the stored arrays. In SEQUENTIAL mode these can still hold an earlier shuffle,
		// which is not the order actually played.
		return other != null && Arrays.equals(order, other.order);
	}

	/** A new playing order; the current track plays first. */
	public void shuffle() {
		// Collects every index except the current one, shuffles them, then puts the current one
		// first. With 4 tracks and current 2, the result is 2 followed by 0, 1 and 3 in random
		// order.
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
		// indexes holds one value per item, the same count as order's slots, so the copy fills
		// every slot.
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
		// Marks the order as set, so playingOrder stops reshuffling it on every move.
		shuffled = true;
	}

	private int position() {
		int[] playing = playingOrder();
		for (int i = 0; i < playing.length; i++) {
			// Linear search for the current track's place in the playing order; the result is -1
			// only when the playlist is empty.
			if (playing[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private int[] playingOrder() {
		// SHUFFLE returns the stored array itself. SEQUENTIAL builds 0..n-1 fresh on each call and
		// leaves any earlier shuffle in order for when SHUFFLE is set again.
		if (playlistMode == PlaylistMode.SHUFFLE) {
			if (!shuffled) {
				shuffle();
			}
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
		// Only the end of a track repeats in place; a manual press still advances.
		if (source == NavigationSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return currentIndex;
		}
		// With order 2,0,1 and current 0, position 1 becomes 2, so the current track becomes 1.
		// From track 1, position 3 wraps to 0 (track 2) under ONE_TRACK or ALL_TRACKS, and returns
		// -1 under OFF.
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
		// Always wraps, whatever the repeat mode: with order 2,0,1 and current 2, position 0 moves
		// to the last slot, track 1.
		int position = position() - 1;
		currentIndex = playingOrder()[position < 0 ? items.size() - 1 : position];
		return currentIndex;
	}

	/** True when the screen's types hold a playlist file (M3U or PLS) that expanding turns into tracks. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		// Stops at the shorter array, so a type without a matching file entry is not counted.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromString(types[i]).isPlaylist()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from a screen's four arrays (files, titles, descriptions, track types).
	 * The folder is the id's part before '/'. Building turns each M3U or PLS entry, a bundled file
	 * under the folder or a URL, into the tracks it lists. A PlaylistManager runs build() on its
	 * worker thread as expander and may cancel() it from the main thread.
	 */
	public static class PlaylistBuilder {
		/**
		 * Matches lines such as "File1=x", "Title2 = y" and "Length1=-1" in any case. Group 1 is
		 * the key, group 2 the track number and group 3 the value.
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)\\s*(file|title|length)(\\d+)\\s*=(.*)");
		/** The application, whose assets an expander (made without a context) reads. */
		private static Context appContext;

		public String id;
		public String name;
		public String description;
		public String genre;
		public String author;
		public String category;
		public String artwork;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] types;
		/**
		 * Volatile because build() runs on a worker thread while cancel() and the status checks
		 * come from the main thread.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			// Only the context is recorded; id and name stay null.
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** One entry an index of the four arrays; types hold lower-case words (audio, stream, m3u, pls). */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The arrays are kept as given. build() indexes titles, descriptions and types by each
			// position in files, so each must be at least as long as files.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			started = true;
			return this;
		}

		/** The playlist, or null when cancelled or when a playlist entry could not be read. */
		public Playlist build() {
			running = true;
			try {
				Playlist playlist = new Playlist(id, name);
				// The id "rock/top" gives the folder "rock"; an id without '/' is its own folder.
				playlist.folder = id == null ? null : id.split("/")[0];
				playlist.description = description;
				playlist.genre = genre;
				playlist.author = author;
				playlist.category = category;
				playlist.artwork = artwork;
				playlist.playlistMode = playlistMode;
				playlist.repeatMode = repeatMode;
				playlist.activityClassName = activityClassName;
				// cancelled is checked before each entry here and before each line inside expand,
				// so a cancel takes effect at the next check and build returns null.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Type type = AudioItem.Type.fromString(types[i]);
					if (type.isPlaylist()) {
						expand(playlist, files[i], type, titles[i], descriptions[i]);
					} else {
						playlist.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				return cancelled ? null : playlist;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Cleared on success, failure and cancel alike, so afterwards isStarted and
				// isRunning both read false.
				started = false;
				running = false;
			}
		}

		/**
		 * Adds the tracks that an M3U or PLS file lists, relative ones resolved against the file's
		 * folder or URL. A length of -1 marks a live stream; a track without a title takes the entry's.
		 */
		private void expand(Playlist playlist, String file, AudioItem.Type type, String title, String description) throws IOException {
			// An entry with a URI scheme is fetched over the network with 15-second timeouts. One
			// without a scheme is opened from assets under the folder, so folder "rock" and file
			// "list.m3u" open "rock/list.m3u".
			boolean remote = Uri.parse(file).getScheme() != null;
			InputStream in;
			if (remote) {
				URLConnection connection = new URL(file).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			} else {
				in = appContext.getAssets().open(playlist.folder + "/" + file);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				// Each track is {file, title, length}, by its number (PLS) or its place (M3U).
				Map<Integer, String[]> entries = new TreeMap<>();
				// The pending M3U entry: #EXTINF fills in its title and length, and the next
				// non-comment line completes it with the file.
				String[] entry = new String[3];
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					Matcher pls = PLS_LINE.matcher(line);
					// In a PLS file, lines that are not numbered File, Title or Length keys, such
					// as "[playlist]" or "NumberOfEntries=2", are skipped.
					if (type == AudioItem.Type.PLS && pls.matches()) {
						Integer number = Integer.valueOf(pls.group(2));
						if (!entries.containsKey(number)) {
							entries.put(number, new String[3]);
						}
						String key = pls.group(1).toLowerCase(Locale.US);
						// A repeated key for the same number overwrites the earlier value. The
						// TreeMap sorts by number, so File2 written before File1 still yields
						// track 1 first.
						entries.get(number)["file".equals(key) ? 0 : "title".equals(key) ? 1 : 2] = pls.group(3).trim();
					} else if (type == AudioItem.Type.M3U && line.startsWith("#EXTINF:")) {
						// "#EXTINF:-1,Radio One" gives the length "-1" and the title "Radio One".
						// Without a comma, everything after the prefix is the length and the title
						// is null.
						int comma = line.indexOf(',');
						entry[1] = comma < 0 ? null : line.substring(comma + 1).trim();
						entry[2] = line.substring(8, comma < 0 ? line.length() : comma).trim();
					} else if (type == AudioItem.Type.M3U && line.length() > 0 && !line.startsWith("#")) {
						entry[0] = line;
						// Keys count 0, 1, 2 in arrival order, so M3U tracks keep the file's
						// order. A fresh array starts the next entry so the stored one is not
						// overwritten.
						entries.put(entries.size(), entry);
						entry = new String[3];
					}
				}
				for (String[] track : entries.values()) {
					// Entries with no file, such as a PLS Title or Length without its File, are
					// dropped.
					if (track[0] != null) {
						// Absolute URIs are kept. Relative ones are resolved against the
						// playlist's URL, or for assets against the part of file up to its last
						// '/'. So "a.mp3" listed in "sub/list.pls" becomes "sub/a.mp3", without
						// the folder.
						String uri = Uri.parse(track[0]).getScheme() != null ? track[0] : remote
								? new URL(new URL(file), track[0]).toString() : file.substring(0, file.lastIndexOf('/') + 1) + track[0];
						// A length of exactly "-1" makes a STREAM; anything else, including no
						// length, makes AUDIO. Every track gets the entry's description.
						playlist.add(new AudioItem(uri, track[1] != null && track[1].length() > 0 ? track[1] : title, description,
								"-1".equals(track[2]) ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO));
					}
				}
			} finally {
				// Closing the reader also closes the underlying network or asset stream.
				reader.close();
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Given its tracks and not yet built. */
		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. readHeader reads the file
	 * and its timestamp (when it was written), readPlaylist gives the playlist it holds. A
	 * PlaylistManager sets state to CANCELLED from the main thread.
	 */
	public static class PlaylistLoader {
		public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Volatile so the reading loop sees a CANCELLED written by another thread.
		 */
		public volatile LoadState state = LoadState.IDLE;
		/**
		 * Milliseconds from System.currentTimeMillis() at write time, read back from the file by
		 * readHeader.
		 */
		public long timestamp;
		private Playlist playlist;
		/**
		 * Parsed by readHeader and used by readPlaylist, so readPlaylist needs a successful
		 * readHeader first.
		 */
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void readHeader(Context context, String fileName) throws IOException {
			// A cancel before the start returns without reading, leaving json unset.
			if (isCancelled()) {
				return;
			}
			state = LoadState.LOADING;
			InputStream in = null;
			try {
				in = context.openFileInput(fileName);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The cancel check runs between reads. A cancel partway through drops what was
				// read and returns with no exception, with state left at CANCELLED.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					out.write(buffer, 0, n);
				}
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(out.toString("UTF-8"));
				// A file without a numeric timestamp throws JSONException, which ends as FAILED
				// and an IOException.
				timestamp = json.getLong("timestamp");
			} catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		public Playlist readPlaylist(Context context) throws IOException {
			try {
				// Keys that are absent come back as null through the optString fallback.
				playlist = new Playlist(json.optString("id", null), json.optString("name", null));
				playlist.folder = json.optString("folder", null);
				playlist.description = json.optString("description", null);
				playlist.genre = json.optString("genre", null);
				playlist.author = json.optString("author", null);
				playlist.category = json.optString("category", null);
				playlist.artwork = json.optString("artwork", null);
				playlist.activityClassName = json.optString("activityClassName", null);
				// Both modes are required: a missing key throws JSONException and an unknown name
				// throws IllegalArgumentException, and both end as FAILED.
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					// uri is the only item key that must be present.
					AudioItem audioItem = new AudioItem(item.getString("uri"), item.optString("title", null),
							item.optString("description", null), AudioItem.Type.fromString(item.optString("type")));
					audioItem.artist = item.optString("artist", null);
					audioItem.album = item.optString("album", null);
					audioItem.year = item.optString("year", null);
					// add rebuilds order in file order, so a saved shuffle is not restored; a
					// SHUFFLE playlist shuffles again on its first move.
					playlist.add(audioItem);
				}
				state = LoadState.LOADED;
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
		}

		public void write(Context context, String fileName) throws IOException {
			// Needs a playlist, from the one-argument constructor or an earlier readPlaylist.
			state = LoadState.SAVING;
			try {
				// This write time becomes the timestamp that readHeader later returns.
				timestamp = System.currentTimeMillis();
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("type", item.type.name()));
				}
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("name", playlist.name).put("folder", playlist.folder).put("description", playlist.description)
						.put("genre", playlist.genre).put("author", playlist.author).put("category", playlist.category)
						.put("artwork", playlist.artwork).put("activityClassName", playlist.activityClassName)
						.put("repeatMode", playlist.repeatMode.name()).put("playlistMode", playlist.playlistMode.name())
						.put("items", items);
				// MODE_PRIVATE replaces any earlier file of the same name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoadState.SAVED;
			} catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}
}
