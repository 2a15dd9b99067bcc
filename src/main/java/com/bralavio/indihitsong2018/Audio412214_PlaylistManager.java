/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and through a status name kept in private
 * SharedPreferences, which other components read with the static helpers. A load reads a header,
 * rejects a file older than the max age, then reads the playlist into the static current playlist.
 * An expand rebuilds the current playlist from four resource string arrays and may save it. A save
 * writes the current playlist. A cancel intent is caught in onStartCommand on the main thread and
 * sets flags that the worker checks between steps.
 */
package com.bralavio.indihitsong2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio412214_PlaylistManager extends IntentService {
  private static final String ACTION_SAVE = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.action.SAVE";
  private static final String ACTION_LOAD = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.bralavio.indihitsong2018.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS = "com.bralavio.indihitsong2018.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILES_RES_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralavio.indihitsong2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.bralavio.indihitsong2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String SHARED_PREFERENCES = "com.bralavio.indihitsong2018.Audio412214.PlaylistManager";
  private static final String PREFERENCE_KEY_STATUS = "STATUS";
  /**
   * Static, so it outlives each service instance. It is set only after a successful load or
   * expand, and expand and save read it.
   */
  private static Playlist currentPlaylist;
  /**
   * These are volatile because the worker thread writes them while onStartCommand and onDestroy
   * read them and cancel through them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Mirrors the last value setStatus wrote to preferences; it stays UNKNOWN until the first
   * request.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio412214_PlaylistManager() {
      super("Audio412214_PlaylistManager");
  }

@Override
  public void onCreate() {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

/**
 * While status is SAVING the loader is not marked cancelled, so a write in progress keeps its
 * state; the expander is cancelled whatever the status.
 */
@Override
  public void onDestroy() {
      if (status != PlaylistStatus.SAVING) {
          if (playlistLoader != null) {
              if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                  playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
              }
          }
      }
      if (playlistExpander != null) {
        if (playlistExpander.isRunning() || playlistExpander.isStarted()) {
            playlistExpander.cancel();
        }
      }
      super.onDestroy();
  }

/**
 * Handles one queued intent at a time on the worker thread; a null intent does nothing.
 */
@Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the max age is 86400000 ms, which is 24 hours. createLoadIntent passes
            // 0, and loadPlaylist then skips the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            // A null or empty filename reports ERROR_LOADING without attempting a read.
            if (filename != null && !"".equals(filename)) {
               playlist = loadPlaylist(filename, maxAge);
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A cancel seen after the load wins: the playlist just read is discarded, and
            // CANCELLED_LOADING replaces whatever status loadPlaylist set.
            if (cancelled || 
                (playlistLoader != null && playlistLoader.isCancelled()) ||
                (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            else {
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            String filename = null;
            boolean save = false;
            int filesId = 0;
            int titlesId = 0;
            int descriptionsId = 0;
            int typesId = 0;
            if (playlist != null) {
                // Kept because the error broadcasts below report the id of the playlist that was
                // being expanded.
                String oldPlaylistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces save off. A null filename keeps the extra's value, and
                // savePlaylist then rejects it with ERROR_SAVING.
                save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder gets the old id and name, and the lines below copy the other
                        // metadata, so only the track list changes.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] types = res.getStringArray(typesId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.genre = playlist.genre;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.activityClassName = playlist.activityClassName;
                            // From the moment playlistExpander is assigned above, a cancel from
                            // onStartCommand can reach this builder while it builds.
                            newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // The builder's cancel flag is checked after build, so a cancel during building
                // discards the result even when it is non-null.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting, for the same reason as in the load branch.
                        setCurrentPlaylist(newPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, so after an expand
                    // that saves, the final persisted status is not EXPANDED.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
            }
            else {
                // With no current playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and rejects a null current playlist or a null or
            // empty filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }
  }
  

  @Override
  public int onStartCommand(Intent intent,  int flags,  int startId) {
    // Runs on the main thread as each intent arrives, before IntentService queues it. A cancel
    // therefore reaches a request that is already running, which stops at its next check. The
    // cancel intent is still queued, and onHandleIntent ignores it. cancelled is never cleared, so
    // any load or expand this instance handles after a cancel ends as cancelled.
    if (intent != null) {
     final String action = intent.getAction();
     if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
            playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when it is FRESH; every other outcome returns null. A failure without
   * an exception sets ERROR_LOADING; the caller reports a cancel.
   */
  private Playlist loadPlaylist(String filename,  long maxAge) {
      // Each load replaces playlistLoader, so a cancel targets the most recent read.
      playlistLoader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (playlistLoader != null) {
          try {
              // Taken before the header is read, so the age is measured from the start of the
              // request.
              long now = System.currentTimeMillis();
              playlistLoader.readHeader(this, filename);
              if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                  if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                  return playlist;
              }
              // Example: maxAge 86400000 with a timestamp 90000000 ms before now gives age
              // 90000000 > maxAge, so the result is STALE. A timestamp in the future gives a
              // negative age and is also STALE. maxAge 0 skips the check.
              long age = now - playlistLoader.timestamp;
              if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                  setStatus(PlaylistStatus.STALE);
                  return null;
              }
              playlist = playlistLoader.readPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService is told before the playlist is returned and before the caller makes
              // it current.
              AudioService.onPlaylistLoaded(playlist);
              return playlist;
          }
          catch (FileNotFoundException fe) {
              setStatus(PlaylistStatus.NOT_FOUND);
          }
          catch (IOException e) {
              e.printStackTrace();
              setStatus(PlaylistStatus.ERROR_LOADING);
          }
      }
      return playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED on success. Bad input or an
     * IOException gives ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The writer replaces playlistLoader, so onStartCommand and onDestroy act on it; onDestroy
        // leaves it alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcast);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Updates the field first, then persists the name with commit(). commit() is synchronous, so
     * getStatus in any component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    this.status = status;
      SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
      if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
              editor.putString(PREFERENCE_KEY_STATUS, status.name());
              editor.commit();
          }
      }
    }

    /**
     * The status extra carries the current status name, which tells receivers the reason. Filename
     * and playlist id are added only when non-null, so receivers must handle them being absent.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Matches the start of the action and broadcast strings, but not of the extra keys, which use
     * a shorter prefix.
     */
    static public String getActionPrefix() {
        return "com.bralavio.indihitsong2018.Audio412214.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A max age of 0 turns off the staleness check, so any readable file loads whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio412214_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * The static helpers read the persisted status rather than the field, so they work without a
     * reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
      if ((prefs != null) && (prefs.contains(PREFERENCE_KEY_STATUS))) {
          status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
    }
}
