/*
 * Keeps the in-memory cache index and its binary file form. Setters create an entry for an unknown
 * URL through item() and, except for progress and path, report the entry's state to
 * statusListener; getters never create entries and answer an unknown URL with CacheItem.empty().
 * load and save use the same field order and both lock the class, so no two loads or saves run at
 * once. mergeFrom copies another map's entries over this one.
 */
package com.teldeto.deutschrap;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: a CacheItem per track URL. It is shared between AudioCacheService, the screens'
 * sync tasks and the loader, saver and updater services, so every access is synchronized. Every
 * change of an entry's state, cached flag or position is told to statusListener.
 */
public class AudioCacheMap {

    /**
     * Reports a deletion of a cached file.
     */
    public interface DeleteCallback {
        void onResult(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder downloads go to; AudioCacheService sets it in onCreate.
     */
    static String directory;

    DeleteCallback deleteCallback;
    StatusListener statusListener;
    /**
     * Insertion-ordered, so save writes entries in the order they were first added and load
     * recreates that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * An entry is created for an unknown URL.
     */
    private CacheItem item(String uri) {
        // Not synchronized itself: every caller already holds this map's lock, and load fills a
        // map no other thread can see yet.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Only the URL and the new state reach the listener, even when the cached flag or position
     * changed.
     */
    private void notifyChanged(String uri, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, item.state);
        }
    }

    /**
     * Entries of other replace those of this map.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies other's entries under its lock, then adds them under this lock, so the two locks
        // are never held together and two maps merging into each other cannot deadlock. The
        // CacheItem objects end up shared by both maps, not copied.
        Map<String, CacheItem> merged;
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(merged);
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        item.state = state;
        notifyChanged(uri, item);
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = item(uri);
        item.cached = cached;
        notifyChanged(uri, item);
    }

    public synchronized void setPosition(String uri, int ms) {
        CacheItem item = item(uri);
        item.position = ms;
        notifyChanged(uri, item);
    }

    public synchronized void setProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    /**
     * Empty for an unknown URL.
     */
    public synchronized String getFilePath(String uri) {
        String path = getItem(uri).fileName;
        return (path != null ? path : "");
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in getDirectory() named after the URL's hash and its last path segment, so different
     * URLs with the same file name get different paths.
     */
    public String allocatePath(String uri) {
        // getLastPathSegment is null for a URL without path segments, and then the name is only
        // the hex hash. toHexString treats a negative hash as unsigned, so -1 becomes ffffffff and
        // the name never holds a minus sign.
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    /**
     * Reads an index file from app storage. Throws FileNotFoundException when there is none.
     */
    static synchronized AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The leading count tells how many entries follow.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                // A null path is saved as an empty string, so it loads back empty rather than
                // null; getFilePath returns empty for both.
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                item.position = in.readInt();
            }
        }
        finally {
            // Closed in finally, so a truncated file does not leave the stream open.
            in.close();
        }
        return map;
    }

    /**
     * Writes an index file to app storage in the format load() reads.
     */
    static synchronized void save(Context context, String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The map's own lock is held while writing, so the count and the entries written agree
            // even while other threads change the map.
            synchronized (map) {
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.cached);
                    // writeUTF throws on null, so a missing path is written as an empty string.
                    out.writeUTF(item.fileName != null ? item.fileName : "");
                    out.writeInt(item.progress);
                    out.writeInt(item.position);
                }
            }
        }
        finally {
            out.close();
        }
    }
}
