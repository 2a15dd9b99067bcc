/*
 * Audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and drives a
 * bound AudioService through start intents, while local broadcasts from the service and the
 * playlist manager update the controls. onCreate wires the controls and either builds the playlist
 * from resource arrays or asks Audio412218_PlaylistManager to load it. onStart binds the service
 * and registers the receivers, and onStop undoes both and saves the playlist. currentPlaylist and
 * audioService are the shared state, and most controls act only when isCurrentPlaylistActive says
 * the service is playing this same playlist. Context menu and permission flows carry a type and a
 * track index through pendingType and pendingTrackIndex.
 */
package com.bralavio.indihitsong2018;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every player button and the adapter's listener for
 * row taps and row context menus, so all user input arrives in onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio412218 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Background pass that brings each cache entry of the current playlist in line with the cached
	 * files, the caching preferences and the audio service's playback state. `activity` must be
	 * assigned before execute, because doInBackground dereferences it at once. The result is a
	 * Boolean that tells onPostExecute whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio412218 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// A null playlist or an unbound cache service makes the whole pass a no-op that
			// returns false.
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both preferences are read once per pass, so a change made while the pass runs
				// takes effect only on the next pass.
				boolean cachingEnabled = CachePrefs.isCachingEnabled();
				boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// isActive decides whether the service's current item is compared at all. When
					// the service plays another playlist, current is AudioItem.empty() instead of
					// the service's item, and the isActive tests further down skip the
					// current-track handling.
					boolean isActive = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;
					// isCancelled is checked once per item, so cancel(true) from onStop stops the
					// pass between tracks instead of after the whole playlist.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSame(current);
							if (activity.audioCacheService.isManaged(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A managed entry stays managed only while caching is enabled and
								// its file still exists. Otherwise it is released.
								if (cacheItem.complete) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A DOWNLOADED entry that is not yet complete becomes cached
									// when caching is on and its file exists. Otherwise it drops
									// back to NONE. Either way the row looks different, so the
									// change flag is set.
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									// Set for both outcomes of the DOWNLOADED branch, unlike the
									// complete branch above, which only reports a change when it
									// releases the entry.
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// Queued entries start downloading only when downloads are allowed
								// and the track is cacheable and not a live stream.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isActive || !isCurrent)) {
									// A row still marked PLAYING or STREAMING is set to STOPPED
									// once the service has moved to another track or another
									// playlist, so an old play marker does not stay on screen.
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track of the active playlist mirrors the service:
							// STREAMING or PLAYING while it plays, PAUSED while it is paused.
							if (isActive && isCurrent) {
								// This runs for every item, managed or not, so the service's
								// current track always gets a playing or paused status here even
								// if the cache steps above left it alone.
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									}
									else {
										newStatus = CacheItem.Status.PLAYING;
									}
								}
								else {
									// When the service is neither playing nor paused, the current
									// track keeps the status the earlier steps gave it.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								// Each pass that reaches this point reports a change, so while the
								// active playlist is playing or paused every pass redraws the
								// list.
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service, the pass only reconciles cache files with the
					// preferences. No queued download starts, and no playback status is set or
					// cleared.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isManaged(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.complete) {
									// A complete entry whose file is present, with caching on, is
									// already correct and does not count as a change.
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								}
								else {
									// In this branch only complete entries and DOWNLOADED entries
									// are touched. Every other status is skipped without a change.
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								// Reached only after setCached or setStatus ran above, so the flag
								// is never set without an actual update.
								changed = true;
							}
						}
					}
				}
			}
			// False when there is no playlist or cache service, or when nothing changed.
			// Autoboxing turns it into the Boolean that onPostExecute casts back.
			return changed;
		}

		/**
		 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a pass stopped by
		 * onStop never touches the adapter and needs no cleanup here.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			// doInBackground always returns a Boolean, never null, so this cast and the unboxing
			// in the condition below both hold.
			Boolean result = (Boolean) o;
			// Cancelled passes and passes that changed nothing leave the list alone.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager broadcasts. A loaded or expanded playlist replaces currentPlaylist,
	 * and an expanding error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Each branch compares the action with one full string. A sender must use exactly the
			// same text, or the broadcast falls through every branch and does nothing.
			boolean loaded = "com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (loaded) {
				// The service gets the new playlist only when it is bound and either has no
				// playlist or already plays this one. A load therefore never replaces a different
				// playlist the service is playing.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
					updateService = false;
				}
				// Repeat and shuffle modes come from this activity's preferences and override
				// whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				// The playlist is taken from the manager through the static getCurrentPlaylist,
				// not from the intent. The broadcast carries only the action.
				Playlist playlist = Audio412218_PlaylistManager.getCurrentPlaylist();
				// With no playlist from the manager, nothing on screen changes and the branch
				// still returns.
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = playlistMode;
					// syncServicePlaylist runs before refreshList, so the playlist already carries
					// the service's current index and player state when the rows are bound.
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIcons();
					// A loaded playlist is written back at once. Expanded playlists are saved by
					// the manager, because expandPlaylist asks for SAVE_AFTER_EXPANDING.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
					// The seek bar is refreshed because the new playlist may or may not be the one
					// the service plays, and that decides whether the bar is enabled.
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						// A paused active playlist starts the time blink again, as the Paused
						// state broadcast would.
						startBlink();
					}
				}
				return;
			}
			// Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
			if ("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist playlist = Audio412218_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playlistMode = playlistMode;
					syncServicePlaylist(currentPlaylist);
					refreshList();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
				}
				// The spinner started by expandPlaylist is stopped here even when the manager
				// returned no playlist, so a failed expansion does not leave it running.
				stopRefreshProgress();
				return;
			}
			// Only an ERROR broadcast enters this block. PLAYLIST_SAVED passes through the whole
			// method without effect.
			if (!"com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf throws on a status that is not a constant name, so the
				// sender must use one.
				String status = intent.getStringExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.STATUS");
				// An ERROR broadcast without a STATUS extra changes nothing.
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						// Save and load errors leave the screen as it is. Only an expanding error
						// needs the spinner stopped.
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to audio service broadcasts. Everything is ignored unless the service is playing this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.bralavio.indihitsong2018.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.bralavio.indihitsong2018.extra.STATE");
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							// At preparation time the title comes from the service's now-playing
							// text, not from the broadcast.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						// A new track stops any blink left over from a pause, and the bar and the
						// current time restart at zero.
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// After a stop the title is blanked, unless it already shows the no-track
					// text.
					case Stopped:
						// resetSeekBar sets the bar to 0 and the time to 0:00, so a stopped track
						// shows no position.
						resetSeekBar();
						updateControls(false);
						resetBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar reads the duration and position from the service and,
						// while it plays, schedules progressRunnable, which keeps the bar moving
						// between position broadcasts.
						updateSeekBar();
						updateControls(true);
						resetBlink();
						break;
					// The paused state is shown by blinking the current time. Every other state
					// stops the blink through resetBlink.
					case Paused:
						updateControls(false);
						startBlink();
						break;
					default:
						break;
				}
				// recyclerView is set in onCreate. The list is redrawn on every state change so
				// the rows reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.bralavio.indihitsong2018.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0. The value uses the same scale as the
					// duration that updateSeekBar sets as the bar's maximum.
					int position = intent.getIntExtra("com.bralavio.indihitsong2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}
				return;
			}
			if ("com.bralavio.indihitsong2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bralavio.indihitsong2018.extra.NOW_PLAYING_TEXT");
				// Null or empty text shows the no-track message. Non-empty text that arrives after
				// a stop is blanked, so a late update cannot bring back the old title.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Only the ERROR action reaches this block. A TRACK_CHANGED broadcast does nothing
			// here.
			if (!"com.bralavio.indihitsong2018.broadcast.TRACK_CHANGED".equals(action)
					&& "com.bralavio.indihitsong2018.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.bralavio.indihitsong2018.extra.ERROR_MESSAGE");
				// An ERROR broadcast without a message leaves the title as it was.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private static boolean defaultFlag = true;
	/**
	 * One shared helper serves every instance, which works because ParentHelper has no fields.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
	/**
	 * The last toolbar colour passed to onToolbarSwatchReady, never -1, used as the background of
	 * the controls bar.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the last text given to setTrackTitle. Several places compare it with the no_track
	 * string to decide whether a title may be overwritten, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected fills it, and set back to null in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop, so no pass outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
	 * onSaveInstanceState read its child views.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of dialog 2's scroll view. It is saved in onSaveInstanceState and
	 * posted back in onPrepareDialog, so the description keeps its place after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The text fields of dialog 2. fillTrackInfo fills them, onPrepareDialog shows them, and the
	 * instance bundle keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info dialog 3 is loading. It is saved to the bundle, so a recreated activity
	 * knows a load was running.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it.
	 */
	InfoLoadTask infoTask;
	/**
	 * hasChanged compares a live stream's URI with this value, and a stream whose URI equals it is
	 * not queried again. volatile makes a write from one thread visible to readers on other
	 * threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the track arrays need expanding. The playlist then
	 * comes from the manager, and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once a playlist and a bound service are both present. onCreate
	 * always starts it at false.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item. It is null before the menu is created, and also when needRefresh is
	 * false, because the item is then removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed, and is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is open. Its OK and cancel handlers clear it, and onPrepareDialog fills
	 * the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. After onServiceConnected adopts the service's instance, it
	 * can be the very same object the service plays.
	 */
	private Playlist currentPlaylist;
	private CacheServiceApi cacheServiceApi;
	/**
	 * updateSeekBar looks it up again on every call, and onStop sets it to null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from ThemeHelper.getDefaultColor. It is passed to
	 * ThemeHelper.getAppName for the fallback share text.
	 */
	int accentColor = -1;
	/**
	 * -1 means no request is pending. Otherwise the value is 1, 2 or 3, as in the context menu
	 * groups (ringtone, notification, alarm), and it also serves as the permission request code.
	 */
	private int pendingType = -1;
	/**
	 * Track index waiting for a permission or settings result; -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and then reused by showToast, instead of making one toast per message.
	 */
	private Toast toast = null;
	/**
	 * Both start with the same value, and applyThemeColor replaces them. The active colour tints
	 * the playback controls and a selected mode icon, and the inactive colour tints a mode icon
	 * that is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * True from onServiceConnected until a disconnect or onStop. serviceBinding below covers the
	 * time between bindService and the connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu entries and the share icon, all true here.
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShareMenu = true;
	private boolean showShareIcon = true;
	/**
	 * The visibility the next blink tick applies: true shows the current time, false hides it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is built on the main thread, so everything posted to it runs on
	 * the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is used and cleared by whichever
	 * of onServiceConnected or refreshList first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Bound from onStart and playTrack with flag 1, BIND_AUTO_CREATE.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceBound is set here, not when bindService is called. serviceBinding covers the
			// gap so onStart does not bind twice.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// The controls are refreshed as soon as the service is known, before any playlist is
			// handed over.
			serviceBound = true;
			// Until now the bar showed the no-track state. updateSeekBar fills it if this playlist
			// is already the active one.
			updateSeekBar();
			if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// If the service already holds the same playlist, the activity adopts the
				// service's instance so both share one current index and one order. A missing or
				// empty service playlist is replaced by this activity's playlist.
				if (playlist != null && playlist.size() != 0) {
					if (currentPlaylist.isSameAs(playlist)) {
						currentPlaylist = playlist;
						audioService.playerType = 0;
						audioService.setAutoStart(Audio412218.isCachingActive());
						// The adapter switches to the same instance, so the rows follow the
						// service's index and order.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					audioService.setAutoStart(Audio412218.isCachingActive());
				}
				// A pending auto-play track takes priority over playFirstTrack. Both are cleared
				// after use, so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}
			// The mode icons are refreshed even without a playlist, because getPlaylistMode and
			// getRepeatMode read the stored preferences.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared. serviceBinding keeps its value, so onStart does not
			// bind again until onStop resets both flags.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file names are set before anything else uses the cache service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Both files are set on every connection, before any cache sync pass could read
			// entries.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio412218_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceApi = null;
		}
	};
	/**
	 * Each tick flips the current-time label between visible and invisible. resetBlink forces it
	 * back to visible when blinking stops.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Ticks that come before the time view has been looked up do nothing.
			if (currentTimeView != null) {
				TextView view;
				int visibility;
				if (blinkOn) {
					view = currentTimeView;
					visibility = View.VISIBLE;
				}
				else {
					view = currentTimeView;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Updates the seek bar once a second and reschedules itself only while the service is playing,
	 * so it dies out on pause or stop. updateSeekBar starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the position is not known, and the label then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else {
						// Here position is -1, which goes to the bar unchanged, and ProgressBar
						// clamps it to its minimum.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio412218.this.progressRunnable, 1000L);
					}
					return;
				}
			}
		}
	};

	/**
	 * Builds the share text. Title "T" with artist "A" and album "B" gives "T (A, B)". With only
	 * an album and no artist it gives "T (B)". A remote item adds " " and its URI. An item without
	 * a title falls back to its URI alone. The result is wrapped in the listening_to string.
	 */
	private String listeningToText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						// With an artist, the album and the year follow it, each after a comma: "T
						// (A, B, Y)".
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						// With only a year, the result is "T (Y)". With neither artist, album nor
						// year the title stays bare, as the outer condition skips the brackets.
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Inside this branch the title is never empty, so a remote item always gets a
				// space before its URI: "T (A) http…" style text built from title, space and URI.
				text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		// A null item, or one without title and URI, leaves text empty, and listening_to is
		// formatted with an empty argument.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Runs the ringtone, notification or alarm action once storage permission is held. The request
	 * is stored in pendingType and pendingTrackIndex first, so onRequestPermissionsResult can
	 * resume it; that callback receives the type as its request code.
	 */
	private void setWithPermission(int type, int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		// WRITE_EXTERNAL_STORAGE is checked at run time. The ringtone, notification and alarm
		// actions below run only once it is granted.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, the user first sees an explanation, and the
			// permission is requested only from its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// Any outcome but the positive button drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingTrackIndex = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingType, not the type argument, becomes the request code. It
								// still holds the same value, and it matches what
								// onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(Audio412218.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								return;
							}
							default: {
								pendingType = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Without a rationale the request goes straight to the system, and the answer arrives
			// in onRequestPermissionsResult with the type as the request code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		// The permission is already held, so the action runs now, with no round trip.
		switch (type) {
			case 1: {
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			// Menu type 3 maps to ringtone type 4, the alarm type in getTypeName. Types 1 and 2
			// pass through unchanged.
			case 3: {
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		// Cleared after a direct run. The permission paths above keep the values until the result
		// arrives.
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist. The answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.action.LOAD", null, this, Audio412218_PlaylistManager.class);
		intent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.FILENAME", "Audio412218_playlist.json");
		// The manager receives maxAge unchanged. The callers here pass DateUtils.DAY_IN_MILLIS or
		// 0.
		intent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		// Started, not bound. The answer comes only as a broadcast, so playlistReceiver,
		// registered in onStart, must be in place to see it.
		startService(intent);
	}

	/**
	 * Fills the fields shown by dialog 2. A non-empty ShoutcastInfo appends the stream title after
	 * a blank line and builds the status block. Artist, album and year are always cleared, which
	 * hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// The test is by reference against ShoutcastInfo.empty(), so only that exact instance
		// counts as no stream info.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: title "Radio" with song title "Song" gives "Radio", two line separators and
			// "Song". An empty song title leaves just "Radio".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// A nonzero status is reported as online.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description always comes from the playlist item, whether or not stream info exists.
		trackInfoDescription = item.description;
	}

	/**
	 * Entry point for the metadata listeners.
	 */
	static void postTrackInfo(Audio412218 activity, AudioItem item, ShoutcastInfo info) {
		// Static and package-visible, so code outside this class that holds the activity can reach
		// the private showTrackInfo.
		activity.showTrackInfo(item, info);
	}

	/**
	 * The loaders may report from another thread, so the dialog work is posted to the handler
	 * created with the activity. Progress dialog 3 is removed before info dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Both are cleared at once on the calling thread, so the load no longer counts as running
		// even before the posted dialog work runs.
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					// A new result always opens at the top. Only recreation restores an earlier
					// offset through the bundle.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates dialog 2 once through onCreateDialog, then runs
					// onPrepareDialog every time, which copies the fields just set into its views.
					showDialog(2);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (playlistMode) {
				// SEQUENTIAL resets the plain shuffle drawable and tints it inactive. The default
				// branch does the same for any other mode, but returns after tinting.
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				}
				// Shuffle keeps the current drawable and is only tinted with the active color.
				case SHUFFLE: {
					color = this.activeColor;
					break;
				}
				default: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, stores it and
	 * optionally shows a toast. Switching to SHUFFLE reshuffles the activity's playlist.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist playlist;
		if (audioService != null) {
			// The service's playlist may be a different instance from currentPlaylist, so the mode
			// is applied to each one separately.
			playlist = audioService.getPlaylist();
		}
		else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			// The service playlist is shuffled only if its order differs from the activity's. When
			// both share one instance, it is not shuffled twice.
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (currentPlaylist != null ? !playlist.hasSameOrder(currentPlaylist) : true)) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIcon(playlistMode);
		// getPrefs is the fixed preferences file that getPlaylistMode reads back, so the stored
		// mode wins over the playlist's own field from then on.
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the mode is stored before the method returns.
				edit.commit();
			}
		}
		// Menu callers pass null and get no toast. The shuffle button passes a message.
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				}
				// ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the
				// plain drawable and differ only in tint.
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same order as setPlaylistMode: the service first, then the activity's playlist, the icon and
	 * the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service gets the mode through its setter, while the local playlist's field is
			// set directly.
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument. Back or a
		// touch outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Pause is shown only while playing and only when this activity's playlist is the one in the
	 * service; otherwise play is shown. 8 is GONE and 0 is VISIBLE.
	 */
	private void updateControls(boolean playing) {
		boolean showPause = playing && this.isCurrentPlaylistActive();
		// The buttons are looked up on first use and kept in the fields, because updateControls
		// can run from broadcasts before or after onCreate stored them.
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns false while the cache service is not bound or the path is null or empty. The path is
	 * resolved through the cache service before the file is checked.
	 */
	boolean isCachedFileAvailable(String path) {
		// getFilePath turns the stored name into a path, and the file's existence is checked on
		// every call, so a file deleted elsewhere is noticed by the next sync pass.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Null input is never new.
	 */
	private boolean hasChanged(String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Sends the user to the system write-settings screen for this package. The result comes back
	 * to onActivityResult with request code 50, which retries setWithPermission.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingType = -1;
						pendingTrackIndex = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the system page for this package only. onActivityResult reads the
						// outcome through canWriteSettings and ignores resultCode.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.bralavio.indihitsong2018"));
						startActivityForResult(intent, 50);
						return;
					}
					default: {
						pendingType = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service without a playlist simply receives the new one, together with no index
			// changes.
			if (servicePlaylist != null) {
				// When the service's playlist no longer matches currentPlaylist, the service keeps
				// its track only if its playlist is the same playlist as the new one. Otherwise
				// the method returns without handing anything to the service.
				if (!servicePlaylist.matches(currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// Example: the service is on index 3, and item 3 of its playlist is the track
					// playing, so 3 is kept. If item 3 were a different track, the playing item is
					// looked up in the new playlist, found at say 5, and 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item actually
					// playing. Otherwise the item is looked up in the new playlist, first as an
					// item and then by URI. An invalid index leaves the new playlist's index
					// unchanged.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOf(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state.
				playlist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist, when its playlist matched currentPlaylist,
			// or when it was the same playlist. Only a different playlist returns earlier.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	/**
	 * One Toast instance is reused for every message. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means take the control color from the toolbar theme. If that theme attribute is missing,
	 * the previous activeColor stays. The inactive color is always derived from the active one.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			// The toolbar theme's foreground colour becomes the active control colour. Without
			// that theme attribute the colour stays as it was.
			int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, themeId));
				this.activeColor = color;
			}
		}
		else {
			this.activeColor = color;
		}
		// The inactive colour starts equal to the active one and is replaced by the theme's
		// secondary colour for it when the toolbar theme exists.
		this.inactiveColor = this.activeColor;
		int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeId), this.activeColor);
		}
		// The playback buttons, the title and both times get the active colour. The shuffle and
		// repeat icons start inactive, and updateShuffleIcon and updateRepeatIcon retint them for
		// the current mode.
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.activeColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.activeColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.activeColor);
		}
	}

	/**
	 * Needs mounted external storage and a valid track index. Live streams are refused, and
	 * ringtone type 1 is refused on devices without a phone radio. SetRingtoneService does the
	 * work, and SetRingtoneReceiver listens for its result broadcasts.
	 */
	private void setTrackAs(int trackIndex, int ringtoneType) {
		// External storage must report "mounted". Otherwise the long toast names the refused sound
		// type through getTypeName.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.currentPlaylist != null) {
				AudioItem item;
				if (this.currentPlaylist.isValidIndex(trackIndex)) {
					item = this.currentPlaylist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot become a sound, and the toast names the type that was
					// refused.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are allowed without a phone radio. Only the
					// ringtone type is refused.
					if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The item, the playlist folder and the type all go to SetRingtoneService. The
					// activity does no file work itself.
					intent.putExtra("com.bralavio.indihitsong2018.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.bralavio.indihitsong2018.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
					intent.putExtra("com.bralavio.indihitsong2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String text) {
		// Like setCurrentTime and setTrackTitle, the view is looked up on first use and cached in
		// a field that onStop may clear.
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the current index first. Playback starts only if the adapter has an item at that index
	 * and the service is bound. If the service is not yet bound, it is bound with the same play
	 * intent.
	 */
	private void playTrack(int index) {
		if (this.currentPlaylist != null) {
			// The index is stored even when playback does not start below.
			this.currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// An index with no adapter item, or no bound service, plays nothing.
		if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.currentPlaylist);
			this.audioService.playerType = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.bralavio.indihitsong2018.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so setTrackTitle looks the view up again.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				// serviceBinding is set before bindService, as in onStart, so onStart does not
				// bind a second time while the connection is pending.
				bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updateSeekBar();
		}
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static boolean isCachingActive() {
		// Always false here. onServiceConnected passes the value to setAutoStart.
		return false;
	}

	/**
	 * Accepts 1, 2 and 4 only. Any other type throws IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so later comparisons against
		// no_track see the newest text.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * The manager receives an empty playlist descriptor through setCurrentPlaylist, fills it from
	 * the four resource arrays and saves it to the JSON file when done. Completion arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio412218_PlaylistManager.class);
		// The id is the same as the one onCreate gives a playlist built from resources.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio412218/playlist_849494_702461_412218";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Modes come from the stored preferences, so the rebuilt playlist keeps the user's
		// choices.
		playlistBuilder.playlistMode = this.getPlaylistMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		// The descriptor is handed to the manager before the EXPAND intent goes out, because the
		// intent carries only resource ids, the file name and the save flag.
		Audio412218_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio412218_track_files);
		intent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio412218_track_titles);
		intent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio412218_track_descriptions);
		intent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio412218_track_types);
		intent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.FILENAME", "Audio412218_playlist.json");
		intent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh spinner, or defers it until the menu exists.
		this.updateRefreshItem();
	}

	/**
	 * The adapter is created once; after that it is only given the new playlist. The scroll
	 * position written by savePreferences under "listIndex" is restored.
	 */
	private void refreshList() {
		// Before onCreate stores the list view there is nothing to fill, and auto-play waits as
		// well.
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio412218));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.currentPlaylist);
			}
		}
		// This is the activity-private preferences file from getPreferences, not getPrefs.
		// savePreferences writes listIndex there.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				// Moves the saved row into view. On a first run listIndex defaults to 0.
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.currentPlaylist != null && this.audioService != null) {
			// Example: the AutoPlayTrack extra is 2 and the service is stopped, so track 2 plays.
			// If the service is playing anything, or is paused on this same playlist, the request
			// is dropped without playing.
			if (this.autoPlayTrack >= 0) {
				boolean active = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
				// Auto-play happens only when the service is stopped, or paused on another
				// playlist. Opening the screen therefore does not interrupt what is already
				// playing.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !active)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// With neither an auto-play request nor playFirstTrack there is nothing to start,
				// and playFirstTrack stays as it is.
				if (!this.playFirstTrack) {
					return;
				}
				boolean active = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !active)) {
					this.playTrack(0);
				}
			}
			this.playFirstTrack = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A fixed file name that does not depend on the class, unlike the getPreferences file used
		// for the list position.
		return getSharedPreferences("com.bralavio.indihitsong2018.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, with OFF as the default. valueOf throws if the stored text is
	 * not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			// The fallbacks below run only when no preferences object comes back. With
			// preferences, the stored value or OFF is returned.
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.currentPlaylist != null) {
				return this.currentPlaylist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The stored preference wins, with SEQUENTIAL as the default. valueOf throws if the stored
	 * text is not a PlaylistMode name.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.PlaylistMode playlistMode;
		if (prefs != null) {
			playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		else {
			playlistMode = null;
		}
		if (playlistMode == null) {
			if (this.currentPlaylist != null) {
				return this.currentPlaylist.playlistMode;
			}
			if (this.audioService != null) {
				return this.audioService.getPlaylistMode();
			}
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	private void savePreferences() {
		if (this.layoutManager != null) {
			// NO_POSITION, meaning no fully visible row, is stored as 0.
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.currentPlaylist != null) {
						// Player state and current track are stored only when a playlist exists.
						edit.putString("playerState", this.currentPlaylist.playerState.name());
						edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}
					// commit writes synchronously, so the position is on disk before onPause
					// returns.
					edit.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistActive() {
		// Most controls depend on this check. It is true only when both exist and
		// Playlist.isSameAs matches the service's playlist with this screen's.
		return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23, writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item does not exist yet, the spinner request is remembered and
	 * onCreateOptionsMenu picks it up.
	 */
	void updateRefreshItem() {
		boolean startProgressWhenReady;
		if (this.refreshItem != null) {
			// Expanding the refresh item's action view shows the spinner, and stopRefreshProgress
			// collapses it again.
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
		this.startProgressWhenReady = startProgressWhenReady;
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			// Looked up again if onStop cleared it.
			this.seekBar = findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	private void stopRefreshProgress() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		// Also drops a pending request, so a later onCreateOptionsMenu does not restart the
		// spinner.
		this.startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop clears it. It is enabled only
	 * for the active playlist. Otherwise every control is reset to the no-track state.
	 */
	void updateSeekBar() {
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isCurrentPlaylistActive()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isTrackLoaded()) {
					// The bar's range is the track duration, so the positions the service reports
					// map straight onto it.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced by the service's text only when nothing useful is
					// shown: no view yet, no text, or the no_track text.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					String currentTime;
					// A position of -1 shows an empty bar and 0:00, just as a duration of -1 shows
					// 0:00 as the total below.
					if (position != -1) {
						this.seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}
					this.setCurrentTime(currentTime);
					int duration = this.audioService.getDuration();
					this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						// Starts progressRunnable, which keeps rescheduling itself every second
						// while the service plays.
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on every call.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek, and only on the active playlist. The time label
						// follows the drag in both cases.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// Whether play or pause shows follows the service's playing flag.
				this.updateControls(this.audioService.isPlaying());
				return;
			}
			// Inactive or unbound: the bar is disabled and emptied, both times read 0:00, the
			// title shows no_track, the blink stops and every row is redrawn.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updateControls(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(getString(R.string.no_track));
			this.resetBlink();
			// recyclerView is set in onCreate, and updateSeekBar runs only from onStart, service
			// callbacks and broadcasts after that.
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name. The playlist itself is handed over first through
	 * setCurrentPlaylist.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.action.SAVE", null, this, Audio412218_PlaylistManager.class);
		intent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.FILENAME", "Audio412218_playlist.json");
		Audio412218_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		// The manager's PLAYLIST_SAVED broadcast changes nothing in PlaylistManagerReceiver.
		startService(intent);
	}

	private void startBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	void resetBlink() {
		// The blink stops only once the time view exists. The view is then forced visible, so
		// stopping during the hidden phase does not leave the time blank.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		// Both icons come from getPlaylistMode and getRepeatMode, so the stored preferences decide
		// what is shown.
		this.updateShuffleIcon(this.getPlaylistMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		// A row tap always goes through playTrack, which starts the service at that index or binds
		// it first.
		this.playTrack(index);
	}

	/**
	 * The menu item id carries the track index and the group id carries the action, which
	 * onContextItemSelected switches on. The groups are 6 track info, 1 ringtone (phone-capable
	 * devices only), 2 notification, 3 alarm and 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// An invalid index gets no menu items at all.
		if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
			AudioItem item = this.currentPlaylist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only for an existing item. The other actions are added
				// either way, subject to their switches.
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtone && this.isPhoneCapable()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotification) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarm) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareMenu) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio412218_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// These names feed ParentHelper.isReachable and decide whether the up arrow shows.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 50 comes from requestWriteSettings. With the grant the stored request resumes;
		// without it the request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				// Both pending values must still be set. A request cleared by a dialog is not
				// resumed.
				if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
					this.setWithPermission(this.pendingType, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		// The superclass sees every result, including request 50.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				// Play always hands this screen's playlist to the service first, so it can switch
				// the service over from another playlist, and starts at the current index.
				this.audioService.setPlaylist(this.currentPlaylist);
				this.audioService.playerType = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// With no playlist, track 0 is requested.
				intent.putExtra("com.bralavio.indihitsong2018.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
				intent.putExtra("com.bralavio.indihitsong2018.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause) {
			// Pause and stop act on whatever the service plays, even when that is another
			// playlist.
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// For the active playlist the service changes track. Otherwise only the selection in
			// the local playlist moves, and the list is redrawn.
			if (this.isCurrentPlaylistActive()) {
				startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			}
			else if (this.currentPlaylist != null) {
				this.currentPlaylist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (this.isCurrentPlaylistActive()) {
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.currentPlaylist != null) {
				this.currentPlaylist.next(Playlist.NavigationSource.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so the button turns it off.
			if (this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * The item id is the track index, and -1 goes to the superclass. Group 6 opens the track info
	 * flow, handled at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				// Stays null unless the share case builds an intent.
				Intent intent = null;
				outer:
				switch (groupId) {
					// Ringtone, notification and alarm first need write-settings access.
					// setWithPermission then checks storage permission.
					case 1:
						if (this.showRingtone) {
							if (this.canWriteSettings()) {
								this.setWithPermission(1, itemId);
								return true;
							}
							this.requestWriteSettings(1, itemId);
							return true;
						}
						// With the entry switched off, the case breaks out, and the method still
						// returns true without doing anything.
						break;
					case 2:
						if (this.showNotification) {
							if (this.canWriteSettings()) {
								this.setWithPermission(2, itemId);
								return true;
							}
							this.requestWriteSettings(2, itemId);
							return true;
						}
						break;
					case 3:
						if (this.showAlarm) {
							if (this.canWriteSettings()) {
								this.setWithPermission(3, itemId);
								return true;
							}
							this.requestWriteSettings(3, itemId);
							return true;
						}
						break;
					case 4:
						if (this.showShareMenu) {
							if (this.currentPlaylist != null) {
								AudioItem item = this.currentPlaylist.getItem(itemId);
								if (item != null) {
									String text = this.listeningToText(item);
									String shareText = text.length() == 0
											? getString(R.string.listening_to, ThemeHelper.getAppName(this, this.accentColor)) : text;
									// A plain-text ACTION_SEND, the same kind the share menu item
									// builds.
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					// Groups 11 to 19 are cache and playback actions. Any other group is left to
					// the superclass.
					default: {
						switch (groupId) {
							case 11: {
								if (this.currentPlaylist != null) {
									AudioItem item = this.currentPlaylist.getItem(itemId);
									// Only downloadable items that are not live streams can be
									// downloaded for playback.
									if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
										// Each PendingIntent gets its own request code from
										// RequestCodes.next(). PendingIntents that differ only in
										// extras would otherwise be treated as the same one.
										int requestCode = RequestCodes.next();
										Playlist playlist = this.currentPlaylist;
										String title = item.title;
										// The play intent targets AudioService directly. It
										// carries the track index, the playlist id, the manager's
										// action prefix and, if present, the title.
										Intent playIntent = new Intent("com.bralavio.indihitsong2018.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.bralavio.indihitsong2018.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.bralavio.indihitsong2018.extra.PLAYER_TYPE", 0);
										if (playlist != null) {
											playIntent.putExtra("com.bralavio.indihitsong2018.extra.PLAYLIST_ID", playlist.id);
										}
										playIntent.putExtra("com.bralavio.indihitsong2018.extra.PLAYLIST_MANAGER_PREFIX", Audio412218_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.bralavio.indihitsong2018.extra.TITLE", title);
										}
										Intent loadIntent = Audio412218_PlaylistManager.createLoadIntent(this, "Audio412218_playlist.json");
										// The play intent also carries a PendingIntent that loads
										// this activity's playlist file.
										playIntent.putExtra("com.bralavio.indihitsong2018.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
										PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (autoPlayIntent != null) {
											// With the cache service bound, the download starts
											// directly. Otherwise the same request goes out as a
											// DOWNLOAD intent with AUTOPLAY set.
											if (this.audioCacheService != null) {
												this.audioCacheService.download(item.uri, false, true, autoPlayIntent);
												// break leaves the inner switch and reaches the
												// return true after it.
												break;
											}
											Intent downloadIntent = new Intent("com.bralavio.indihitsong2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", item.uri);
											downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY_INTENT", autoPlayIntent);
											startService(downloadIntent);
											break;
										}
										// Reached only when PendingIntent.getService returned
										// null.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								// An item that does not qualify breaks the outer switch and ends
								// at the method's final return true.
								break outer;
							}
							case 12: {
								if (this.currentPlaylist != null) {
									AudioItem item = this.currentPlaylist.getItem(itemId);
									if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
										// With the cache service bound, the download is queued
										// directly. Otherwise the request goes out as a DOWNLOAD
										// intent with AUTOPLAY false.
										if (this.audioCacheService != null) {
											this.audioCacheService.enqueueDownload(item.uri);
											return true;
										}
										Intent downloadIntent = new Intent("com.bralavio.indihitsong2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", item.uri);
										downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break outer;
							}
							case 13: {
								// Cancelling needs the bound cache service. There is no intent
								// path for it.
								if (this.currentPlaylist != null && this.audioCacheService != null) {
									AudioItem item = this.currentPlaylist.getItem(itemId);
									if (item != null) {
										this.audioCacheService.cancelDownload(item.uri);
										return true;
									}
								}
								break outer;
							}
							case 14:
							case 15:
								// Groups 14 and 15 both just play the track.
								this.playTrack(itemId);
								break;
							case 16: {
								// Pause applies only when the item is the current track of the
								// playlist the service is playing.
								if (this.audioService != null && this.currentPlaylist != null
										&& this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrent(itemId)) {
									this.audioService.playerType = 0;
									this.audioService.setAutoStart(false);
									startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break outer;
							}
							case 17: {
								// Stop uses the same condition as pause.
								if (this.audioService != null && this.currentPlaylist != null
										&& this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrent(itemId)) {
									this.audioService.playerType = 0;
									this.audioService.setAutoStart(false);
									startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break outer;
							}
							case 18: {
								// Rewind: the playing track seeks to 0. For any other track only
								// the cached playback position is reset, and without the cache
								// service such a track is left alone.
								if (this.audioService != null && this.currentPlaylist != null) {
									boolean changed = false;
									if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrent(itemId)) {
										this.audioService.playerType = 0;
										this.audioService.setAutoStart(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null) {
											this.audioCacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
										}
										changed = true;
									}
									else if (this.audioCacheService != null) {
										this.audioCacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
										changed = true;
									}
									// The list is redrawn only when something changed and an
									// adapter exists.
									if (changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break outer;
							}
							case 19: {
								if (this.currentPlaylist != null) {
									AudioItem item = this.currentPlaylist.getItem(itemId);
									if (item != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.deleteCachedFile(item.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.bralavio.indihitsong2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", item.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break outer;
							}
							default:
								return super.onContextItemSelected(menuItem);
						}
						// Reached after case 11 started a download or cases 14 and 15 played the
						// track.
						return true;
					}
				}
			}
			else if (this.currentPlaylist != null) {
				// Group 6 stores the item in pendingItem and shows dialog 3. onPrepareDialog for
				// dialog 3 then starts the metadata load.
				AudioItem item = this.currentPlaylist.getItem(itemId);
				if (item != null) {
					this.pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle bundle) {
		// The superclass has already set the audio_main layout and the up arrow when this line
		// returns, so the view lookups below find their views.
		super.onCreate(bundle);
		// Used for all receiver registration in onStart and onStop.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio412218_activity_title);
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own id.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			// One listener serves every button. onClick tells them apart by view id.
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = findViewById(R.id.recycler);
		// The list's size does not depend on its content, so adapter changes do not trigger a
		// layout of the RecyclerView itself.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = ThemeHelper.getDefaultColor(this);
		}
		boolean gettingTrackInfo;
		// Restores the track-info and refresh state saved by onSaveInstanceState. A saved
		// pendingItem means a metadata load was in progress.
		if (bundle != null) {
			// Restored before the playlist work below, because showingTrackInfo and the pending
			// item decide the load's maxAge.
			gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				// The title from before recreation shows at once, before the service reconnects.
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Read on every creation, including recreation. It is kept until a playlist and a
			// service are both ready.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.playFirstTrack = false;
		// While the manager is idle, an expandable playlist is loaded from its saved file, and a
		// fixed one is built straight from the resource arrays. 0 is
		// passed while track info is showing or being fetched.
		if (!Audio412218_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist.isExpandable decides this from the track types and files arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio412218_track_types, R.array.Audio412218_track_files);
			if (this.playlistExpandable) {
				// Expandable playlists get the refresh menu item.
				this.needRefresh = true;
				this.startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio412218/playlist_849494_702461_412218";
				playlistBuilder = playlistBuilder.loadFromResources(this, R.array.Audio412218_track_files,
						R.array.Audio412218_track_titles, R.array.Audio412218_track_descriptions, R.array.Audio412218_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.playlistMode = this.getPlaylistMode();
				playlistBuilder.repeatMode = this.getRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				// audioService is always null during onCreate, because binding starts in onStart,
				// so refreshList fills the rows and leaves auto-play to onServiceConnected.
				this.currentPlaylist = playlistBuilder.build();
				this.refreshList();
			}
		}
		else {
			// While the manager is busy, its broadcast will deliver the playlist. A fresh start
			// only needs to know whether the refresh action applies.
			if (bundle == null) {
				this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio412218_track_types, R.array.Audio412218_track_files);
			}
			// An expansion already in progress shows the spinner, or queues it for
			// onCreateOptionsMenu.
			if (Audio412218_PlaylistManager.isExpanding(this)) {
				this.updateRefreshItem();
			}
		}
		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// AdManager gets the content ad container from the layout.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColor read the toolbar theme. onPostCreate later calls
		// onToolbarSwatchReady, which applies the colours again.
		this.applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it loads. Cancelling dialog 3
	 * cancels the running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its children.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// OK and cancel both clear showingTrackInfo, so a closed dialog is not
						// restored after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Only a running task is cancelled. The dialog is then removed, so the
						// next showDialog(3) builds it fresh.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// With showShareIcon the share item sits in the toolbar with its icon. Otherwise the item
		// is removed from the menu.
		if (this.showShareIcon) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only when needRefresh is set. A spinner requested before the
		// menu existed starts now.
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.updateRefreshItem();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Ends in AndromoActivity's variant, which returns the framework's result for the menu.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad into the same container onCreate used.
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The metadata task is cancelled so its result does not arrive in a destroyed activity.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		// The reference is dropped here. Unbinding already happened in onStop.
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				// This screen reports that there is no current track to jump to.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the list is rebuilt, so refreshList can
				// restore it.
				this.savePreferences();
				this.expandPlaylist();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				// Repeat items need a playlist. Without one, the item goes to the superclass.
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				String text = "";
				// Prefers the service's now-playing text, plus the URI of a remote item. It falls
				// back to the selected track, then to a generic line with the display name.
				if (this.audioService != null && this.audioService.isTrackLoaded()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					// The service's text is used unless it is empty or the no_track text.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
					text = this.listeningToText(this.currentPlaylist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, ThemeHelper.getAppName(this, this.accentColor)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		// Items not handled here go to the superclass.
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, player state and current track to this activity's
		// preferences.
		this.savePreferences();
		// Only onRetainCustomNonConfigurationInstance sets this flag, and it is reset here.
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields every time it is shown, not only when it is
		// created.
		if (id == 2) {
			// Each optional section (artist, album, year, stream info, description) is hidden with
			// GONE when its text is empty.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows track_has_no_title.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				// The heading, the divider line and the text of a section always share one
				// visibility.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// Before that, the content may be too short to scroll to the saved
							// offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns once the scroll is posted. No section follows the description.
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3) {
			// Preparing progress dialog 3 is what starts the metadata load for pendingItem.
			AudioItem item = this.pendingItem;
			if (item != null) {
				// A live stream is queried only when its URI differs from lastBadHtml. Otherwise
				// the dialog opens with empty stream info.
				if (item.type.isLiveStream()) {
					if (this.hasChanged(item.uri)) {
						this.pendingItem = item;
						// The live stream's URI goes to MetadataLoader, with
						// AudioScreenBPathListener as its listener, and infoTask keeps the task so
						// it can be cancelled.
						MetadataLoader metadataLoader = new MetadataLoader(new AudioScreenBPathListener(this, item));
						this.infoTask = metadataLoader;
						metadataLoader.execute(new String[]{item.uri});
						return;
					}
					this.showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingItem = item;
				AudioScreenBInfoListener infoListener = new AudioScreenBInfoListener(this, item);
				// Bundled assets are read through an AssetFileDescriptor. Every other item goes to
				// UrlMetadataLoader with its URI.
				if (item.isAsset()) {
					AssetMetadataLoader assetMetadataLoader = new AssetMetadataLoader(infoListener);
					this.infoTask = assetMetadataLoader;
					try {
						String uri = item.uri;
						String folder = this.currentPlaylist.folder;
						// Asset paths are prefixed with the playlist folder unless the folder is
						// null or empty.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3". An empty
						// folder opens "a.mp3".
						assetMetadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException ex) {
						// A missing asset clears the load state and posts
						// AudioScreenBFallbackRunnable on the handler.
						ex.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new AudioScreenBFallbackRunnable(this, item));
						}
						return;
					}
				}
				UrlMetadataLoader urlMetadataLoader = new UrlMetadataLoader(infoListener);
				this.infoTask = urlMetadataLoader;
				urlMetadataLoader.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, the error runnable is posted.
			if (this.handler != null) {
				this.handler.post(new AudioScreenBTrackErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu menuShuffle = shuffleItem.getSubMenu();
			if (menuShuffle != null) {
				// The checked shuffle item mirrors the stored mode. SEQUENTIAL checks "off", and
				// any other mode checks "on".
				MenuItem shuffleModeItem = menuShuffle.findItem(this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu menuRepeat = repeatItem.getSubMenu();
			if (menuRepeat != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// OFF, and any mode not listed below, checks repeat_mode_off.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				MenuItem repeatModeItem = menuRepeat.findItem(menuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu type from setWithPermission, and 3 becomes ringtone type 4.
		// An empty grantResults counts as denied. The pending request is
		// cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingTrackIndex was stored by setWithPermission before the request went
					// out.
					this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity, a playlist left in the EXPANDED state is expanded again, and
		// a SAVED one is reloaded with the 24-hour maximum age.
		if (this.playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio412218_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			// Any other status leaves the playlist as it is.
			if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause resets this flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			// Saved only while a load runs. onCreate treats its presence as a load in progress.
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		// The key keeps its exact spelling, because onCreate reads back the same key.
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog so onPrepareDialog can restore it.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once. serviceBinding stays set until onStop, so a second onStart before
		// onServiceConnected does not bind again.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.bralavio.indihitsong2018.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bralavio.indihitsong2018.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered through LocalBroadcastManager, which delivers only broadcasts
		// sent within this process, and are removed in onStop.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bralavio.indihitsong2018.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bralavio.indihitsong2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bralavio.indihitsong2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bralavio.indihitsong2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bralavio.indihitsong2018.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.bralavio.indihitsong2018.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.bralavio.indihitsong2018.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.bralavio.indihitsong2018.Audio412218.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		// Runs last, so the controls show the service's state if it is already connected, or the
		// no-track state until onServiceConnected refreshes them.
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding.
		if (this.playlistExpandable && !Audio412218_PlaylistManager.isSavingOrExpanding(this)) {
			// Writes currentPlaylist through the manager, so the next load starts from it.
			this.savePlaylistFile();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// A binding still connecting, or lost with the service, is undone too.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after a restart.
		this.trackTitleView = null;
		this.seekBar = null;
		// Collapses the spinner and drops a pending one.
		this.stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
		// -1 means no toolbar color. The controls are recolored in both cases.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			// The controls bar, found by the music_controls id, takes the toolbar colour as its
			// background.
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// A controlColor of -1, as onPostCreate sends it, makes applyThemeColor read the toolbar
		// theme.
		this.applyThemeColor(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// AndromoActivity.onCreate calls this before it configures the action bar.
		setContentView(R.layout.audio_main);
	}

}
