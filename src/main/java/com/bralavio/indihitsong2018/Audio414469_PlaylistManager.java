/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can query progress through the
 * static readStatus helpers without binding to the service. A load goes from onHandleIntent
 * through loadPlaylist, which reads the header, applies the cache-age check and only then reads
 * the body. An expand rebuilds the static currentPlaylist with tracks taken from string-array
 * resources, and a save writes currentPlaylist to a file. Cancellation arrives on the main thread
 * through onStartCommand and reaches the worker through volatile fields that onHandleIntent checks
 * after each long step.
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

/**
 * Every action except CANCEL is handled serially in onHandleIntent. Because the worker is busy
 * during a long load or expand, cancellation has to be caught earlier, in onStartCommand.
 */
public class Audio414469_PlaylistManager extends IntentService {

    /**
     * Used only when a load intent lacks the max-age extra, since createLoadIntent always supplies
     * 0.
     */
    private static final long DEFAULT_CACHE_TTL_MILLIS = (1000 * 60 * 60 * 24); // 1000ms per sec * 60s per min * 60min per hour * 24hr per day
    /**
     * These actions are dispatched in onHandleIntent; CANCEL is intercepted in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager.action.CANCEL";
    /**
     * The NOT_LOADED and ERROR broadcasts carry EXTRA_STATUS, so receivers can tell which failure
     * occurred.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.bralavio.indihitsong2018.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_NO_CACHE_AGE_MILLISECS = "com.bralavio.indihitsong2018.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bralavio.indihitsong2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.bralavio.indihitsong2018.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.bralavio.indihitsong2018.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A preferences file private to the app holds the single STATUS key, whose value is the name
     * of a PlaylistStatus constant.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.bralavio.indihitsong2018.Audio414469.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * This field is static, so it outlives each service instance. notifyPlaylistLoaded,
     * notifyPlaylistExpanded and setCurrentPlaylist write it, and the expand and save paths read
     * it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy, on the main thread, write or
     * read them while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds an in-memory copy of the last persisted status, which broadcastError reads when it
     * builds its EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio414469_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio414469_PlaylistManager");
    }

    // A max age of 0 disables the stale cache check when loading
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio414469_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_NO_CACHE_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string comes from setStatus
     * as status.name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( null != sharedPreferences && sharedPreferences.contains(PLAYLIST_MANAGER_STATUS) ) {
            String strStatus = sharedPreferences.getString(PLAYLIST_MANAGER_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here and in isSavingOrExpanding. LOADING counts only here.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    /**
     * Actions and broadcast names begin with this prefix, but the EXTRA_ keys use a different one.
     */
    public static String getActionPrefix() { return "com.bralavio.indihitsong2018.Audio414469.PlaylistManager."; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader's state is left alone, so the write is not flagged
        // as cancelled during teardown. The expander is still cancelled below.
        if ( status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ( null != expander && (expander.isStarted() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent, which is ignored here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding reports true as
                // soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is missing, and createLoadIntent
                // always sets it.
                final long maxNoCacheAge = intent.getLongExtra(
                        EXTRA_MAX_NO_CACHE_AGE_MILLISECS, DEFAULT_CACHE_TTL_MILLIS);
                if ( null == fileName || "".equals(fileName) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                // After a cancelled header read it leaves LOADING in place.
                final Playlist loadedPlaylist = loadPlaylist(fileName, maxNoCacheAge);
                // Cancellation wins even if a playlist was read, so in that case currentPlaylist
                // is not replaced and no LOADED broadcast is sent.
                if (cancelled || (null != loader && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if ( null != loadedPlaylist ) {
                    notifyPlaylistLoaded(fileName, loadedPlaylist);
                } else {
                    // Here the status is whatever loadPlaylist left, such as STALE or NOT_FOUND,
                    // and it travels in EXTRA_STATUS so receivers know why nothing loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot of the static field keeps the whole expansion working on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                if (null != oldPlaylist) {
                    Playlist expandedPlaylist = null;
                    String playlistId = oldPlaylist.id;

                    // All four ids default to 0 when absent, and 0 names no resource, so an expand
                    // intent needs every one of them.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string disables saving here. For example, a null fileName
                    // with the flag true still reaches savePlaylist, which then sets ERROR_SAVING
                    // after the EXPANDED broadcast.
                    boolean saveAfterExpanding =
                        !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                    // A cancel that arrived before the build starts skips reading the resources
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The builder keeps the old id and name, and the fields copied below
                            // carry over the remaining metadata, so the expanded playlist replaces
                            // the old one under the same identity.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if ( null != expander ) {
                                String[] files = resources
                                        .getStringArray(filesResourceId);
                                String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResourceId);
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                expander.description = oldPlaylist.description;
                                expander.category = oldPlaylist.category;
                                expander.activityClassName = oldPlaylist.activityClassName;
                                // The four arrays are passed to addTracks as parallel lists, one
                                // entry per track.
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel delivered to the expander during the build is checked only here,
                    // after build has returned.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if ( null != expandedPlaylist ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, because notifyPlaylistExpanded,
                        // which runs after this, is what swaps currentPlaylist.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        notifyPlaylistExpanded(expandedPlaylist);
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if ( saveAfterExpanding ) { savePlaylist(expandedPlaylist, fileName); }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. If it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can interrupt a running
        // load or expand. The cancel intent still goes on to super and is queued, but
        // onHandleIntent has no branch for it. The cancelled flag is never cleared, so it stays
        // set for the rest of this instance's life.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
            if (null != expander) { expander.cancel(); }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the read is cancelled, the header fails, the cache is stale, the file is
     * missing or an IOException occurs. In each case except cancellation, the reason is left in
     * the status.
     */
    private Playlist loadPlaylist(String fileName, final long maxNoCacheAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( null != loader ) {
            try {
                // The clock is sampled before the header read, so the time spent reading does not
                // count toward the cache age.
                final long currentTime = System.currentTimeMillis();
                loader.readHeader(this, fileName);

                // On cancellation the status is left unchanged, and onHandleIntent then sees
                // loader.isCancelled and reports CANCELLED_LOADING.
                if ( loader.isCancelled() || loader.hasFailed() ) {
                    if ( loader.hasFailed() ) { setStatus(PlaylistStatus.ERROR_LOADING); }
                    return null;
                }

                // A header time in the future gives a negative age and counts as stale. For
                // example, with the one-day limit of 86,400,000 ms, an age of 90,000,000 ms is
                // stale, while a limit of 0 skips the check.
                final long cacheAge = currentTime - loader.timestamp;
                if ( maxNoCacheAge > 0 && (cacheAge < 0 || cacheAge > maxNoCacheAge) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The body is read only after the header has passed the age check.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if ( null == playlist || null == fileName || "".equals(fileName) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a loader built from the playlist. Since the status
            // is SAVING at this point, onDestroy does not mark this loader as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                if ( null == loader ) { return; }
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is updated first because broadcastError reads it. commit writes synchronously, so
     * a readStatus call that follows sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( null != sharedPreferences ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( null != editor ) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void notifyPlaylistLoaded(String fileName, Playlist playlist) {
        if ( null != playlist ) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the newly loaded playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void notifyPlaylistExpanded(Playlist playlist) {
        if ( null != playlist ) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist is published before the broadcast, for the same reason as in
            // notifyPlaylistLoaded.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    /**
     * Callers call setStatus first, because EXTRA_STATUS is taken from the status field. Null
     * arguments simply leave out their extras.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
