/*
 * Marks one track as downloaded and saves its cache file in a single step on the worker thread.
 * Preferring the registered map means holders of that map see the change at once, including a
 * status callback. With no registered map, the file is updated outside memory, starting from an
 * empty map when the file does not exist yet.
 */
package com.bralavio.indihitsong2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED records the download KEY, cached at PATH, in the cache file
 * AUDIO_CACHE_FILENAME: in its registered map if it has one, else in the map read from the file
 * (or a new one), and writes the file. It broadcasts SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bralavio.indihitsong2018.extra.KEY");
        String action = "com.bralavio.indihitsong2018.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // Other read failures, such as malformed JSON, propagate to the outer catch,
                    // and the file is left unwritten.
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.bralavio.indihitsong2018.extra.PATH"));
            // With cached set to true, setCached never deletes anything; the path is set first so
            // the item becomes complete already carrying its file location.
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            action = "com.bralavio.indihitsong2018.AudioCacheUpdater.broadcast.SAVED";
        } catch (Exception e) {
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every incoming extra, so receivers get KEY, PATH and the filename back.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
