/*
 * Immutable holder of one status reading; the empty() instance fills every number with zero.
 */
package com.teldeto.deutschrap;

/**
 * A SHOUTcast server's status: stream status, listener counts, bitrate and the song playing now.
 */
class StreamMetadata {
    /**
     * Created only once, so empty() always returns the same object; a new instance built with the
     * same values is a different object and fails an identity comparison with it.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no metadata"; the screens compare with it by identity. */
    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
