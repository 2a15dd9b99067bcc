/*
 * It has one abstract method, so a lambda or method reference can implement it.
 */
package com.bralavio.indihitsong2018;

/**
 * Told of each status change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChange(String fileId, CacheItem.Status status);
}
