/*
 * Holds per-track cache data as plain public fields that callers read and write directly; empty()
 * gives an item in state NONE, not cached, with no path and zero progress and position.
 */
package com.teldeto.deutschrap;

/**
 * One entry of an AudioCacheMap: the state of a track's download, whether a copy is cached, the
 * path of that copy, and the stored progress and playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * The full path of the cached copy.
     */
    public String fileName;
    public boolean cached;
    public int progress;
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
