/*
 * Fixed answers for the cache settings: both methods return true every time, and the private
 * constructor keeps the class from being created.
 */
package com.teldeto.deutschrap;

/**
 * The cache settings the screens read.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * Caching is always on.
     */
    static boolean isEnabled() {
        return true;
    }

    /**
     * Queued downloads are always started again.
     */
    static boolean isAutoDownloadEnabled() {
        return true;
    }
}
