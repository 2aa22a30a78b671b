/*
 * Receives the source uri and the new state of each changed entry.
 */
package com.teldeto.deutschrap;

/**
 * Told of every change to an entry of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
