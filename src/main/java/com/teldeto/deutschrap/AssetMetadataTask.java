/*
 * Reads the tags of a bundled asset for the track-info dialog. doInBackground opens the retriever
 * on the single descriptor it is given and builds a TrackInfo from the artist, album and year
 * tags. It returns null if the retriever throws a RuntimeException. onPostExecute passes the
 * result to the callback, whether or not the read succeeded.
 */
package com.teldeto.deutschrap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset's artist, album and year tags with MediaMetadataRetriever, then closes the
 * asset.
 */
class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, so callers pass exactly one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor points into a larger file, so the start offset and length select
            // this asset's bytes within it.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // A tag that the file lacks comes back as null in the TrackInfo.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            // the retriever could not read the file
            return null;
        } finally {
            try {
                // Runs on success and on failure alike, so the retriever and the asset descriptor
                // are always released.
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A null info also reaches the callback, which must treat it as a failed read.
        callback.onTrackInfo(info);
    }
}
