/*
 * Sorts tracks into four kinds and converts between the constants and their lower-case names.
 */
package com.teldeto.deutschrap;

import java.util.Locale;

/**
 * The kind of a track: a bundled asset, a remote file, a live stream, or a podcast feed that
 * expansion turns into remote files. The track_types arrays name them in lower case.
 */
public enum TrackType {
    ASSET, REMOTE, LIVE, PODCAST;

    public boolean isLiveStream() {
        return this == LIVE;
    }

    // "asset", "remote", "live" or "podcast", as in the track_types arrays and the playlist file
    static TrackType fromName(String name) {
        // Locale.US keeps the case mapping independent of the device locale. An unknown name
        // throws IllegalArgumentException, and null throws NullPointerException.
        return valueOf(name.toUpperCase(Locale.US));
    }

    String toName() {
        return name().toLowerCase(Locale.US);
    }
}
