/*
 * Holds one track's cache state in public, mutable fields.
 */
package com.bralavio.indihitsong2018;

/**
 * One track of an AudioCacheMap. complete is true while the track's file is cached at fileName,
 * the file's full path. progress is the playback position kept for the track.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Made once with the field defaults: NONE, not complete, empty fileName, progress 0. Because
     * its fields are public, a write to it would change what every caller of empty() reads.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    public boolean complete;
    public String fileName = "";
    public int progress;

    /**
     * The shared instance returned for tracks that are not managed; callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
