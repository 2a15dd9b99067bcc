/*
 * Shows one playlist of audio tracks in a list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService rather than playing audio
 * itself. The playlist is either built straight from resource arrays in onCreate or, when the
 * track list is expandable, loaded or expanded by the Audio414469_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the audio
 * service and registers the receivers, and onStop undoes both; between those points the service's
 * state, position and text broadcasts keep the controls current. The playlist field and the
 * audioService reference are the shared state most methods read, and most playback actions check
 * isPlayingCurrent so they only steer the service when it holds this same playlist. Context menus
 * add per-track actions: a track info dialog, ringtone, notification and alarm sounds behind
 * permission prompts, sharing, and cache downloads.
 */
package com.bralavio.indihitsong2018;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * item-click and context-menu listener, so taps on rows arrive in onItemClick and menu building in
 * onCreateItemContextMenu.
 */
public class Audio414469 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean loggingEnabled	= true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
	/**
	 * As an int, 0xffffffff equals -1, so the check in onCreate replaces it with the theme's
	 * default colour on first creation; the share actions pass it when asking for the app name.
	 */
	int						defaultColor	= 0xffffffff;
	private		int			pendingRequest	= -1; // 0x1: RINGTONE, 0x2: NOTIFICATION, 0x3: ALARM
	/**
	 * Playlist position that goes with pendingRequest; both return to -1 once the request is
	 * carried out, refused or cancelled, and -1 in either blocks onActivityResult from resuming
	 * anything.
	 */
	private		int			pendingIndex	= -1;
	/**
	 * Read from PodcastPreferences in onStart; the intents and service fields set in this class
	 * still pass the literal 0 as the player type.
	 */
	private		PlayerType	playerType		= PlayerType.STREAM;

	/**
	 * The trackInfo strings are the content of the track info dialog (id 2); they are filled
	 * before showDialog(2), read in onPrepareDialog and written to the saved state so a recreated
	 * activity can redraw the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Cancelled and cleared in onStop so no background pass outlives the visible activity.
	 */
	private CacheSyncTask		cacheSyncTask;

	/**
	 * True while the track info dialog is up; its OK and cancel listeners clear it, and onCreate
	 * restores it from the saved state.
	 */
	boolean	showingTrackInfo;

	/**
	 * Builds the text used when sharing a playlist row. For title "Song", no album, artist "Band"
	 * and year "1999" the inner text is "Song (Band, 1999)"; a remote item then gets " " and its
	 * URI appended. The result is passed through the listening_to format string, so even an empty
	 * description yields that string's fixed text.
	 */
	private String describeItem(AudioItem item)
	{
		String description = "";

		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album  = item.album;
				String artist = item.artist;
				String year   = item.year;

				boolean hasAlbum  = ((album  != null) && (album.length()  > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear   = ((year   != null) && (year.length()   > 0));

				// The parenthesis is only added when at least one of album, artist or year has
				// text, so a bare title stays bare.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					// Fields are joined in album, artist, year order with ", " between them;
					// whichever field is first present opens the list so no leading comma appears.
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Remote items carry their URI so the receiver of the shared text can open the
				// stream.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				description += title;
			}
			else
			{
				// With no title the URI alone is used, without the parenthesis and without the
				// remote check.
				title = item.uri;
				if ((title != null) && (title.length() > 0))
				{
					description += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * serviceBinding marks a bindService call in flight and serviceBound a completed connection;
	 * onStop unbinds when either is set, so a bind still in progress is also released.
	 */
	private boolean						serviceBound		= false;
	private boolean						serviceBinding		= false;
	private boolean						ringtoneEnabled		= true;
	private boolean						notificationEnabled	= true;
	private boolean						alarmEnabled		= true;
	private boolean						shareEnabled		= true;
	private boolean						showShareItem		= true;
	/**
	 * Whether the track list must be expanded by the playlist manager; decided in onCreate and
	 * saved, it controls saving in onStop and reloading in onRestart.
	 */
	private boolean						playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service are ready; consumed in
	 * onServiceConnected or refreshList and then cleared.
	 */
	private boolean						autoPlayFirst;
	/**
	 * Set when the framework asks for a retained non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean						retainingConfig;

	/**
	 * Vertical scroll of the track info dialog's scroll view, saved in onSaveInstanceState and
	 * re-applied by onPrepareDialog after layout.
	 */
	int						trackInfoScrollY;
	/**
	 * iconColor and accentColor are replaced in applyTheme; the control buttons and time texts are
	 * tinted with iconColor, the shuffle and repeat indicators with accentColor or iconColor
	 * depending on their mode.
	 */
	private int				iconColor = 0xdfffffff;
	private int				accentColor = 0xdfffffff;
	private int				toolbarColor;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int				rotation = -1;
	protected RecyclerView		recyclerView;
	protected LinearLayoutManager	layoutManager;
	private Playlist				playlist;
	/**
	 * The refresh menu item whose action view is expanded as a busy indicator; it is null when the
	 * menu dropped the item because needRefresh was false.
	 */
	private MenuItem			refreshItem;

	private ImageButton	playButton;
	private ImageButton	pauseButton;

	private SeekBar		seekBar;
	private TextView	currentTimeView;
	private TextView	totalTimeView;
	private TextView	titleView;

	/**
	 * Flips on every BlinkTimer tick so the current-time text alternates between shown and hidden.
	 */
	private boolean		blinkVisible = false;
	/**
	 * Remembers that the busy indicator was requested before the menu existed; onCreateOptionsMenu
	 * reads it and starts the indicator once refreshItem is found.
	 */
	private boolean		progressWhenReady;
	/**
	 * Keeps the refresh menu item in the options menu; true for expandable playlists.
	 */
	private boolean		needRefresh;

	/**
	 * One Toast is reused so a new shuffle or repeat message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast	toast = null;
	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with the
	 * no_track string to tell whether a real title is showing.
	 */
	private String	statusText;

	/**
	 * Created with the activity, so runnables posted from loader callbacks run on the thread that
	 * created it and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started while playback is paused (startTimer) so the current time blinks; resetBlink stops
	 * it and leaves the time visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Nothing happens until setCurrentTime has looked up the time view.
				if (currentTimeView != null)
				{
					if (blinkVisible == true)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);

					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Refreshes the seek bar and time text once a second while the service reports playing; it
	 * reschedules itself only while isPlaying is true, so pausing or stopping ends the loop until
	 * refreshPlaybackUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				final int position = audioService.getCurrentPosition();
				final String pos;
				// A position of -1 means the service has no position; the text then shows "0:00".
				if (position != -1)
				{
					seekBar.setProgress(position);
					pos = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(position);
					pos = "0:00";
				}
				setCurrentTime(pos);
				if (audioService.isPlaying() == true)
				{
					seekBar.postDelayed(Audio414469.this.progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and, when the audio service is connected, with its playback state. doInBackground returns
	 * whether any record changed, and onPostExecute redraws the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;
			if ((Audio414469.this.playlist != null) && (audioCacheService != null))
			{
				// Both cache preferences are read once per pass so every item is judged by the
				// same settings.
				final boolean cachingEnabled = CachePrefs.isCachingEnabled();
				final boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
				if (Audio414469.this.audioService != null)
				{
					// The status fixes below apply only when the service is playing this playlist;
					// otherwise AudioItem.empty() is compared with each item instead of the
					// service's current item.
					boolean playing = Audio414469.this.playlist.isSameAs(Audio414469.this.audioService.getPlaylist());
					AudioItem playingItem = (playing == true)? Audio414469.this.audioService.getCurrentItem(): AudioItem.empty();
					int count = Audio414469.this.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						// Checked per item so the cancel(true) issued in onStop ends the loop
						// early.
						if (isCancelled() == true)
							break;

						AudioItem it = Audio414469.this.playlist.getItem(i);
						if (it != null)
						{
							final String uri = it.uri;
							final boolean isCurrent = it.isSame(playingItem);

							// if cached, ensure status is correct
							if (audioCacheService.isManaged(uri) == true)
							{
								final CacheItem item = audioCacheService.getCacheItem(uri);
								// A record marked complete stays cached only if caching is enabled
								// and its file still exists; otherwise it is marked not cached.
								if (item.complete == true)
								{
									boolean cached = false;
									if (cachingEnabled == true)
									{
										// isFileCached also returns false when the record has no
										// file name.
										cached = isFileCached(item.fileName);
									}

									if (cached == false)
									{
										audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED)
								{
									boolean cached = false;
									if (cachingEnabled == true)
									{
										cached = isFileCached(item.fileName);
									}

									if (cached == true)
									{
										audioCacheService.setCached(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								final CacheItem.Status status = item.status;
								// QUEUED records are handed to the download queue again when
								// auto-download is allowed, but only for downloadable items that
								// are not live streams.
								if ((downloadAllowed == true) && (status == CacheItem.Status.QUEUED))
								{
									if ((it.isDownloadable() == true) && (it.type.isLiveStream() == false))
									{
										audioCacheService.enqueueDownload(it.uri);
									}
								}
								else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) &&
									((playing == false) || (isCurrent == false)))
								{
									audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// if playing, ensure this item is marked as playing or paused
							if ((playing == true) && (isCurrent == true))
							{
								if (Audio414469.this.audioService.isPlaying() == true)
								{
									if (Audio414469.this.audioService.isStreaming() == true)
									{
										audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									changed = true;
								}
								else if (Audio414469.this.audioService.isPaused() == true)
								{
									audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service connection only the file checks run; playback statuses are
					// left alone.
					int count = Audio414469.this.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled() == true)
							break;

						AudioItem it = Audio414469.this.playlist.getItem(i);
						if (it != null)
						{
							final String uri = it.uri;
							if (audioCacheService.isManaged(uri) == true)
							{
								final CacheItem item = audioCacheService.getCacheItem(uri);
								if (item.complete == true)
								{
									boolean cached = false;
									if (cachingEnabled == true)
									{
										cached = isFileCached(item.fileName);
									}

									if (cached == false)
									{
										audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED)
								{
									boolean cached = false;
									if (cachingEnabled == true)
									{
										cached = isFileCached(item.fileName);
									}

									if (cached == true)
									{
										audioCacheService.setCached(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			boolean changed = result.booleanValue();
			// The adapter is only notified when the pass finished uncancelled and changed at least
			// one record.
			if ((isCancelled() == false) && (changed == true))
			{
				RecyclerView rv = Audio414469.this.recyclerView;
				if (rv != null)
				{
					RecyclerView.Adapter adapter = rv.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Reference to the bound service, null until onServiceConnected and again after onDestroy;
	 * nearly every control path checks it before use.
	 */
	private AudioService audioService;

	/**
	 * Connection to AudioService; on connect it syncs the controls, reconciles playlists and runs
	 * any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder hands out the service through serviceRef; the result is checked for null
			// before the playlist steps below.
			Audio414469.this.audioService = (AudioService) binder.serviceRef.get();
			Audio414469.this.serviceBound = true;

			// Runs before the playlist reconciliation so the seek bar and buttons reflect the
			// service as found.
			Audio414469.this.refreshPlaybackUi();

			final AudioService as = Audio414469.this.audioService;
			// A service paused on this playlist makes the current time blink.
			if ((as != null) && (Audio414469.this.isPlayingCurrent() == true) &&
				(as.getState() == AudioService.PlaybackState.Paused))
			{
				Audio414469.this.startTimer();
			}

			if ((Audio414469.this.playlist != null) && (as != null))
			{
				Playlist pl = as.getPlaylist();
				if ((pl != null) && (pl.size() != 0))
				{
					// When the service already holds a non-empty playlist that isSameAs ours, the
					// service's instance is adopted, keeping its current index and state, and the
					// adapter is switched to it; a different playlist in the service is left
					// untouched.
					if (Audio414469.this.playlist.isSameAs(pl) == true)
					{
						Audio414469.this.playlist = pl;
						as.playerType = 0;
						as.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio414469.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(pl);
						}
					}
				}
				else
				{
					// An empty or missing service playlist is replaced by ours without starting
					// playback.
					as.setPlaylist(Audio414469.this.playlist);
					as.playerType = 0;
					as.setAutoStart(false);
				}

				// A track index from the launching intent wins over autoPlayFirst; both are
				// cleared after one use so a later reconnect does not replay.
				if (Audio414469.this.autoPlayTrack >= 0)
				{
					playTrack(Audio414469.this.autoPlayTrack);
					Audio414469.this.autoPlayTrack = -1;
					Audio414469.this.autoPlayFirst = false;
				}
				else if (Audio414469.this.autoPlayFirst == true)
				{
					playTrack(0);
					Audio414469.this.autoPlayFirst = false;
				}
			}

			Audio414469.this.updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference itself is kept.
			Audio414469.this.serviceBound = false;
		}
	};

	private boolean			cacheBound;
	private AudioCacheService	audioCacheService;
	private CacheServiceApi		cacheApi;

	/**
	 * Connection to AudioCacheService; the playlist's cache records are read and written through
	 * the service held here.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			Audio414469.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
			Audio414469.this.cacheBound = true;

			// The shared cache index is merged in first, then this activity's own file is made
			// current for later saves.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio414469_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheApi is cleared here while audioCacheService keeps its last value.
			Audio414469.this.cacheBound = false;
			Audio414469.this.cacheApi = null;
		}
	};

	/**
	 * URL of the last live stream whose info fetch failed; hasChanged compares against it so that
	 * stream is not fetched again, and it is saved across recreation. Volatile makes writes from
	 * callback threads visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The loader fetching info for the track info dialog; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	InfoLoadTask metadataTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Item whose info is being fetched; set before showDialog(3), read by onPrepareDialog and
	 * saved as a parcelable so a restored progress dialog can fetch again.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Inflated once by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Handles broadcasts from the audio service; every action is ignored unless the service's
	 * playlist is this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (Audio414469.this.isPlayingCurrent() == false)
				return;

			if ("com.bralavio.indihitsong2018.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.bralavio.indihitsong2018.extra.STATE");
				// Enum valueOf throws if the extra is missing or not a constant name, so the
				// service must send the exact state name.
				final AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);

				switch (playState)
				{
				case Preparing:
					// Preparing shows the service's now-playing text, switches to the pause button
					// and resets the position to zero.
					if (audioService != null)
					{
						Audio414469.this.setTrackTitle(audioService.getNowPlayingText());
					}
					Audio414469.this.updateControls(true);
					Audio414469.this.resetBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					Audio414469.this.setCurrentTime("0:00");
					break;

				case Playing:
					refreshPlaybackUi();
					Audio414469.this.updateControls(true);
					Audio414469.this.resetBlink();
					break;

				case Paused:
					// Paused shows the play button and starts the blinking time.
					Audio414469.this.updateControls(false);
					Audio414469.this.startTimer();
					break;

				case Stopped:
					// Stopped clears the title unless it already shows the no_track text.
					Audio414469.this.resetProgressView();
					Audio414469.this.updateControls(false);
					Audio414469.this.resetBlink();
					if ((statusText != null) &&
						(!statusText.equals(getString(R.string.no_track))))
					{
						Audio414469.this.setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Each state change redraws the list so the row of the current track shows the new
				// state.
				RecyclerView.Adapter adapter = Audio414469.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.bralavio.indihitsong2018.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra counts as position 0.
					final int position = intent.getIntExtra("com.bralavio.indihitsong2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.bralavio.indihitsong2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String txt = intent.getStringExtra("com.bralavio.indihitsong2018.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; a real text that arrives while the
				// service is stopped and a title other than no_track is shown becomes blank
				// instead.
				if ((txt == null) || (txt.length() == 0))
				{
					txt = getString(R.string.no_track);
				}
				else
				{
					final AudioService as = Audio414469.this.audioService;
					if (      (as != null) &&
						(as.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						(!statusText.equals(getString(R.string.no_track))))
					{
						txt = "";
					}
				}
				Audio414469.this.setTrackTitle(txt);
			}
			else if ("com.bralavio.indihitsong2018.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.bralavio.indihitsong2018.broadcast.ERROR".equals(action))
			{
				// Error messages replace the title; a broadcast without a message changes nothing.
				String errorMsg = intent.getStringExtra("com.bralavio.indihitsong2018.extra.ERROR_MESSAGE");
				if (errorMsg != null)
				{
					Audio414469.this.setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.bralavio.indihitsong2018.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.bralavio.indihitsong2018.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives results from the playlist manager service: a loaded or expanded playlist replaces
	 * the current one, a failed load starts an expansion, and an expansion error stops the busy
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before this.playlist is replaced, so the old playlist is compared: the
				// service adopts the new one only if it had no playlist or was on the old one.
				boolean updateService = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.isSameAs(Audio414469.this.playlist) == true))
					{
						updateService = true;
					}
				}
				// Shuffle and repeat come from preferences so the loaded playlist uses the user's
				// current modes rather than those stored with it.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist pl = Audio414469_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					Audio414469.this.playlist = pl;
					Audio414469.this.playlist.repeatMode = repeatMode;
					Audio414469.this.playlist.playlistMode = playlistMode;
					// syncPlaylist runs before the list is redrawn so the new playlist already
					// carries the service's current track.
					Audio414469.this.syncPlaylist(Audio414469.this.playlist);
					Audio414469.this.refreshList();
					Audio414469.this.updateModeIcons();
					// A loaded playlist is saved again at once through the manager.
					Audio414469.this.persistPlaylist();

					if (updateService == true)
					{
						audioService.setPlaylist(Audio414469.this.playlist);
						audioService.playerType = 0;
					}

					// Redrawn after the service update so the controls see the new playlist.
					Audio414469.this.refreshPlaybackUi();

					AudioService as = Audio414469.this.audioService;
					if ((as != null) && (Audio414469.this.isPlayingCurrent() == true) &&
						(as.getState() == AudioService.PlaybackState.Paused))
					{
						Audio414469.this.startTimer();
					}
				}
			}
			else if ("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// An expanded playlist goes through the same steps without the immediate save and
				// UI refresh, since expandPlaylist asked the manager to save after expanding.
				boolean updateService = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.isSameAs(Audio414469.this.playlist) == true))
					{
						updateService = true;
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.PlaylistMode playlistMode = getShuffleMode();
				Playlist pl = Audio414469_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					Audio414469.this.playlist = pl;
					Audio414469.this.playlist.repeatMode = repeatMode;
					Audio414469.this.playlist.playlistMode = playlistMode;
					Audio414469.this.syncPlaylist(Audio414469.this.playlist);
					Audio414469.this.refreshList();
					Audio414469.this.updateModeIcons();

					if (updateService == true)
					{
						audioService.setPlaylist(Audio414469.this.playlist);
						audioService.playerType = 0;
					}
				}

				// The busy indicator stops even when the manager had no current playlist.
				hideRefreshItem();
			}
			else if ("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved playlist that could not be loaded, for example one older than the
				// allowed age, is rebuilt by a fresh expansion.
				expandPlaylist();
			}
			else if ("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusText = intent.getStringExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The status name is parsed like the playback state and must match a constant;
					// only ERROR_EXPANDING acts, by stopping the busy indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(final int pos)
	{
		// Negative positions, such as a row no longer bound, are ignored.
		if (pos >= 0)
		{
			playTrack(pos);
		}
	}

	/**
	 * Builds a row's context menu: the group id names the action and the item id carries the row
	 * position, which onContextItemSelected reads back. An invalid position leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		Playlist pl = playlist;
		if (pl != null)
		{
			if (pl.isValidIndex(position))
			{
				AudioItem item = pl.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry needs a device with phone support.
				if ((ringtoneEnabled == true) && (hasPhone() == true))
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled == true)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled == true)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled == true)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Code 50 is the request sent by requestWriteSettings; when the user returns from the system
	 * settings page the permission is checked again and, if granted, the pending action continues
	 * with the storage check, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (this.canWriteSettings() == true)
			{
				if ((this.pendingRequest != -1) && (this.pendingIndex != -1))
				{
					this.requestWithStorageCheck(this.pendingRequest, this.pendingIndex);
				}
			}
			else
			{
				this.pendingRequest = -1;
				this.pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					final AudioService as = this.audioService;
					// Play hands this playlist to the service each time, replacing whatever it
					// held, and starts at the playlist's current index, or 0 when there is no
					// playlist.
					as.setPlaylist(this.playlist);
					as.playerType = 0;
					Intent intent = new Intent(as.getPlayAction(), null, this, as.getClass());
					intent.putExtra("com.bralavio.indihitsong2018.extra.TRACK_INDEX",
								this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bralavio.indihitsong2018.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final AudioService as = this.audioService;
					Intent intent = new Intent(as.getPauseAction(), null, this, as.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final AudioService as = this.audioService;
					Intent intent = new Intent(as.getStopAction(), null, this, as.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist it moves tracks itself; otherwise only the
				// selection moves locally and the list is redrawn.
				if (isPlayingCurrent() == true)
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrent() == true)
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (this.playlist != null)
				{
					this.playlist.next(Playlist.NavigationSource.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(
						Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(
						Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (mode)
				{
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set when the menu was built; -1 means an item not made
		// by onCreateItemContextMenu, so the superclass handles it.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
		case 1:
			// Ringtone, notification and alarm entries follow one path: with write-settings
			// permission they go straight to the storage check, otherwise the user is asked to
			// open the system settings first.
			if (this.ringtoneEnabled == true)
			{
				if (this.canWriteSettings() == true)
				{
					this.requestWithStorageCheck(1, position);
				}
				else
				{
					this.requestWriteSettings(1, position);
				}
			}
			break;
		case 2:
			if (this.notificationEnabled == true)
			{
				if (this.canWriteSettings() == true)
				{
					this.requestWithStorageCheck(2, position);
				}
				else
				{
					this.requestWriteSettings(2, position);
				}
			}
			break;
		case 3:
			if (this.alarmEnabled == true)
			{
				if (this.canWriteSettings() == true)
				{
					this.requestWithStorageCheck(3, position);
				}
				else
				{
					this.requestWriteSettings(3, position);
				}
			}
			break;
		case 4:
			if (this.shareEnabled == true)
			{
				Intent intent = null;
				if (this.playlist != null)
				{
					AudioItem it = this.playlist.getItem(position);
					if (it != null)
					{
						// describeItem always returns the formatted listening_to text; the
						// app-name fallback below covers a zero-length result.
						String listenToMsg = describeItem(it);
						if (listenToMsg.length() == 0)
						{
							listenToMsg =	getString(
												R.string.listening_to,
												ThemeHelper.getAppName(this, this.defaultColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listenToMsg);
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
		// Group 11 downloads a track and plays it when done. A PLAY intent for AudioService is
		// built with the index, playlist id, manager prefix, title and a PendingIntent that
		// reloads the saved playlist, then wrapped in a PendingIntent the cache service fires
		// after the download.
		case 11:
			if (this.playlist != null)
			{
				AudioItem it = this.playlist.getItem(position);
				if (it != null)
				{
					if ((it.isDownloadable() == true) && (it.type.isLiveStream() == false))
					{
						// Two separate codes from RequestCodes.next() keep the reload and
						// auto-play PendingIntents apart.
						int requestCode = RequestCodes.next();
						Playlist pl = this.playlist;
						final String trackName = it.title;
						Intent intent = new Intent(	"com.bralavio.indihitsong2018.audio.action.PLAY",
												null,
												this,
												AudioService.class);

						intent.putExtra("com.bralavio.indihitsong2018.extra.TRACK_INDEX", position);
						intent.putExtra("com.bralavio.indihitsong2018.extra.PLAYER_TYPE", 0);
						if (pl != null)
						{
							intent.putExtra("com.bralavio.indihitsong2018.extra.PLAYLIST_ID", pl.id);
						}

						intent.putExtra("com.bralavio.indihitsong2018.extra.PLAYLIST_MANAGER_PREFIX", Audio414469_PlaylistManager.getActionPrefix());
						if ((trackName != null) && (trackName.isEmpty() == false))
							intent.putExtra("com.bralavio.indihitsong2018.extra.TITLE", trackName);

						Intent loadIntent = Audio414469_PlaylistManager.createLoadIntent(
							this,
							"Audio414469_playlist.json");
						intent.putExtra("com.bralavio.indihitsong2018.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(
							this,
							requestCode,
							intent,
							0);

						if (autoPlayIntent != null)
						{
							// A connected cache service is called directly; without it the same
							// request goes out as a DOWNLOAD intent carrying the URI and auto-play
							// PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.download(it.uri, false, true, autoPlayIntent);
							}
							else
							{
								intent = new Intent("com.bralavio.indihitsong2018.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", it.uri);
								intent.putExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY", true);
								intent.putExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY_INTENT",
									autoPlayIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// Group 12 queues a download without auto-play, again only for downloadable items that are
		// not live streams.
		case 12:
			if (this.playlist != null)
			{
				AudioItem it = this.playlist.getItem(position);
				if (it != null)
				{
					if ((it.isDownloadable() == true) && (it.type.isLiveStream() == false))
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(it.uri);
						}
						else
						{
							Intent intent = new Intent("com.bralavio.indihitsong2018.AudioCache.action.DOWNLOAD",
								null,
								this.getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", it.uri);
							intent.putExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		// Group 13 cancels a download, and only with a connected cache service.
		case 13:
			if (this.playlist != null)
			{
				if (audioCacheService != null)
				{
					AudioItem it = this.playlist.getItem(position);
					if (it != null)
					{
						audioCacheService.cancelDownload(it.uri);
					}
				}
			}
			break;
		// Groups 14 and 15 both play the chosen row.
		case 14:
		case 15:
			playTrack(position);
			break;
		// Groups 16 and 17 pause or stop only when the chosen row is the current track of the
		// playlist the service is on.
		case 16:
			if (this.audioService != null)
			{
				if (this.playlist != null)
				{
					boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					if ((isPlaying == true) && (this.playlist.isCurrent(position) == true))
					{
						this.audioService.playerType = 0;
						this.audioService.setAutoStart(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
		case 17:
			if (this.audioService != null)
			{
				if (this.playlist != null)
				{
					boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					if ((isPlaying == true) && (this.playlist.isCurrent(position) == true))
					{
						final AudioService as = this.audioService;
						as.playerType = 0;
						as.setAutoStart(false);
						Intent intent = new Intent(as.getStopAction(), null, this, as.getClass());
						startService(intent);
					}
				}
			}
			break;
		// Group 18 rewinds: the current track seeks to 0, and the row's saved cache progress is
		// reset to 0 either way, after which the list is redrawn.
		case 18:
			if (this.audioService != null)
			{
				if (this.playlist != null)
				{
					boolean sync = false;
					boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
					if ((isPlaying == true) && (this.playlist.isCurrent(position) == true))
					{
						final AudioService as = this.audioService;
						as.playerType = 0;
						as.setAutoStart(false);
						as.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}
						sync = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(this.playlist.getUri(position), 0);
						sync = true;
					}

					if (sync == true)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		// Group 19 deletes the cached file, directly or through a DELETE intent when the cache
		// service is not connected.
		case 19:
			if (this.playlist != null)
			{
				AudioItem it = this.playlist.getItem(position);
				if (it != null)
				{
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(it.uri);
					}
					else
					{
						Intent intent = new Intent("com.bralavio.indihitsong2018.AudioCache.action.DELETE",
							null,
							this.getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", it.uri);
						startService(intent);
					}
				}
			}
			break;
		// Group 6 stores the item and opens the progress dialog; onPrepareDialog(3) starts the
		// actual fetch.
		case 6:
			if (this.playlist != null)
			{
				AudioItem it = this.playlist.getItem(position);
				if (it != null)
				{
					this.gettingTrackInfo = it;
					showDialog(3);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group reports the event as consumed.
		return true;
	}

	/**
	 * Sets up controls and list, restores saved dialog and menu state, then either asks the
	 * playlist manager for the saved or expanded playlist or builds the playlist from resources,
	 * and finally applies volume stream, ads and theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean restoringTrackInfo = false;

		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio414469_activity_title);

		// The music controls are inflated from a ViewStub; NO_ID keeps the id given in the
		// inflated layout, and a failed inflation hides the stub.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View v = musicControls.inflate();
			if (v == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each control button present in the layout sends its clicks to onClick.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter content changes do not alter its own
		// size, so it can skip a full relayout on each change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.defaultColor == -1)
			this.defaultColor = ThemeHelper.getDefaultColor(this);

		// restoringTrackInfo becomes true if the info dialog was showing or a fetch was pending,
		// which later drops the playlist's allowed age to 0.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;

			// The bundle keys here must match those written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfo != null)
			{
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// The restored title is shown at once, before the service reconnects.
				setTrackTitle(statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = this.getIntent();
		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		this.autoPlayFirst = false;

		// While the manager is already loading or expanding, no new request is sent and its
		// broadcast delivers the result.
		if (Audio414469_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			this.playlistExpandable =	Playlist.isExpandable(
											this,
											R.array.Audio414469_track_types,
											R.array.Audio414469_track_files);
			if (this.playlistExpandable == true)
			{
				this.needRefresh = true;

				// A saved playlist file may be a day
				// old and still be reused. The limit drops to 0 whenever the track-info dialog is
				// showing or being restored.
				long maxAge = (	(showingTrackInfo == false) &&
									(restoringTrackInfo == false))?
									DateUtils.DAY_IN_MILLIS:
									0L;

				this.loadPlaylist(maxAge);
			}
			else
			{
				// Non-expandable lists are built in place from the resource arrays, using the same
				// playlist id as expandPlaylist and the saved modes.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio414469/playlist_849494_702461_414469";
				playlistBuilder = playlistBuilder
					.loadFromResources(	this,
						R.array.Audio414469_track_files,
						R.array.Audio414469_track_titles,
						R.array.Audio414469_track_descriptions,
						R.array.Audio414469_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.playlistMode = this.getShuffleMode();
				playlistBuilder.repeatMode = this.getRepeatMode();
				playlistBuilder.activityClassName = this.getClass().getName();
				this.playlist = playlistBuilder.build();

				this.refreshList();
			}
		}
		else
		{
			// On a fresh start during a running manager job the expandable flag is computed here;
			// after recreation the saved value stands.
			if (savedInstanceState == null)
			{
				this.playlistExpandable =	Playlist.isExpandable(
												this,
												R.array.Audio414469_track_types,
												R.array.Audio414469_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// An expansion in progress keeps the busy indicator running.
			if (Audio414469_PlaylistManager.isExpanding(this) == true)
			{
				showRefreshItem();
			}
		}

		// Volume keys then control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.rotation = display.getRotation();
		}

		// -1 makes applyTheme take the foreground colour from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Managed dialogs: 2 shows the track info text, 3 is the indeterminate progress shown while a
	 * loader fetches that info.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int i)
					{
						// Both closing paths clear showingTrackInfo so the dialog is not restored
						// after recreation.
						Audio414469.this.showingTrackInfo = false;
					}
				} )
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio414469.this.showingTrackInfo = false;
					}
				} )
				.create();
		case 3:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(this.getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the loader and forgets the item;
						// removeDialog discards the managed dialog so it is not restored later.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				} );
				return dlg;
			}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed when sharing is off.
		if (this.showShareItem == true)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when a refresh is possible; if the busy indicator was
		// requested before the menu existed, it starts now.
		if (this.needRefresh)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady == true)
			{
				showRefreshItem();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The pending fetch is cancelled so its callbacks do not open dialogs on a destroyed
		// activity; unbinding already happened in onStop.
		if (this.metadataTask != null)
		{
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		// This entry only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_all:
			// Repeat entries are reported unhandled when there is no playlist, so the superclass
			// sees them.
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.share:
			String listenToMsg = "";

			// Share prefers the service's now-playing text, skipping the no_track placeholder,
			// plus the URI of a remote item; without a loaded track it describes the playlist's
			// current item, and an empty result falls back to the app name.
			if ((audioService != null) && (audioService.isTrackLoaded() == true))
			{
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0))
				{
					if (title.equals(getString(R.string.no_track)) == false)
						listenToMsg += getString(R.string.listening_to, title);
				}

				AudioItem it = audioService.getCurrentItem();
				if ((it != null) && (it.isRemote() == true))
				{
					if (listenToMsg.length() > 0)
						listenToMsg += " ";

					listenToMsg += it.uri;
				}
			}
			else if (playlist != null)
			{
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
					listenToMsg = describeItem(playlist.getCurrentItem());
			}

			if (listenToMsg.length() == 0)
			{
				listenToMsg =	getString(
									R.string.listening_to,
									ThemeHelper.getAppName(this, this.defaultColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listenToMsg);

			startActivity(intent);
			break;
		// The shuffle entries change the mode but leave handled false, so the superclass also
		// receives the event.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		// The scroll position is saved before the list is rebuilt by a fresh expansion.
		case R.id.refresh:
			this.savePosition();
			this.expandPlaylist();
			break;
		case R.id.stop:
			if (this.audioService != null)
			{
				Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this,
					this.audioService.getClass());
				startService(svcIntent);
			}
			break;
		default:
			handled = false;
			break;
		}

		return (handled == true)? true: super.onOptionsItemSelected(item);
	}

	/** Saves the index of the first visible row and the playlist state. */
	@Override
	protected void onPause()
	{
		super.onPause();

		this.savePosition();
		// Cleared here and set again only when the framework retains a non-configuration instance.
		this.retainingConfig = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, hiding each heading, divider and text whose value
	 * is empty; for dialog 3 it starts the loader that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);

		if (id == 2)
		{
			if ((this.showingTrackInfo == true) && (this.trackInfoView != null))
			{
				TextView tv = this.trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					String title;
					// An empty title shows the track_has_no_title text instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						title = trackInfoTitle;
					}
					else
					{
						title = this.getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				tv = this.trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
					{
						tv.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				tv = this.trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				tv = this.trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				tv = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				tv = this.trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, when the text's height is
						// known.
						final ScrollView sv =	this.trackInfoView.findViewById(
													R.id.scrollview);
						if (sv != null)
						{
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, Audio414469.this.trackInfoScrollY);
								}
							} );
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = gettingTrackInfo;
			if (item != null)
			{
				// Live streams use a MetadataLoader for station info unless the URL is the last
				// one that failed, in which case the dialog opens at once with empty info.
				if (item.type.isLiveStream() == true)
				{
					if (hasChanged(item.uri) == true)
					{
						gettingTrackInfo = item;
						InfoLoadTask.InfoListener listener = new InfoLoadTask.InfoListener()
						{
							@Override
							public void gotShoutcastInfo(ShoutcastInfo info)
							{
								// A null result records the URL as failing so the next request
								// skips the network.
								if (info == null)
								{
									lastBadHtml = item.uri;
									info = ShoutcastInfo.empty();
								}
								showTrackInfoDialog(item, info);
							}

							@Override
							public void gotMetadata(String title, String album, String artist, String year)
							{
							}
						};

						MetadataLoader loader = new MetadataLoader(listener);
						metadataTask = loader;
						loader.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfoDialog(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Other tracks read tag metadata, from the asset file for bundled tracks or
					// from the URL otherwise.
					gettingTrackInfo = item;
					InfoLoadTask.InfoListener listener = new InfoLoadTask.InfoListener()
					{
						@Override
						public void gotShoutcastInfo(ShoutcastInfo info)
						{
						}

						@Override
						public void gotMetadata(final String title, final String album,
							final String artist, final String year)
						{
							// The result is posted to the handler so dialog and field updates run
							// on its thread.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Audio414469.this.removeDialog(3);
									metadataTask = null;
									gettingTrackInfo = null;

									// An empty tag title falls back to the playlist title.
									trackInfoTitle = ((title != null) && (title.length() > 0))? title: item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									Audio414469.this.showDialog(2);
								}
							} );
						}
					};

					if (item.isAsset())
					{
						AssetMetadataLoader loader = new AssetMetadataLoader(listener);
						metadataTask = loader;
						try
						{
							String uri = item.uri;

							// Asset paths are relative to the playlist folder: folder "music" and
							// URI "a.mp3" open "music/a.mp3".
							String baseFolder = playlist.folder;
							if ((baseFolder != null) && ("".equals(baseFolder) == false))
							{
								uri = baseFolder + "/" + uri;
							}

							AssetFileDescriptor fd = getAssets().openFd(uri);
							loader.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e)
						{
							// A missing or unreadable asset clears the fetch state, closes the
							// progress dialog and shows a toast.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Audio414469.this.removeDialog(3);
										Toast.makeText(	Audio414469.this,
														R.string.error_unable_to_get_track_info,
														Toast.LENGTH_LONG).show();
									}
								} );
							}
						}
					}
					else
					{
						UrlMetadataLoader loader = new UrlMetadataLoader(listener);
						metadataTask = loader;
						loader.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no item to fetch, only an error toast is shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(	Audio414469.this,
											R.string.error_unable_to_get_track_info,
											Toast.LENGTH_LONG).show();
						}
					} );
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem m = menu.findItem(R.id.shuffle_mode);
		if (m != null)
		{
			SubMenu menuShuffle = m.getSubMenu();
			if (menuShuffle != null)
			{
				int hilight;
				Playlist.PlaylistMode mode = this.getShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL)
					hilight = R.id.shuffle_mode_off;
				else
					hilight = R.id.shuffle_mode_on;

				MenuItem menuItem = menuShuffle.findItem(hilight);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		m = menu.findItem(R.id.repeat_mode);
		if (m != null)
		{
			SubMenu menuRepeat = m.getSubMenu();
			if (menuRepeat != null)
			{
				int hilight = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case ONE_TRACK:
					hilight = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					hilight = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem menuItem = menuRepeat.findItem(hilight);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes 1, 2 and 3 come from requestWithStorageCheck and name the sound type; a
	 * grant sets that type for the pending row, and the pending pair is cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRequest = -1;
		this.pendingIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to an expandable list re-reads the manager's saved status: EXPANDED triggers a
		// new expansion, SAVED reloads the file if it is at most a day old.
		if (this.playlistExpandable == true)
		{
			AdManager.reset();
			PlaylistStatus status = Audio414469_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated rather than left, until the next onPause.
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog, title and menu state that onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (this.gettingTrackInfo != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// The scroll position is read from the live dialog only while it is showing; otherwise no
		// value is written and onCreate uses 0.
		if ((this.showingTrackInfo == true) && (this.trackInfoView != null))
		{
			View v = this.trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				this.trackInfoScrollY =	v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);

		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Intent intent;
		IntentFilter filter;

		// Refreshed on each start from preferences.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binding starts at most once; the flags stop repeated starts from issuing another
		// bindService before the first connects.
		if ((this.serviceBound == false) && (this.serviceBinding == false))
		{
			this.serviceBinding = true;
			intent = new Intent("com.bralavio.indihitsong2018.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.bralavio.indihitsong2018.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with LocalBroadcastManager only when not already registered,
		// so it hears broadcasts sent inside this app; onStop unregisters and nulls them so the
		// next onStart registers anew.
		if (this.audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.bralavio.indihitsong2018.broadcast.STATE_CHANGED");
			filter.addAction("com.bralavio.indihitsong2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bralavio.indihitsong2018.broadcast.POSITION_CHANGED");
			filter.addAction("com.bralavio.indihitsong2018.broadcast.TRACK_CHANGED");
			filter.addAction("com.bralavio.indihitsong2018.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			filter = new IntentFilter("com.bralavio.indihitsong2018.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bralavio.indihitsong2018.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			filter = new IntentFilter("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// The service may not be connected yet, in which case this shows the idle state until
		// onServiceConnected refreshes again.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on leaving, unless the manager is already saving or
		// expanding.
		if (this.playlistExpandable == true)
		{
			if (Audio414469_PlaylistManager.isSavingOrExpanding(this) == false)
			{
				persistPlaylist();
			}
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress, and both flags are reset so onStart
		// binds again.
		if ((this.serviceBound == true) || (this.serviceBinding == true))
		{
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping these views makes setTrackTitle and refreshPlaybackUi look them up again on the
		// next start.
		this.titleView = null;
		this.seekBar = null;

		this.hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground)
	{
		// -1 means no background swatch, and the controls keep their colour; applyTheme(-1) then
		// falls back to the toolbar theme's foreground.
		if (background != -1)
		{
			this.toolbarColor = background;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTheme(foreground);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on first call and later just swaps its playlist, scrolls to the row
	 * index saved by savePosition, and runs any pending auto-play once the service is connected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(	this,
															this,
															this,
															playlist,
															R.layout.audio_list_row_audio414469));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs =	this.getPreferences(
											android.content.Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist != null) && (audioService != null))
		{
			boolean playing;
			Playlist pl;
			if (autoPlayTrack >= 0)
			{
				playing = false;
				if (audioService != null)
				{
					pl = audioService.getPlaylist();
					if (playlist.isSameAs(pl) == true)
					{
						playing = true;
					}
				}

				// The requested track plays only if the service is stopped, or paused on a
				// different playlist; the request is cleared either way.
				if ((audioService.isStopped() == true) ||
					((audioService.isPaused() == true) && (playing == false)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst == true)
			{
				pl = audioService.getPlaylist();
				playing = playlist.isSameAs(pl);

				// autoPlayFirst follows the same rule with track 0.
				if (audioService.isStopped() == true)
				{
					playTrack(0);
				}
				else if (audioService.isPaused() == true)
				{
					if (playing == false)
					{
						playTrack(0);
					}
				}
				autoPlayFirst = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named preferences for the shuffle and repeat modes, separate from the activity
		// preferences holding the list index.
		return this.getSharedPreferences("com.bralavio.indihitsong2018.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode, OFF by default; valueOf throws on a stored name that is not a
	 * constant, and the playlist or service fallback is reached only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			String modeName =	prefs.getString(
									"REPEAT_MODE",
									Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null)
		{
			mode = Playlist.RepeatMode.OFF;
			if (this.playlist != null)
			{
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getRepeatMode();
			}
		}

		return mode;
	}

	/**
	 * Same pattern as getRepeatMode for the shuffle mode, SEQUENTIAL by default.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode mode = null;
		final SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			String modeName =	prefs.getString(
									"PLAYLIST_MODE",
									Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(modeName);
		}

		if (mode == null)
		{
			mode = Playlist.PlaylistMode.SEQUENTIAL;
			if (this.playlist != null)
			{
				mode = this.playlist.playlistMode;
			}
			else if (this.audioService != null)
			{
				mode = this.audioService.getPlaylistMode();
			}
		}

		return mode;
	}

	/**
	 * Registers a new playlist with the fixed id and current modes as the manager's current
	 * playlist, then asks the manager to fill it from the resource arrays and save it to the JSON
	 * file; the result arrives as PLAYLIST_EXPANDED or ERROR, and the busy indicator starts now.
	 */
	private void expandPlaylist()
	{
		Intent mgrIntent =	new Intent(	"com.bralavio.indihitsong2018.Audio414469.PlaylistManager.action.EXPAND",
										null,
										this.getApplicationContext(),
										Audio414469_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio414469/playlist_849494_702461_414469";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.activityClassName = this.getClass().getName();

		Playlist newPlaylist = builder.build();

		Audio414469_PlaylistManager.setCurrentPlaylist(newPlaylist);

		mgrIntent.putExtra(	"com.bralavio.indihitsong2018.PlaylistManager.extra.FILES_RES_ID",
							R.array.Audio414469_track_files);

		mgrIntent.putExtra(	"com.bralavio.indihitsong2018.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Audio414469_track_titles);

		mgrIntent.putExtra(	"com.bralavio.indihitsong2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Audio414469_track_descriptions);

		mgrIntent.putExtra(	"com.bralavio.indihitsong2018.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							R.array.Audio414469_track_types);

		mgrIntent.putExtra(	"com.bralavio.indihitsong2018.PlaylistManager.extra.FILENAME",
							"Audio414469_playlist.json");

		mgrIntent.putExtra("com.bralavio.indihitsong2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(mgrIntent);
		showRefreshItem();
	}

	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than maxAge milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent mgrIntent =	new Intent(	"com.bralavio.indihitsong2018.Audio414469.PlaylistManager.action.LOAD",
										null,
										this,
										Audio414469_PlaylistManager.class);

		mgrIntent.putExtra(	"com.bralavio.indihitsong2018.PlaylistManager.extra.FILENAME",
							"Audio414469_playlist.json");

		mgrIntent.putExtra(	"com.bralavio.indihitsong2018.PlaylistManager.extra.MAX_AGE_MILLISECS",
							maxAge);

		startService(mgrIntent);
	}

	private void persistPlaylist()
	{
		Intent mgrIntent =	new Intent(	"com.bralavio.indihitsong2018.Audio414469.PlaylistManager.action.SAVE",
										null,
										this,
										Audio414469_PlaylistManager.class);

		mgrIntent.putExtra(	"com.bralavio.indihitsong2018.PlaylistManager.extra.FILENAME",
							"Audio414469_playlist.json");
		// The playlist is registered first so the SAVE request writes this one.
		Audio414469_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mgrIntent);
	}

	/** Hands the newly loaded playlist to the audio service, keeping the current track selected. */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if ((this.audioService != null) && (newPlaylist != null))
		{
			Playlist current = this.audioService.getPlaylist();
			if (current != null)
			{
				// If the service's playlist still matches this activity's playlist field, no index
				// carrying is needed; otherwise the service must hold a playlist that isSameAs the
				// new one, or nothing is handed over.
				if (current.matches(this.playlist) == false)
				{
					if (current.isSameAs(newPlaylist) == false)
						return;

					int index = current.getCurrentIndex();
					// When the service's index is missing or no longer points at its current item,
					// the item is looked up in the new list, first as an item and then by URI;
					// found at 4, the new playlist's current index becomes 4.
					if ((index == -1) ||
						(AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem()) == false))
					{
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOf(item.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied so the rows show the right state.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

	/**
	 * Selects the row, then, if the adapter has an item there and the service is connected, hands
	 * this playlist to the service and sends PLAY with the index. An unbound service is bound
	 * again with the same intent; a bound one gets an immediate UI refresh.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioItem it = null;
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null)
		{
			it = adapter.getItem(position);
		}

		if (it != null)
		{
			if (audioService != null)
			{
				final AudioService as = this.audioService;
				as.setPlaylist(this.playlist);
				as.playerType = 0;
				as.setAutoStart(false);
				Intent intent = new Intent(as.getPlayAction(), null, this, as.getClass());
				intent.putExtra("com.bralavio.indihitsong2018.extra.TRACK_INDEX", position);
				startService(intent);
				// The title view is looked up again on the next setTrackTitle.
				this.titleView = null;
				if (this.serviceBound == false)
				{
					this.serviceBinding = true;
					bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					this.refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one, whether or not it is playing.
	 */
	private boolean isPlayingCurrent()
	{
		boolean playing = false;

		if (audioService != null)
		{
			if (playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()) == true)
				{
					playing = true;
				}
			}
		}

		return playing;
	}

	/**
	 * Before Android M apps may write system settings without asking, so only M and later check.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	/**
	 * Shows the play button or the pause button, never both; a service on another playlist always
	 * counts as not playing here.
	 */
	private void updateControls(boolean playing)
	{
		if (this.isPlayingCurrent() == false)
			playing = false;

		if (this.playButton == null)
		{
			this.playButton = findViewById(R.id.play);
		}

		if (this.playButton != null)
		{
			if (playing == true)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = findViewById(R.id.pause);
		}

		if (this.pauseButton != null)
		{
			if (playing == true)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URL or the URL that last failed, so the live-stream fetch is skipped for
	 * it.
	 */
	private boolean hasChanged(String url)
	{
		boolean changed = false;

		if (url != null)
		{
			if (url.equals(this.lastBadHtml) == false)
			{
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist and item exist, the item is not
	 * a live stream and, for ringtones only, the device has a phone; then hands the item, folder
	 * and type to SetRingtoneService. Each failed check ends in a toast.
	 */
	private void setRingtone(final int position, final int ringtoneType)
	{
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState) == true)
		{
			AudioItem it = null;
			if (this.playlist != null)
			{
				if (this.playlist.isValidIndex(position) == true)
				{
					it = this.playlist.getItem(position);
				}

				if (it != null)
				{
					if (it.type.isLiveStream() == false)
					{
						boolean deviceHasPhone = true;
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							deviceHasPhone = this.hasPhone();
						}

						if ((deviceHasPhone == true) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent svcIntent =	new Intent(	this,
															SetRingtoneService.class);

							svcIntent.putExtra("com.bralavio.indihitsong2018.SetRingtoneService.AUDIO_ITEM", it);
							svcIntent.putExtra("com.bralavio.indihitsong2018.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							svcIntent.putExtra(	"com.bralavio.indihitsong2018.SetRingtoneService.RINGTONE_TYPE",
												ringtoneType);
							startService(svcIntent);
						}
						else
						{
							Toast.makeText(	this,
											R.string.unable_to_set_ringtone_on_wifi,
											Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(
							this,
							this.getString(	R.string.unable_to_set_live_stream,
											this.ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(	this,
							this.getString(	R.string.unable_to_set_no_external_storage,
											this.ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	private void requestWithStorageCheck(final int requestCode, final int index)
	{
		// The request code will be used to determine which settings selection the
		// user had originally asked for. Save enough data to let
		// onRequestPermissionsResult() restore the proper operation.
		this.pendingRequest = requestCode;
		this.pendingIndex = index;

		// Without the storage permission the request is deferred: a rationale dialog or a direct
		// prompt leads to onRequestPermissionsResult, and this call returns.
		if (ContextCompat.checkSelfPermission(	this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == true)
			{
				// showConfirmDialog attaches this one listener to both buttons, so it tells them
				// apart by the button argument; only the positive button asks for the permission.
				DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							Audio414469.this.pendingRequest = -1;
							Audio414469.this.pendingIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
								Audio414469.this,
								new String[] {	Manifest.permission.WRITE_EXTERNAL_STORAGE },
								Audio414469.this.pendingRequest);
							break;

						default:
							Audio414469.this.pendingRequest = -1;
							Audio414469.this.pendingIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio414469.this.pendingRequest = -1;
						Audio414469.this.pendingIndex = -1;
					}
				};

				showConfirmDialog(
					this.getString(R.string.file_save_permission_request),
					yes,
					cancel);
			}
			else
			{
				// No explanation required. Request permission.
				ActivityCompat.requestPermissions(
					this,
					new String[] {	Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}

			return;
		}

		switch (requestCode)
		{
		case 1:
			this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			this.setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		this.pendingRequest = -1;
		this.pendingIndex = -1;
	}

	/**
	 * Explains the need for write-settings permission and, on OK, opens the system page for this
	 * package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettings(final int requestCode, final int index)
	{
		// The request code will be used to determine which settings selection the
		// user had originally asked for. Save enough data to let onActivityResult()
		// restore the proper operation.
		this.pendingRequest = requestCode;
		this.pendingIndex = index;

		DialogInterface.OnClickListener yes = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					Audio414469.this.pendingRequest = -1;
					Audio414469.this.pendingIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent =	new Intent(
												Settings.ACTION_MANAGE_WRITE_SETTINGS);

					settingsIntent.setData(	Uri.parse(
												"package:com.bralavio.indihitsong2018"));
					Audio414469.this.startActivityForResult(
						settingsIntent,
						50);
					break;

				default:
					Audio414469.this.pendingRequest = -1;
					Audio414469.this.pendingIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio414469.this.pendingRequest = -1;
				Audio414469.this.pendingIndex = -1;
			}
		};

		this.showConfirmDialog(
			this.getString(R.string.write_settings_permission_request),
			yes,
			cancel);
	}

	/**
	 * Both buttons use the same listener, and dismissing the dialog triggers the cancel listener.
	 */
	private void showConfirmDialog(
		final String msg,
		final DialogInterface.OnClickListener yes,
		final DialogInterface.OnCancelListener cancel)
	{
		AlertDialog dlg =	new AlertDialog.Builder(this)
								.setMessage(msg)
								.setPositiveButton(android.R.string.ok, yes)
								.setNegativeButton(android.R.string.cancel, yes)
								.setOnCancelListener(cancel)
								.create();

		dlg.show();
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
	 * state and current track; commit writes synchronously so the values exist before a possible
	 * recreation.
	 */
	private void savePosition()
	{
		if (this.layoutManager != null)
		{
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", firstVisible);

					if (this.playlist != null)
					{
						ed.putString("playerState", this.playlist.playerState.name());
						ed.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's; shuffling the service's playlist is
	 * skipped when it already has the same order as ours, for example when both are the same
	 * instance. The icon, stored preference and optional toast follow.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String msgStr)
	{
		Playlist pl = this.playlist;
		if (pl != null)
		{
			pl.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				pl.shuffle();
			}
		}

		pl = null;
		AudioService as = this.audioService;
		if (as != null)
			pl = as.getPlaylist();
		if (pl != null)
		{
			pl.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				if (this.playlist != null)
				{
					if (pl.hasSameOrder(this.playlist) == false)
					{
						pl.shuffle();
					}
				}
				else
				{
					pl.shuffle();
				}
			}
		}

		this.updateShuffleIcon(mode);

		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (msgStr != null)
		{
			if (msgStr.length() > 0)
			{
				this.showToast(msgStr);
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, updates the icon, stores it and
	 * shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msgStr)
	{
		AudioService as = this.audioService;
		if (as != null)
			as.setRepeatMode(mode);
		Playlist pl = this.playlist;
		if (pl != null)
			pl.repeatMode = mode;

		this.updateRepeatIcon(mode);

		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (msgStr != null)
		{
			if (msgStr.length() > 0)
			{
				this.showToast(msgStr);
			}
		}
	}

	/**
	 * Empty messages are dropped; otherwise the single Toast is retitled and shown again.
	 */
	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable tinted with iconColor; SEQUENTIAL resets the drawable and
	 * uses accentColor.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color = this.iconColor;
			switch (shuffleMode)
			{
			case SHUFFLE:
				color = this.iconColor;
				break;
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the plain icon, both in iconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color = this.iconColor;
			switch (repeatMode)
			{
			case OFF:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.accentColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.iconColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(
					ThemeAttrs.getColor(
						this,
						R.attr.colorPrimary));
				color = this.iconColor;
				break;
			default:
				repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Fills the dialog fields for a live stream. Info other than the shared empty instance adds
	 * the song title after two line separators, giving "Station", blank line, "Song", and builds
	 * the station status lines; otherwise only the playlist title is shown.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String newLine = System.getProperty("line.separator");

			this.trackInfoTitle = item.title;
			if (info.getSongTitle().length() > 0)
			{
				this.trackInfoTitle += newLine + newLine + info.getSongTitle();
			}
			// A non-zero status reads as online.
			this.trackInfoShoutcast =	getString(
											(info.status != 0)?
											R.string.metadata_status_online:
											R.string.metadata_status_offline) +
				newLine +
				getString(
					R.string.metadata_current_listeners,
					info.currentListeners,
					info.uniqueListeners) +
				newLine +
				getString(
					R.string.metadata_peak_listeners,
					info.peakListeners) +
				newLine +
				getString(
					R.string.metadata_max_listeners,
					info.maxListeners) +
				newLine +
				getString(
					R.string.metadata_bitrate,
					info.bitrate);
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}

		// Stream dialogs never show artist, album or year.
		this.trackInfoArtist =	"";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch so it runs on the handler's
	 * thread even when called from a loader callback.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
	{
		metadataTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio414469.this.removeDialog(3);
					fillTrackInfo(item, info);
					Audio414469.this.trackInfoScrollY = 0;
					Audio414469.this.showingTrackInfo = true;
					Audio414469.this.showDialog(2);
				}
			} );
		}
	}

	/**
	 * The time view is looked up lazily and the text dropped if the layout has none.
	 */
	private void setCurrentTime(String pos)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = findViewById(R.id.time_current);
		}

		TextView currentTimeView = this.currentTimeView;
		if (currentTimeView != null)
			currentTimeView.setText(pos);
	}

	private void setTotalTime(String total)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = findViewById(R.id.time_total);
		}

		TextView totalTimeView = this.totalTimeView;
		if (totalTimeView != null)
			totalTimeView.setText(total);
	}

	private void resetProgressView()
	{
		if (this.seekBar == null)
		{
			this.seekBar = findViewById(R.id.seekbar);
		}

		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * statusText is stored even when the view is missing, so the title survives and is saved.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Re-finds the seek bar each call. With the service on this playlist it enables seeking, sets
	 * range, title, position and total from the service, restarts the once-a-second update while
	 * playing and attaches the seek listener; otherwise it resets everything to the idle state.
	 */
	private void refreshPlaybackUi()
	{
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			AudioService service = this.audioService;
			if ((service != null) && (isPlayingCurrent() == true))
			{
				this.seekBar.setEnabled(true);
				if (service.isTrackLoaded() == true)
				{
					this.seekBar.setMax(service.getDuration());

					// The title is taken from the service only when none or the no_track
					// placeholder is showing, so an error or other text already shown stays.
					if (	(titleView == null) ||
							(statusText == null) ||
							((statusText != null) && (statusText.equals(getString(R.string.no_track)))))
					{
						this.setTrackTitle(service.getNowPlayingText());
					}

					String pos;
					int position = service.getCurrentPosition();
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						pos = TimeFormatter.format(position);
					}
					else
					{
						this.seekBar.setProgress(0);
						pos = "0:00";
					}
					this.setCurrentTime(pos);

					int total = service.getDuration();
					if (total != -1)
					{
						pos = TimeFormatter.format(total);
					}
					else
					{
						pos = "0:00";
					}
					this.setTotalTime(pos);

					if (service.isPlaying() == true)
					{
						seekBar.postDelayed(this.progressRunnable, 1000);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service is on this playlist; the time
				// text follows the thumb in either case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser == true) && (Audio414469.this.audioService != null))
						{
							if (Audio414469.this.isPlayingCurrent() == true)
								audioService.seekTo(progress);
							Audio414469.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				this.updateControls(service.isPlaying());
			}
			else
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updateControls(false);

				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(getString(R.string.no_track));
				this.resetBlink();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updateModeIcons()
	{
		this.updateShuffleIcon(this.getShuffleMode());
		this.updateRepeatIcon(this.getRepeatMode());
	}

	/**
	 * A colour of -1 means take the foreground of the toolbar theme; the accent is the theme's
	 * secondary colour, defaulting to the icon colour, and both tint the controls.
	 */
	private void applyTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, themeId));
				this.iconColor = color;
			}
		}
		else
		{
			this.iconColor = color;
		}

		this.accentColor = this.iconColor;
		int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.accentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeId), this.iconColor);
		}

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.iconColor);
		}

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(this.iconColor);
		}

		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(this.iconColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio414469_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A missing telephony service counts as having a phone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Names the sound type for error toasts; any type other than the three RingtoneManager
	 * constants throws.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String name;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * With the refresh item present its action view is expanded at once; otherwise the flag lets
	 * onCreateOptionsMenu start it later.
	 */
	private void showRefreshItem()
	{
		boolean start = true;

		if (this.refreshItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshItem);
			start = false;
		}

		this.progressWhenReady = start;
	}

	private void hideRefreshItem()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * True only with a connected cache service, a non-empty name and an existing file at the
	 * service's path for it.
	 */
	private boolean isFileCached(String name)
	{
		return (this.audioCacheService != null) && (name != null) && (name.length() > 0) &&
			new File(this.audioCacheService.getFilePath(name)).exists();
	}

	private void startTimer()
	{
		if (this.blinkTimer != null)
		{
			this.blinkTimer.start();
		}
	}

	private void resetBlink()
	{
		// Does nothing until the time view has been looked up.
		if ((this.blinkTimer != null) && (this.currentTimeView != null))
		{
			// Also turns visibility on
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Track event listener bound to one activity and item: a loaded result opens the track info
	 * dialog and an error may record the URL as failing.
	 */
	static final class PathListener implements TrackEvents.Listener {
		final Audio414469 outer;
		final AudioItem item;

		PathListener(Audio414469 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(ShoutcastInfo result) {
			this.outer.showTrackInfoDialog(this.item, result);
		}

		@Override
		public final void onInfoError(String url, int errorCode) {
			// Only codes -3 and -1 keep the URL in lastBadHtml. Any other code is ignored.
			if ((errorCode == -3) || (errorCode == -1)) {
				this.outer.lastBadHtml = url;
			}
		}
	}

	/**
	 * Info callback for one item: closes the progress dialog, fills the dialog fields from the
	 * TrackInfo or blanks when it is null, refreshes the controls and opens the track info dialog.
	 */
	static final class TrackInfoListener implements InfoCallback {
		final Audio414469 outer;
		final AudioItem item;

		TrackInfoListener(Audio414469 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onInfoLoaded(TrackInfo trackInfo) {
			this.outer.removeDialog(3);
			this.outer.resetBlink();
			this.outer.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.outer.trackInfoArtist = trackInfo.artist;
				this.outer.trackInfoAlbum = trackInfo.album;
				this.outer.trackInfoYear = trackInfo.year;
			} else {
				this.outer.trackInfoArtist = "";
				this.outer.trackInfoAlbum = "";
				this.outer.trackInfoYear = "";
			}
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			this.outer.refreshPlaybackUi();
			this.outer.showingTrackInfo = true;
			this.outer.showRefreshItem();
			this.outer.showDialog(2);
		}
	}

	/**
	 * Opens the track info dialog with only the playlist title and description, after closing the
	 * progress dialog.
	 */
	static final class FallbackRunnable implements Runnable {
		final Audio414469 outer;
		final AudioItem item;

		FallbackRunnable(Audio414469 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			this.outer.resetBlink();
			this.outer.showRefreshItem();
			this.outer.trackInfoTitle = this.item.title;
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
			this.outer.trackInfoShoutcast = "";
			this.outer.trackInfoDescription = this.item.description;
			this.outer.refreshPlaybackUi();
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and reports that no track info could be read.
	 */
	static final class TrackErrorRunnable implements Runnable {
		final Audio414469 outer;

		TrackErrorRunnable(Audio414469 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
