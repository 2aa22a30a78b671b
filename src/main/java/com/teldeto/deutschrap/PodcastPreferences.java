/*
 * Holds no state; getPlayerType ignores its context and always returns PlayerType.STREAM.
 */
package com.teldeto.deutschrap;

import android.content.Context;

/**
 * The player settings for podcasts.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Streaming is the only player type.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
