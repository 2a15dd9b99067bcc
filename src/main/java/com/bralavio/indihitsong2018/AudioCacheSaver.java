/*
 * Persists a map that is already registered in memory; it never reads the file. When no map is
 * registered under the name, it broadcasts ERROR without touching disk. The static startForeground
 * is shared with AudioCacheUpdater, so both services post their notification under ID 2, apart
 * from AudioService's ID 1.
 */
package com.bralavio.indihitsong2018;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's private files and
 * broadcasts SAVED or ERROR. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the foreground requirement is met at each
        // start rather than only when the worker reaches that intent.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.bralavio.indihitsong2018.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.bralavio.indihitsong2018.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // Any failure while serializing or writing leaves the action at ERROR.
                map.write(this, filename);
                action = "com.bralavio.indihitsong2018.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.bralavio.indihitsong2018.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A service started with startForegroundService must call startForeground for each start. The
     * channel is the one AudioCacheService creates.
     */
    static void startForeground(Service service) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false);
        // Each call reuses ID 2, so repeated starts update one notification instead of stacking
        // new ones.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }
}
