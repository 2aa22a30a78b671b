/*
 * Holds one track and lets it travel in Intents and Bundles as a Parcelable. writeToParcel and
 * CREATOR must write and read the same fields in the same order, and the track type goes across as
 * its enum name. isSameAs decides track identity, which AudioService uses to choose between
 * resuming and restarting.
 */
package com.teldeto.deutschrap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its title, description, url (an asset path or a web address), its
 * track type and the tag fields the screens show.
 */
public class AudioItem implements Parcelable {

    public String title;
    public String description;
    public String url;
    /**
     * Items made with the no-argument constructor, empty() included, count as assets until
     * trackType is set.
     */
    public TrackType trackType = TrackType.ASSET;
    public String artist;
    public String album;
    public String year;
    public String performer;
    public String composer;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            // valueOf needs the exact name writeToParcel wrote for the type.
            item.trackType = TrackType.valueOf(in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.performer = in.readString();
            item.composer = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Leaves every string null; CREATOR fills them.
     */
    AudioItem() {
    }

    AudioItem(String title, String description, String url, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }

    /**
     * A placeholder with no url, which is the same as no real item.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return this.trackType == TrackType.ASSET;
    }

    /**
     * True for a remote file and for a live stream.
     */
    public boolean isRemote() {
        return this.trackType == TrackType.REMOTE || this.trackType == TrackType.LIVE;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return this.trackType == TrackType.REMOTE;
    }

    /**
     * The same track: the same url, title and type.
     */
    public boolean isSameAs(AudioItem other) {
        // Requires a non-null url on this item, so an item without one, such as empty(), matches
        // nothing, not even itself. Titles are compared null-safely; description, artist, album,
        // year, performer and composer are ignored.
        return other != null && this.url != null && this.url.equals(other.url)
                && this.trackType == other.trackType
                && (this.title == null ? other.title == null : this.title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a gives false; a null b is handled by isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.url);
        // trackType must not be null here, since its name is written.
        out.writeString(this.trackType.name());
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.performer);
        out.writeString(this.composer);
    }
}
