/*
 * Reads the artist, album and year of a remote file and hands them, or null on failure, to the
 * callback given at construction.
 */
package com.teldeto.deutschrap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's artist, album and year tags with MediaMetadataRetriever.
 */
class RemoteMetadataTask extends InfoLoadTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url is read; the empty header map selects the setDataSource overload
            // that fetches a network url.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // the retriever could not read the file
            return null;
        } finally {
            // Released in finally so the retriever's native resources are freed whether extraction
            // succeeded or threw.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
