/*
 * Holds static cache settings; its private constructor keeps it from being instantiated.
 */
package com.teldeto.deutschrap;

/**
 * The cache settings AudioCacheService reads.
 */
final class AudioCacheSettings {

    private AudioCacheSettings() {
    }

    /**
     * Downloading is always allowed.
     */
    static boolean canDownload() {
        return true;
    }
}
