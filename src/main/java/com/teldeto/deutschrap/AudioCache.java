/*
 * Declares the operations on one cached track, all keyed by the track's source URL string: lookup,
 * state, progress and cached flag, file path, deletion and cancelling its download.
 */
package com.teldeto.deutschrap;

/**
 * The per-track requests AudioCacheService answers.
 */
public interface AudioCache {
    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    void setItemProgress(String fromUri, int percent);

    void setItemState(String fromUri, CacheItem.CacheState state);

    void setItemCached(String fromUri, boolean cached);

    void cancelDownload(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);
}
