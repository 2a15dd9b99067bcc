/*
 * Keeps the in-memory map of audio cache items for the current cache file and coordinates separate
 * loader, saver, downloader and updater services through local broadcasts. Client calls and start
 * commands change the map or start those services. Their replies arrive at four inner receivers
 * registered in onCreate, which update the map, the pending-download set and the active count,
 * then send AudioCache broadcasts to the app. Maps are kept in a static registry keyed by cache
 * filename, and a map is registered there before a save of it starts. The foreground notification
 * stays while activeCount is positive; when the count falls to zero, unsaved changes are saved and
 * foreground ends.
 */
package com.bralavio.indihitsong2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi {
    /**
     * SharedPreferences file holding the "notfound_" + filename flags that markNotFound writes and
     * loadAndMerge reads.
     */
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    /**
     * Static registry of maps keyed by cache filename, shared by every instance of this class and
     * created lazily by putCacheMap. ConcurrentHashMap rejects null values, so putCacheMap turns a
     * null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file whose map is cacheMap; empty until openFile sets it. download stamps
     * it on each request, and FileDownloaderReceiver compares it with the reply's cache filename.
     */
    private String currentFile = "";

    /**
     * Name of the load in progress. startLoader will not start a second load of the same name
     * while it is set, and the loader receiver clears it when that load ends.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Handles loader replies of two kinds: merge loads started by loadAndMerge, which carry
     * MERGE_AND_DELETE, and plain loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bralavio.indihitsong2018.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndRemove returns false when no map is registered under filename or
                        // the name is current; then nothing is broadcast and no change time is
                        // stamped.
                        if (mergeAndRemove(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // merge=true merges the current in-memory map into the one registered under
                        // filename, so entries changed while loading are kept.
                        openFile(filename, true);
                        // The deferred load is now done, so it must not be started again after the
                        // next save.
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // A plain LOADED for a file that is no longer current is ignored and
                        // leaves loadingFile unchanged.
                        loadingFile = "";
                    }
                }
            } else if ("com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
                // Cancellation is reported only for the load this service is tracking; replies for
                // other names are dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bralavio.indihitsong2018.extra.MERGE_AND_DELETE", false);
                // A missing file on a merge load is flagged so loadAndMerge never asks for it
                // again; no broadcast is sent for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bralavio.indihitsong2018.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; only the tracked plain
                // load reports one.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress. startSaver refuses a second save of the same name while it is
     * set, and every saver reply for that name clears it.
     */
    private String savingFile;
    /**
     * Handles saver replies. Each of the three outcomes for the tracked save clears savingFile and
     * then starts the load that was deferred in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralavio.indihitsong2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Changes made since this save started stay unsaved.
                    lastSaveTime = saveStartTime;
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.bralavio.indihitsong2018.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(newIntent);

                    savingFile = "";
                    // A load deferred in pendingFile starts only after the save has ended,
                    // whatever its outcome.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bralavio.indihitsong2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bralavio.indihitsong2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download calls still waiting for a terminal event. While it is positive the
     * service stays in the foreground, and decrementActiveCount never lets it go below zero.
     */
    private int activeCount;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Ids of downloads this service is waiting on. The set is null whenever it is empty, so
     * membership is checked through isPendingDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * Handles downloader events. Each event is acted on only when its id is managed by the current
     * map or the event's cache filename equals currentFile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.AUDIO_CACHE_FILENAME");
            // download stamps currentFile into AUDIO_CACHE_FILENAME, so target is true for replies
            // to requests made while the same file was current.
            boolean target = (filename != null && filename.equals(currentFile));

            if ("com.bralavio.indihitsong2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileId = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI");
                // Adding the id here means a later DOWNLOADED, CANCELLED or ERROR for it takes the
                // branch that lowers activeCount.
                if (fileId != null && fileId.length() > 0 && (target || cacheMap.isManaged(fileId))) {
                    String toPath = intent.getStringExtra("com.bralavio.indihitsong2018.extra.TO_PATH");
                    cacheMap.setStatus(fileId, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fileId);
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", fileId);
                    newIntent.putExtra("com.bralavio.indihitsong2018.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(newIntent);
                }
            }

            if ("com.bralavio.indihitsong2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileId = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI");
                if (fileId != null && fileId.length() > 0) {
                    if (target || cacheMap.isManaged(fileId)) {
                        String toPath = intent.getStringExtra("com.bralavio.indihitsong2018.extra.TO_PATH");
                        cacheMap.setCached(fileId, true);
                        cacheMap.setStatus(fileId, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is fired before the DOWNLOADED broadcast. A
                        // cancelled one is ignored.
                        boolean autoPlay = intent.getBooleanExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before removePendingDownload, because after the removal
                        // isPendingDownload would return false.
                        boolean updateActiveCount = (target || isPendingDownload(fileId));

                        removePendingDownload(fileId);

                        broadcastDownloaded(fileId, toPath);

                        // The decrement comes after the broadcast, so if the count reaches zero,
                        // the save and stopForeground run after listeners have been told.
                        if (updateActiveCount) {
                            decrementActiveCount();
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!target) {
                        String toPath = intent.getStringExtra("com.bralavio.indihitsong2018.extra.TO_PATH");

                        // The hand-off happens only when the cache filename, id and path are all
                        // non-empty. The original extras are copied first, then the three keys are
                        // written over them.
                        if (filename != null && filename.length() > 0
                                && fileId != null && fileId.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent svcIntent = new Intent("com.bralavio.indihitsong2018.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                svcIntent.putExtras(intent.getExtras());
                            }
                            svcIntent.putExtra("com.bralavio.indihitsong2018.extra.AUDIO_CACHE_FILENAME", filename);
                            svcIntent.putExtra("com.bralavio.indihitsong2018.extra.KEY", fileId);
                            svcIntent.putExtra("com.bralavio.indihitsong2018.extra.PATH", toPath);
                            // ContextCompat starts a foreground service on API 26 and above and
                            // falls back to startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, svcIntent);
                        }
                    }
                }
            }

            if ("com.bralavio.indihitsong2018.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileId = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI");
                if (fileId != null && fileId.length() > 0 && (target || cacheMap.isManaged(fileId))) {
                    // Missing byte counts default to 0, which gives an empty progress bar.
                    long progressBytes = intent.getLongExtra("com.bralavio.indihitsong2018.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.bralavio.indihitsong2018.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.bralavio.indihitsong2018.extra.TO_PATH");

                    String filePart = "";
                    if (toPath != null) {
                        // Only the last path segment is shown; for example "/files/audio/song.mp3"
                        // gives "song.mp3".
                        filePart = baseName(toPath);
                    }

                    Notification notification = getNotificationBuilder().setContentText(filePart).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // The same id as startForeground, so this replaces the foreground notification
                    // rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.bralavio.indihitsong2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileId = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI");
                if (fileId != null && fileId.length() > 0 && (target || cacheMap.isManaged(fileId))) {
                    // The status is set for any managed id, but the counter is lowered only for
                    // target or pending ids, matching the increment made in download.
                    cacheMap.setStatus(fileId, CacheItem.Status.CANCELLED);
                    if (target || isPendingDownload(fileId)) {
                        removePendingDownload(fileId);
                        decrementActiveCount();
                    }
                }
            }

            if ("com.bralavio.indihitsong2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileId = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI");
                if (fileId != null && fileId.length() > 0 && (target || cacheMap.isManaged(fileId))) {
                    cacheMap.setStatus(fileId, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.bralavio.indihitsong2018.extra.ERROR_MESSAGE");
                    // With a message, the broadcast carries the message text in the FILE extra and
                    // no id. Without one, broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.bralavio.indihitsong2018.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(newIntent);
                    } else {
                        broadcastError();
                    }

                    if (target || isPendingDownload(fileId)) {
                        removePendingDownload(fileId);
                        decrementActiveCount();
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles updater replies for downloads recorded in another cache file. Only ids still pending
     * lower activeCount, so each download is counted down once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bralavio.indihitsong2018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.bralavio.indihitsong2018.extra.KEY");
                if (key != null && key.length() > 0) {
                    String savedPath = intent.getStringExtra("com.bralavio.indihitsong2018.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; pending status decides only
                    // whether the set and the counter change.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);

                        broadcastDownloaded(key, savedPath);

                        decrementActiveCount();
                    } else {
                        broadcastDownloaded(key, savedPath);
                    }
                }
            } else if ("com.bralavio.indihitsong2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.bralavio.indihitsong2018.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);

                        decrementActiveCount();
                    }
                }
            } else if ("com.bralavio.indihitsong2018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.bralavio.indihitsong2018.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);

                        decrementActiveCount();
                    }
                }
            }
        }
    }

    /**
     * Load deferred until the running save ends. The saver receiver starts it, and startLoader or
     * a LOADED for that name clears it.
     */
    private String pendingFile = "";
    /**
     * Change and save times are System.currentTimeMillis values. lastChangeTime is set by status
     * changes and loads, lastSaveTime by SAVED, and saveStartTime by startSaver.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    
    /**
     * Saves only when a change is newer than the start of the last completed save. Both times
     * start at 0, so nothing is saved before the first change.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            // startSaver also skips an empty currentFile and a save of the same name that is
            // already running.
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Static, so it takes the context to use; the receiver passes the service. Null or empty names
     * are ignored, and apply writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under filename before starting the saver, and stamps saveStartTime, which
     * SAVED later copies into lastSaveTime. A null or empty name, a null map, or a save of that
     * name already running makes the call a no-op.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.bralavio.indihitsong2018.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered under filename, a new map becomes current and a load starts.
     * Otherwise the registered map becomes current, with both listeners attached. With merge true,
     * the outgoing map is merged into it first. currentFile is updated in both cases.
     */
    private void openFile(String filename, boolean merge) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            AudioCacheMap oldMap = cacheMap;
            // The delete listener goes in through the constructor; the status listener is attached
            // after the merge.
            cacheMap = new AudioCacheMap(deleteListener);
            if (merge && oldMap != null) cacheMap.merge(oldMap);
            cacheMap.statusListener = statusListener;
            // The placeholder is registered before loading. When LOADED arrives, openFile(merge=true)
            // merges it into whatever map is then registered under this name.
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (merge && cacheMap != null) {
                if (newMap != cacheMap) {
                    newMap.merge(cacheMap);
                }
            }
            // From here cacheMap is the registered object itself, so later changes made through
            // cacheMap are also seen through the registry.
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: with both times at 0 the result is false, and a change stamped in the
        // same millisecond as the save's start counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns true only for a non-empty, non-current name that has a registered map. The current
     * map is merged into that map, which becomes current and is registered under currentFile. The
     * named file is then deleted in the background, flagged not found, and dropped from the
     * registry, so its entries end up belonging to the current file.
     */
    private boolean mergeAndRemove(String filename) {
        boolean found = false;
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFile)) {
                AudioCacheMap newMap = getCacheMap(filename);
                if (newMap != null) {
                    if (newMap != null) {
                        newMap.deleteListener = deleteListener;
                        newMap.statusListener = statusListener;
                        if (newMap != cacheMap && cacheMap != null) {
                            newMap.merge(cacheMap);
                        }
                        cacheMap = newMap;
                        // currentFile does not change; the merged map simply replaces the current
                        // name's registry entry.
                        putCacheMap(currentFile, cacheMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The delete result is not acted on; the not-found flag below is set
                        // whether or not the deletion succeeds.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                            }
                        });
                        task.execute(new String[]{path});
                    }
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Turns delete outcomes reported by the map into a DELETED broadcast or an ERROR broadcast
     * carrying a localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteFinished(final String fileId, final String path, boolean successful) {
            if (successful) {
                broadcastDeleted(fileId, path);
            } else {
                broadcastFileError(fileId, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the current file. It is null after onDestroy, which is why the client-facing methods
     * check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every status change counts as an unsaved change, is broadcast as STATUS_CHANGE with the
     * status name, and is then passed to clientListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChange(String fileId, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bralavio.indihitsong2018.extra.STATUS", status.name());
            intent.putExtra("com.bralavio.indihitsong2018.extra.FILE", fileId);
            localBroadcastManager.sendBroadcast(intent);
            if (clientListener != null) {
                clientListener.onStatusChange(fileId, status);
            }
        }
    };

    /**
     * Extra listener told of each status change after the broadcast; while it is null, only the
     * broadcast is sent.
     */
    private StatusListener clientListener;

    /**
     * Built once and reused; callers set the text or progress before each build. The "audio_cache"
     * channel is created in onCreate on API 26 and above, and only-alert-once keeps progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Resetting an emptied set to null means addPendingDownload creates a fresh one next time.
     */
    private void removePendingDownload(String fileId) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fileId);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: a count of 1 drops to 0, so unsaved changes are saved and stopForeground(true)
     * removes the notification. Extra decrements are clamped to 0 and repeat only the save check
     * and stopForeground.
     */
    private void decrementActiveCount() {
        --activeCount;
        if (activeCount <= 0) {
            activeCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Null or empty names are ignored; a null map removes the entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Backslash is tried only when there is no slash; a path with no separator is returned whole,
     * and null gives "". For example, "a\\b.mp3" gives "b.mp3".
     */
    private static String baseName(String filePath) {
        String fileName = "";
        if (filePath != null) {
            fileName = filePath;
            int index = filePath.lastIndexOf('/');
            if (index < 0) {
                index = filePath.lastIndexOf('\\');
            }
            if (index >= 0) {
                fileName = filePath.substring(index + 1);
            }
        }
        return fileName;
    }

    /**
     * Saves the current map under the given name, which need not be currentFile.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    private void addPendingDownload(String fileId) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fileId);
    }

    @Override
    public final CacheItem getCacheItem(String fileId) {
        // Reads go to the current map; with no map they give an empty item, false or "".
        return cacheMap != null ? cacheMap.getItem(fileId) : CacheItem.empty();
    }

    @Override
    public final boolean isManaged(String fileId) {
        return cacheMap != null && cacheMap.isManaged(fileId);
    }

    @Override
    public final boolean isCached(String fileId) {
        return cacheMap != null && cacheMap.isCached(fileId);
    }

    @Override
    public final String getFilePath(String fileId) {
        return cacheMap != null ? cacheMap.getPath(fileId) : "";
    }

    /**
     * The broadcast helpers all use localBroadcastManager, so only receivers registered in this
     * process get them, and each adds CATEGORY_DEFAULT to match the receivers' filters.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralavio.indihitsong2018.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralavio.indihitsong2018.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcastFileError, this carries an empty FILE extra and no message, so listeners
        // cannot tell which item failed.
        intent.putExtra("com.bralavio.indihitsong2018.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fileId, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", fileId);
        intent.putExtra("com.bralavio.indihitsong2018.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(String fileId, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bralavio.indihitsong2018.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.bralavio.indihitsong2018.extra.FILE", fileId);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileId, String path) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.DELETED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", fileId);
        newIntent.putExtra("com.bralavio.indihitsong2018.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(newIntent);
    }

    /**
     * A repeat request for the name already loading is ignored. The loader is started as a plain
     * service, and a matching pendingFile is cleared because that load is now under way.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent svcIntent = new Intent(this, AudioCacheLoader.class);
            svcIntent.putExtra("com.bralavio.indihitsong2018.extra.FILENAME", filename);
            loadingFile = filename;
            startService(svcIntent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Setters forward to the current map and do nothing when it is null.
     */
    @Override
    public final void setProgress(String fileId, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileId, progress);
        }
    }

    @Override
    public final void setStatus(String fileId, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fileId, status);
        }
    }

    @Override
    public final void setCached(String fileId, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fileId, cached);
        }
    }

    @Override
    public final boolean download(String fileId, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        boolean ok = false;
        if (isPendingDownload(fileId)) {
            ok = true;
        } else {
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Raised once for each call that is not already pending. Terminal downloader or
            // updater events for pending ids lower it again; a call that starts no download
            // lowers it at once.
            ++activeCount;
            // Foreground starts before any work, so the service is already in the foreground while
            // a download runs.
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null && fileId != null && fileId.length() > 0) {
                // Set to 1 when a download must start: overwrite requested, not cached, or cached
                // but its file is gone.
                int update = 0;
                if (!overwrite) {
                    if (cacheMap.isCached(fileId)) {
                        String path = cacheMap.getPath(fileId);
                        if (new File(path).exists()) {
                            cacheMap.setStatus(fileId, CacheItem.Status.READY);
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.bralavio.indihitsong2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", fileId);
                            newIntent.putExtra("com.bralavio.indihitsong2018.extra.TO_PATH", path);
                            localBroadcastManager.sendBroadcast(newIntent);
                            ok = true;
                            decrementActiveCount();
                        } else {
                            update = 1;
                        }
                    } else {
                        update = 1;
                    }
                } else {
                    update = 1;
                }

                if (update != 0) {
                    // When storage is not writable, ok stays false and the increment is undone
                    // below.
                    if (CachePrefs.isStorageWritable()) {
                        cacheMap.setStatus(fileId, CacheItem.Status.QUEUED);
                        (new File(cacheMap.getDirectory())).mkdirs();
                        // The path is built, stored in the map and read back, so the request
                        // carries exactly the path the item records.
                        String toPath = cacheMap.buildPath(fileId);
                        cacheMap.setPath(fileId, toPath);
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", fileId);
                        downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.TO_PATH", cacheMap.getPath(fileId));
                        downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY", autoPlay);
                        // This stamp lets FileDownloaderReceiver recognise replies for the file
                        // that was current when the download began.
                        downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingIntent != null) {
                            downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY_INTENT", pendingIntent);
                        }
                        downloadIntent.putExtra("com.bralavio.indihitsong2018.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.bralavio.indihitsong2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(downloadIntent);
                        // The id is added after the service is started; a second call for it then
                        // returns at once without raising the count.
                        addPendingDownload(fileId);
                        ok = true;
                    }
                }
            }
        }
        if (!ok) {
            // Undoes the increment when no download started; for example, an empty id leaves
            // activeCount unchanged overall.
            decrementActiveCount();
        }
        return ok;
    }

    @Override
    public final boolean enqueueDownload(String fileId) {
        // Shorthand for a download without overwrite, autoplay or PendingIntent.
        return download(fileId, false, false, null);
    }

    @Override
    public final void cancelDownload(String fileId) {
        // Only QUEUED or DOWNLOADING items are cancelled. activeCount is lowered later, when the
        // downloader's CANCELLED arrives, not here.
        if (cacheMap != null && fileId != null && fileId.length() > 0) {
            CacheItem.Status cacheStatus = cacheMap.getStatus(fileId);
            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.bralavio.indihitsong2018.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bralavio.indihitsong2018.extra.FROM_URI", fileId);
                intent.putExtra("com.bralavio.indihitsong2018.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bralavio.indihitsong2018.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fileId) {
        boolean ok = false;
        if (cacheMap != null && fileId != null && fileId.length() > 0) {
            if (CachePrefs.isStorageWritable()) {
                if (cacheMap.isCached(fileId)) {
                    String path = cacheMap.getPath(fileId);
                    ok = true;
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        cacheMap.setCached(fileId, false);
                                        cacheMap.setStatus(fileId, CacheItem.Status.READY);
                                        broadcastDeleted(fileId, path);
                                    } else {
                                        broadcastFileError(fileId, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(new String[]{path});
                        } else {
                            cacheMap.setCached(fileId, false);
                            cacheMap.setStatus(fileId, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return ok;
    }

    final boolean isPendingDownload(String fileId) {
        // Safe to call with a null id or before any download has been added.
        return pendingDownloads != null && fileId != null && pendingDownloads.contains(fileId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onUnbind returns true, so Android calls onRebind rather than onBind for later clients
        // while the service lives.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // Registers the notification channel on API 26 and above, gives the map its listeners, and
        // registers the four local receivers. Each receiver is guarded by a null check so it is
        // registered only once per instance.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced, so listeners are never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralavio.indihitsong2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bralavio.indihitsong2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bralavio.indihitsong2018.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bralavio.indihitsong2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bralavio.indihitsong2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralavio.indihitsong2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bralavio.indihitsong2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bralavio.indihitsong2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bralavio.indihitsong2018.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bralavio.indihitsong2018.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bralavio.indihitsong2018.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can arrive while the service is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFile was cleared above, so a save of currentFile is not blocked by an earlier one
        // still marked as running.
        saveCurrentIfChanged();

        // Detaching the listeners stops the map from calling into this instance; a registered map
        // stays in the static registry.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must not be null. START and SET_ITEM do nothing beyond making
        // sure the service runs.
        String action = intent.getAction();
        if (action.equals("com.bralavio.indihitsong2018.AudioCache.action.START")) {
        } else if (action.equals("com.bralavio.indihitsong2018.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFile when no filename is given.
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.bralavio.indihitsong2018.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save.
            if (!onlyIfChanged || (hasUnsavedChanges())) {
                saveFile(filename);
            }
        } else if (action.equals("com.bralavio.indihitsong2018.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }

            startLoader(filename);
        } else if (action.equals("com.bralavio.indihitsong2018.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.bralavio.indihitsong2018.AudioCache.action.DOWNLOAD")) {
            String fileId = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bralavio.indihitsong2018.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.bralavio.indihitsong2018.extra.AUTOPLAY_INTENT");
            download(fileId, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.bralavio.indihitsong2018.AudioCache.action.DELETE")) {
            String fileId = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FROM_URI");
            deleteCachedFile(fileId);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * filename must not be null, and an empty name is ignored. The same name does nothing. When no
     * file was current, the existing map is merged into the new file's map, so entries gathered
     * before any file was chosen carry over. Otherwise the old map is registered and saved, and
     * the new file opens without a merge.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        putCacheMap(currentFile, cacheMap);
                        saveFile(currentFile);
                    } else {
                        openFile(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            openFile(filename, false);
        }
    }

    /**
     * filename must not be null. Names flagged not found and the current name are skipped. The
     * load is not tracked in loadingFile; its reply is handled by the MERGE_AND_DELETE branches of
     * the loader receiver.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFile)) {
                Intent svcIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                svcIntent.putExtra("com.bralavio.indihitsong2018.extra.FILENAME", filename);
                svcIntent.putExtra("com.bralavio.indihitsong2018.extra.MERGE_AND_DELETE", true);
                startService(svcIntent);
            }
        }
    }
}
