/*
 * Loads one cache file on the IntentService worker thread and answers with a single local
 * broadcast. The map is registered with AudioCacheService only when reading succeeds, so a missing
 * or unreadable file leaves any registered map as it was.
 */
package com.bralavio.indihitsong2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME from the app's private files, registers its map with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
        // Stays ERROR for any failure other than a missing file, such as malformed JSON.
        String action = "com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.ERROR";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            action = "com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.bralavio.indihitsong2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.bralavio.indihitsong2018.extra.FILENAME", filename);
        // Passed through unread and defaulting to false, so the receiver decides whether to merge.
        result.putExtra("com.bralavio.indihitsong2018.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.bralavio.indihitsong2018.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
