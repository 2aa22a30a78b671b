/*
 * One method receives the whole result; there is no separate error callback.
 */
package com.teldeto.deutschrap;

/**
 * Receives the tags an AssetMetadataTask or RemoteMetadataTask read, or null when the file could
 * not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
