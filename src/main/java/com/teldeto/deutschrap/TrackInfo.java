/*
 * Immutable value passed from the metadata tasks to a TrackInfoCallback, with package-private
 * final fields.
 */
package com.teldeto.deutschrap;

/**
 * The tags read from a track file; each is null when the file has no such tag.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
