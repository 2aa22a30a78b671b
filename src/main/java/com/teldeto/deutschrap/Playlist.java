/*
 * Holds a playlist and moves its current index through the tracks: next() and previous() walk
 * playOrder(), which is the identity order or the cached shuffleOrder, and apply the repeat mode
 * at either end. PlaylistBuilder reads parallel resource arrays into tracks, fetching each podcast
 * feed's RSS and putting its episodes in its place, then build() copies its fields into a new
 * Playlist. PlaylistFile writes the descriptive fields and tracks as one JSON object and reads
 * them back into a new Playlist. Both nested classes keep volatile state so another thread can
 * cancel their work.
 */
package com.teldeto.deutschrap;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its metadata, its current track, repeat mode and playback order.
 * PlaylistBuilder makes one from the track arrays, turning podcast feeds into their episodes, and
 * PlaylistFile saves it to and loads it from a JSON file in the app's storage.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the list moves on: a user's skip, or the end of the current track.
     */
    public enum AdvanceCause { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String description;
    public String author;
    public String version;
    public String imageUrl;
    public String link;
    /**
     * type and extra are set by build() but not stored by PlaylistFile, so a loaded playlist has
     * both null.
     */
    public String type;
    public String extra;
    public String folder;
    public String ownerClassName;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * repeatMode, playbackOrder and expandMode are not stored by PlaylistFile either; a loaded
     * playlist starts with OFF, SEQUENTIAL and null.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public ExpandMode expandMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track, so getCurrentItem() returns null and next() starts from the first
     * track in play order.
     */
    private int currentIndex = -1;
    // shuffleOrder[k] is the index of the item played k-th under SHUFFLE
    private int[] shuffleOrder;

    public int size() {
        return this.items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * No range check: any index is stored, and an out-of-range one makes getCurrentItem() return
     * null.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps a list with no current track from matching an index of -1.
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null url never matches, not even a track with a null url; returns the first match or -1.
     */
    public int indexOf(String url) {
        for (int i = 0; i < this.items.size(); i++) {
            if (url != null && url.equals(this.items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list, even a reloaded copy of it: the same id.
     */
    public boolean matches(Playlist other) {
        // A null id only matches the same object, so two lists without ids never count as one.
        return other != null && (other == this || this.id != null && this.id.equals(other.id));
    }

    /**
     * The same list with the same tracks in the same places.
     */
    public boolean matchesExactly(Playlist other) {
        // The size check lets the loop read other.items at every index of this list.
        if (!matches(other) || other.items.size() != this.items.size()) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The comparisons keep no state between calls, so there is nothing to reset.
     */
    public static void resetComparison() {
    }

    /**
     * Moves to the track before the current one in the playback order. At the start of the list
     * it wraps round only when all tracks repeat; otherwise it returns false and stays.
     */
    public boolean previous() {
        if (this.items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        // positionOf gives -1 when the current index is not in the order, as with -1 before any
        // track is chosen; the position is then -2 and is handled like the start of the list.
        int position = positionOf(order, this.currentIndex) - 1;
        if (position < 0) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wrapping: under ALL_TRACKS with SEQUENTIAL order over three tracks and the first
            // current, previous() goes to index 2.
            position = order.length - 1;
        }
        this.currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the next track in the playback order. A finished track stays current when one
     * track repeats. At the end of the list it wraps round only when all tracks repeat; otherwise
     * it returns false and stays.
     */
    public boolean next(AdvanceCause cause) {
        if (this.items.isEmpty()) {
            return false;
        }
        // Only a completed track repeats under ONE_TRACK; a MANUAL skip moves on as usual, and
        // with no valid current index the list advances instead.
        if (cause == AdvanceCause.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // With no current track positionOf gives -1, so position 0 picks the first track in play
        // order; under SHUFFLE with order [2, 0, 1] and current 0 the next track is 1.
        int position = positionOf(order, this.currentIndex) + 1;
        if (position >= order.length) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = order[position];
        return true;
    }

    /**
     * Makes a new random order for SHUFFLE.
     */
    public void shuffle() {
        // Builds the list 0..size-1 and shuffles it with Collections.shuffle, so each index
        // appears exactly once; an empty list gives an empty order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = new int[order.size()];
        for (int i = 0; i < this.shuffleOrder.length; i++) {
            this.shuffleOrder[i] = order.get(i);
        }
    }

    public boolean hasSameShuffle(Playlist other) {
        // Two lists never shuffled both have a null order and so compare as the same shuffle.
        return other == this || other != null && Arrays.equals(this.shuffleOrder, other.shuffleOrder);
    }

    // the item indexes in the order they are played
    private int[] playOrder() {
        if (this.playbackOrder == PlaybackOrder.SHUFFLE) {
            // The order is reused while its length fits, so repeated next() calls follow one
            // shuffle; adding or removing tracks changes the size and makes a fresh one.
            if (this.shuffleOrder == null || this.shuffleOrder.length != this.items.size()) {
                shuffle();
            }
            return this.shuffleOrder;
        }
        // SEQUENTIAL builds the identity order [0, 1, 2, ...] on every call.
        int[] order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when one of the tracks is a podcast feed, which has to be fetched and turned into its
     * episodes before the list is complete.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // Stops at the shorter array; a podcast entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i]) == TrackType.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and writes a playlist as JSON in a file in the app's private storage. The state may
     * be set to CANCELLED from another thread; a load then stops and returns.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED set by another thread is seen by the read loops in load().
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        // when the file was saved, in milliseconds since the epoch
        public long lastModified;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the state FAILED.
         */
        public void load(Context context, String name) throws IOException {
            this.state = PlaylistFileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private file directory, the same place save()
            // writes with openFileOutput.
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel returns with the stream closed by the finally and the state left
                    // CANCELLED; nothing is parsed.
                    if (this.state == PlaylistFileState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // Missing items, url, trackType or savedAt raise JSONException and end in FAILED,
                // as does text that is not a JSON object.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                // optString with a null fallback turns an absent key back into null, matching
                // save(), where putting a null value leaves the key out of the object.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.version = json.optString("version", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.link = json.optString("link", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // Checked per track so a cancel during a long list stops before the rest is
                    // built.
                    if (this.state == PlaylistFileState.CANCELLED) {
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.getString("url"), TrackType.fromName(o.getString("trackType")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.performer = o.optString("performer", null);
                    item.composer = o.optString("composer", null);
                    loaded.items.add(item);
                }
                // savedAt is read after the tracks, so a file without it fails even after all
                // tracks were read, and lastModified stays as it was.
                this.lastModified = json.getLong("savedAt");
                // Published only after a complete parse, so a cancelled or failed load keeps the
                // earlier playlist.
                this.playlist = loaded;
                this.state = PlaylistFileState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                this.state = PlaylistFileState.FAILED;
            }
        }

        public void save(Context context, String name) throws IOException {
            this.state = PlaylistFileState.SAVING;
            // One timestamp goes into the file as savedAt and into lastModified, so both agree.
            long savedAt = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            // The whole object is built before the file is opened, so a JSONException leaves the
            // old file as it was.
            try {
                json.put("id", this.playlist.id);
                json.put("name", this.playlist.name);
                json.put("description", this.playlist.description);
                json.put("author", this.playlist.author);
                json.put("version", this.playlist.version);
                json.put("imageUrl", this.playlist.imageUrl);
                json.put("link", this.playlist.link);
                json.put("folder", this.playlist.folder);
                json.put("ownerClassName", this.playlist.ownerClassName);
                json.put("savedAt", savedAt);
                JSONArray items = new JSONArray();
                for (AudioItem item : this.playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("url", item.url);
                    // trackType is stored by name and read back through TrackType.fromName in
                    // load().
                    o.put("trackType", item.trackType.toName());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("performer", item.performer);
                    o.put("composer", item.composer);
                    items.put(o);
                }
                json.put("items", items);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces an existing file of the same name.
            OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Set only after the write and close succeed; an IOException leaves the state SAVING
            // and lastModified unchanged.
            this.lastModified = savedAt;
            this.state = PlaylistFileState.SAVED;
        }

        /**
         * The context is not used; returns null until a load succeeds or a playlist is given to
         * the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return this.playlist;
        }

        public boolean isCancelled() {
            return this.state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == PlaylistFileState.FAILED;
        }

        public boolean isLoading() {
            return this.state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return this.state == PlaylistFileState.SAVING;
        }
    }

    /**
     * Collects a playlist's settings and tracks and builds it. A podcast track is fetched over
     * HTTP and each episode of its RSS feed with an enclosure becomes a remote track, in its
     * place among the others. cancel() may be called from another thread to stop the fetching.
     */
    public static class PlaylistBuilder {

        /**
         * PENDING until addItems starts, RUNNING from then, DONE once build() is called.
         */
        private enum Phase { PENDING, RUNNING, DONE }

        public String instanceId;
        public String name;
        public String description;
        public String author;
        public String version;
        public String imageUrl;
        public String link;
        public String type;
        public String extra;
        public String ownerClassName;
        public List<AudioItem> items = new ArrayList<>();
        public ExpandMode expandMode;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * These fields are volatile because cancel() runs on another thread than addItems.
         */
        private volatile Phase phase = Phase.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed connection being read, kept so cancel() can disconnect it and end a waiting
         * read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.instanceId = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four parallel arrays.
         */
        public PlaylistBuilder fromResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId,
                int typesArrayId) {
            Resources resources = context.getResources();
            return addItems(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /**
         * Adds the tracks in order, each podcast feed as its episodes. A feed that cannot be read
         * makes build() fail.
         */
        public PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            // types is read at every i, and titles and descriptions at every non-podcast i, so
            // each needs as many entries as files.
            this.phase = Phase.RUNNING;
            // a new list, so that a list handed in from another playlist is left as it is
            List<AudioItem> list = new ArrayList<>(this.items);
            // Stops at the first cancel or failed feed; the tracks added so far are still stored,
            // but build() then returns null.
            for (int i = 0; i < files.length && !this.cancelled && !this.failed; i++) {
                TrackType trackType = TrackType.fromName(types[i]);
                if (trackType == TrackType.PODCAST) {
                    try {
                        addEpisodes(list, files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A read ended by cancel()'s disconnect may throw here; checking cancelled
                        // keeps that from counting as a failure.
                        if (!this.cancelled) {
                            e.printStackTrace();
                            this.failed = true;
                        }
                    }
                } else {
                    list.add(new AudioItem(titles[i], descriptions[i], files[i], trackType));
                }
            }
            this.items = list;
            return this;
        }

        private void addEpisodes(List<AudioItem> list, String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before reading so cancel() can disconnect the connection from its thread
            // while parsing blocks.
            this.connection = feed;
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(feed.getInputStream(), null);
                AudioItem episode = null;
                // Only tags inside an item are used, so the channel's own title and description
                // are ignored; the loop also ends on cancel.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !this.cancelled;
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, null, null, TrackType.REMOTE);
                        } else if (episode != null && "title".equals(tag)) {
                            episode.title = parser.nextText();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            // Takes the enclosure's url attribute; getAttributeValue gives null
                            // when it is absent.
                            episode.url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // Episodes without an enclosure url are dropped; the rest are added in
                        // feed order at the feed's place in the list.
                        if (episode != null && episode.url != null) {
                            list.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                // Cleared before disconnecting so a later cancel() does not touch a finished
                // connection.
                this.connection = null;
                feed.disconnect();
            }
        }

        /**
         * The playlist, or null when the building was cancelled or a feed could not be read.
         */
        public Playlist build() {
            this.phase = Phase.DONE;
            // The phase moves to DONE even when null is returned.
            if (this.cancelled || this.failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = this.instanceId;
            playlist.name = this.name;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.version = this.version;
            playlist.imageUrl = this.imageUrl;
            playlist.link = this.link;
            playlist.type = this.type;
            playlist.extra = this.extra;
            playlist.ownerClassName = this.ownerClassName;
            // A copy, so later changes to the builder's list do not reach the playlist;
            // currentIndex stays -1 and no shuffle exists yet.
            playlist.items = new ArrayList<>(this.items);
            playlist.expandMode = this.expandMode;
            playlist.playbackOrder = this.playbackOrder;
            playlist.repeatMode = this.repeatMode;
            return playlist;
        }

        public void cancel() {
            this.cancelled = true;
            // Read once into a local, since addEpisodes may set the field to null at any moment.
            HttpURLConnection feed = this.connection;
            if (feed != null) {
                feed.disconnect();
            }
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public boolean isPending() {
            return this.phase == Phase.PENDING;
        }

        public boolean isInProgress() {
            return this.phase == Phase.RUNNING;
        }
    }
}
