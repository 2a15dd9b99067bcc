/*
 * Lets clients read a track's cache state (item, managed, cached, path) and change its progress,
 * status or cached flag. It also lets them start, queue or cancel the download of the track's
 * file, or delete that file.
 */
package com.bralavio.indihitsong2018;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients. fileId is the track's URI.
 */
public interface CacheServiceApi {
    CacheItem getCacheItem(String fileId);

    boolean isManaged(String fileId);

    boolean isCached(String fileId);

    String getFilePath(String fileId);

    void setProgress(String fileId, int progress);

    void setStatus(String fileId, CacheItem.Status status);

    void setCached(String fileId, boolean cached);

    boolean download(String fileId, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

    boolean enqueueDownload(String fileId);

    void cancelDownload(String fileId);

    boolean deleteCachedFile(String fileId);
}
