/*
 * Runs one MediaPlayer at a time on the main thread, driven by start intents and by the binder the
 * screens hold. A PLAY names a track index and optionally a playlist id. When the service lacks
 * that playlist, it fires the caller's load PendingIntent and parks the request until a playlist
 * manager calls back with a matching id. Every state change goes through setState, which mirrors
 * it into the playlist, moves the service in or out of the foreground and broadcasts it. Track
 * ends, skips and errors all route back through play or stop.
 */
package com.bralavio.indihitsong2018;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: a bundled file under the playlist's assets
 * folder, a URL or a live stream. Screens bind it for its state and start it with the actions
 * below; it reports its state as local broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.bralavio.indihitsong2018.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String CHANNEL_ID = "audio";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, which the playlist managers reach through onPlaylistLoaded. */
	private static AudioService instance;

	/**
	 * Kept across commands: an intent without EXTRA_PLAYER_TYPE leaves the previous value, which
	 * every state broadcast repeats.
	 */
	public int playerType;
	/** Whether playback starts again by itself; the screens set it (always false) with their commands. */
	private boolean autoStart;
	private Playlist playlist;
	private MediaPlayer player;
	/** The track the player holds, which a PLAY while paused resumes. */
	private AudioItem playerItem;
	/**
	 * Only setState changes this, so the playlist's playerState and the broadcasts stay in step
	 * with it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	/** A PLAY for a playlist the service does not hold waits here until that playlist arrives. */
	private String pendingPlaylistId;
	/**
	 * Read only while pendingPlaylistId is set; a newer PLAY overwrites both, so only the latest
	 * waiting request is served.
	 */
	private int pendingTrackIndex;
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Published so the static callbacks onPlaylistLoaded and onPlaylistExpanded can reach the
		// running service.
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from Android O; IMPORTANCE_LOW keeps the playback notification
		// silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Guarded so a late onDestroy of an old instance cannot clear the reference that a newer
		// instance set in onCreate.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY without a playlist id, or for the playlist already held, is served at once. A
			// PLAY with index 3 for another id stores 3 and waits for that playlist.
			if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
				play(index, true);
			} else {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				sendLoadIntent(intent);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			skipTo(playlist.previous());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			skipTo(playlist.next(Playlist.NavigationSource.MANUAL));
		}
		// The system does not recreate the service after killing it; a screen has to start it
		// again.
		return START_NOT_STICKY;
	}

	/** The screens put a PendingIntent that starts their playlist manager's LOAD. */
	private void sendLoadIntent(Intent intent) {
		PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try {
			if (load != null) {
				load.send();
			}
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load can never deliver the playlist, so the waiting PLAY is dropped;
			// with no PendingIntent at all, the request keeps waiting.
			pendingPlaylistId = null;
		}
	}

	/** Called by a playlist manager (on its worker thread) with the playlist it has loaded. */
	public static void onPlaylistLoaded(Playlist loaded) {
		endPendingPlay(loaded, true);
	}

	/**
	 * Called by a playlist manager when it has expanded a playlist, with the playlist it replaces
	 * (of the same id). That one serves no pending PLAY: the PLAY ends and playback stays as it is.
	 */
	public static void onPlaylistExpanded(Playlist replaced) {
		endPendingPlay(replaced, false);
	}

	/** Ends a PLAY that waits for this playlist's id; when serve is set, the playlist plays its track. */
	private static void endPendingPlay(final Playlist playlist, final boolean serve) {
		// Posted to the main thread because the managers call from a worker thread, while
		// onStartCommand and the player callbacks use the same fields on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && playlist.id != null
						&& playlist.id.equals(service.pendingPlaylistId)) {
					// Cleared before playing so a second load of the same id does not replay the
					// track.
					service.pendingPlaylistId = null;
					if (serve) {
						service.setPlaylist(playlist);
						service.play(service.pendingTrackIndex, true);
					}
				}
			}
		});
	}

	/**
	 * Plays the track at index; a PLAY for the track that the paused player holds resumes it. A
	 * track the user picked in SHUFFLE mode starts a new playing order from it.
	 */
	private void play(int index, boolean picked) {
		// Nothing happens without a playlist or for an index the playlist rejects.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// Resume applies only when the paused player's track has the same uri as the requested
		// one; any other request builds a new player.
		if (state == PlaybackState.Paused && player != null && AudioItem.isSame(playerItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Only one MediaPlayer exists at a time; the previous one is released before a new one is
		// created.
		releasePlayer();
		playlist.setCurrentIndex(index);
		// picked is false for skips and completions, so automatic moves keep the current shuffled
		// order.
		if (picked && playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
			playlist.shuffle();
		}
		AudioItem item = playlist.getCurrentItem();
		playerItem = item;
		// Falls back to the uri when the title is null or empty, so the notification and the error
		// text name the track.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		localBroadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		localBroadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		player = new MediaPlayer();
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// An asset is looked up under the playlist's folder: folder rock and uri intro.mp3
				// open rock/intro.mp3.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer holds its own reference once setDataSource returns, so the
				// descriptor can be closed here.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Preparation is asynchronous; onPrepared starts playback and switches the state to
			// Playing.
			player.prepareAsync();
			setState(PlaybackState.Preparing);
		} catch (IOException e) {
			// An I/O failure is handled like a player error: the service stops and reports the
			// track.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/** Previous and next start the track they moved to, also from a pause; -1 (no move) leaves the player alone. */
	private void skipTo(int index) {
		if (index != -1) {
			// With the player released, play cannot take its resume branch, so even the track that
			// the paused player holds starts over.
			releasePlayer();
		}
		play(index, false);
	}

	private void pause() {
		// Ignored while preparing, paused or stopped.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Stops the started service; a screen that is still bound keeps it alive until it unbinds.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end the playlist's repeat and shuffle modes choose the next one; none stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		int index = playlist.next(Playlist.NavigationSource.AUTOMATIC);
		if (index == -1) {
			stop();
		} else {
			// State is Playing here, not Paused, so play builds a new player rather than resuming,
			// even when repeat picks the same index.
			play(index, false);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Stopped first: the screens blank the title on a stop, and then show the error in it.
		stop();
		localBroadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR)
				.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, nowPlayingText)));
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// Repeated startForeground calls only update the one notification under NOTIFICATION_ID.
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			// A pause leaves the notification showing while the service leaves the foreground;
			// only Stopped removes it.
			stopForeground(newState == PlaybackState.Stopped);
		}
		localBroadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
				.putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	/** Opens the playlist's screen, which reads the fromNotification extra. */
	private android.app.Notification buildNotification() {
		// setOnlyAlertOnce keeps each rebuild by setState from alerting again.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(playlist != null ? playlist.name : "")
				.setContentText(nowPlayingText)
				.setOnlyAlertOnce(true);
		if (playlist != null && playlist.activityClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.activityClassName)
					.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
			// PendingIntent, whose target is replaced by the latest playlist's screen.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Playing from a URL rather than a bundled file. */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return isPlaying() && item != null && item.isRemote();
	}

	/** A track is prepared: playing or paused. */
	public boolean isTrackLoaded() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In milliseconds, -1 when no track is loaded. */
	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds, -1 when no track is loaded or it has no length (a live stream). */
	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isTrackLoaded()) {
			player.seekTo(position);
			// The broadcast carries the requested position, not one read back from the player.
			localBroadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
					.putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
