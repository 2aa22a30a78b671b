/*
 * Keeps a map of downloaded audio entries for one file at a time and drives the helper services
 * that download, save, load and update these maps, reporting every change as a local broadcast.
 * Public calls such as setCurrentFile, enqueueDownload and deleteCachedFile act on the map held in
 * cache. Four receivers registered in onCreate take results from the downloader, saver, loader and
 * updater services and fold them back into that map. Maps reach the saver through a static
 * registry keyed by file name, so only the name travels in an intent. A count of active downloads
 * keeps the service in the foreground; at zero, unsaved changes are saved and the notification is
 * removed.
 */
package com.teldeto.deutschrap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.teldeto.deutschrap.AudioCacheMap.DeleteCallback;
import com.teldeto.deutschrap.CacheItem.CacheState;
import com.teldeto.deutschrap.FileDeleteTask.DeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Set in onCreate. Every status, error and result report of this service and every receiver
     * registration goes through it, so it must be set before any method that broadcasts runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the file whose save is in flight, or empty when none. startSaver skips a second save
     * of the same name while it is set, and AudioCacheSaverReceiver acts only on reports that
     * match it.
     */
    private String savingFilename;
    /**
     * Same role for a plain load started by startLoader: a repeated load of one name is skipped
     * while it is set. Loader reports other than LOADED for the current file are acted on only
     * when their name matches it.
     */
    private String loadingFilename;
    /**
     * Name under which the map in cache is registered and saved. It is empty until setCurrentFile
     * first runs, and setCurrentFile treats empty as "no file yet" and keeps the map already in
     * use. Each download intent carries it so downloader reports can be matched to the map.
     */
    private String currentFilename = "";
    private String nextFilename = "";
    /**
     * Handed to every map this service makes current. It turns a map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast carrying a formatted message with the path.
     */
    private DeleteCallback deleteCallback = new DeleteCallback() {
        @Override
        public void onResult(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Declared after deleteCallback because field initializers run in textual order; placed above
     * it, this map would receive null. The status listener is attached later in onCreate, since
     * statusCallback is initialized further down.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    /**
     * URIs this service is waiting on, filled by enqueueDownload and by DOWNLOADING reports for
     * tracked URIs. It is reset to null whenever it empties, and isPending treats null as "nothing
     * pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by enqueueDownload that have not yet ended. Each end report for a
     * current-file or pending URI lowers it, clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground(true). Example: two enqueued downloads give 2; the first
     * DOWNLOADED gives 1 and nothing else; the second gives 0, then the save and the stop.
     */
    private int activeDownloads;


    /**
     * Static registry of maps by file name, shared by every instance of this class and by any code
     * that looks maps up with getCacheMap. It is created on the first put.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Publishes the map for filename or, with a null map, removes its entry; null or empty names
     * are ignored. Removal stands in for storing null because ConcurrentHashMap rejects null
     * values.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name. switchCache reads null as "not loaded yet" and starts a loader.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap c = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                c = caches.get(filename);
            }
        }
        return c;
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Time of the last status change, or of the last load or merge that replaced the map. It is
     * compared with lastSaveMillis to decide whether a save is needed.
     */
    private long lastChangeMillis;
    /**
     * Start time of the last save that reported SAVED, not the time it finished.
     */
    private long lastSaveMillis;
    /**
     * Set when startSaver launches a save, and copied to lastSaveMillis only when that save
     * reports SAVED.
     */
    private long saveStartMillis;

    /**
     * Starts a save of the current map only when a status change happened after the last completed
     * save began.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sets a "notfound_" flag for filename in the class-named private preferences. loadAndMerge
     * reads the same key and skips flagged names. apply() writes asynchronously, so the flag is
     * visible at once in memory but may reach disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name whose save is already in
     * flight. The guard compares against a single name, so a save of a different file can start
     * while another save runs, and savingFilename then holds the newer name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Written before the saver starts, since the intent carries only the file name and
                // not the map.
                putCacheMap(filename, cache);
                intent.putExtra("com.teldeto.deutschrap.extra.FILENAME", filename);
                savingFilename = filename;
                // Taken before the saver runs, so any change during the save gets a later time and
                // still counts as unsaved after SAVED.
                saveStartMillis = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the map for filename current. If none is registered yet, the map in use (with
     * loaded=true) or a fresh empty map is published and a loader started; its LOADED broadcast
     * calls back here with loaded=true and finds the loaded map. With loaded=true, entries from
     * the previous current map are merged into the found one, so nothing recorded in the meantime
     * is lost.
     */
    private void switchCache(String filename, boolean loaded) {
        AudioCacheMap audioCache = getCacheMap(filename);
        if (audioCache == null) {
            // Without a completed load, or with no map at all, a fresh empty map is used, so the
            // old file's entries are not stored under the new name. The old map keeps any registry
            // entry it already had.
            if (!loaded || cache == null) {
                cache = new AudioCacheMap(deleteCallback);
            }
            cache.statusListener = statusCallback;
            // Published before the loader starts, so entries recorded for this name while the load
            // runs go into this map; startLoader skips the start if this name is already loading.
            putCacheMap(filename, cache);
            startLoader(filename);
        }
        else {
            // A map found in the registry may not have this service's callbacks yet. Both are
            // attached before it becomes current; without them its changes would not be broadcast
            // or stamped into lastChangeMillis.
            audioCache.deleteCallback = deleteCallback;
            audioCache.statusListener = statusCallback;
            if (loaded) {
                if (cache != null && audioCache != cache) {
                    audioCache.mergeFrom(cache);
                }
            }
            cache = audioCache;
        }
        currentFilename = filename;
    }

    /**
     * Example: a save starts at 1000 and a change arrives at 1500; on SAVED, lastSaveMillis
     * becomes 1000, and 1500 > 1000 keeps the map unsaved. With the last change at 900 instead,
     * nothing is unsaved. Both fields start at zero, so nothing counts as unsaved before the first
     * change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeMillis > lastSaveMillis);
    }

    /**
     * Optional extra listener. statusCallback forwards each change to it after broadcasting; when
     * null, nothing is forwarded.
     */
    private StatusListener statusListener;

    /**
     * Attached to each map made current. It stamps lastChangeMillis first, so hasUnsavedChanges
     * sees the change, then sends STATUS_CHANGE with the state's enum name in STATUS and the URI
     * in FILE.
     */
    private StatusListener statusCallback = new StatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheState state) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.teldeto.deutschrap.extra.STATUS", state.name());
            intent.putExtra("com.teldeto.deutschrap.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    };


    /**
     * Built once and reused, so enqueueDownload and progress reports change only the text and
     * progress bar. The "audio_cache" channel id must match the channel onCreate creates on
     * Android O and later. setOnlyAlertOnce keeps each update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the map held in cache under filename. Callers pass either the current name or a name
     * taken from a SAVE_CACHE intent.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Reports for any file other than savingFilename are ignored. Each outcome clears
     * savingFilename and starts the loader queued in nextFilename, if any. Only SAVED moves
     * lastSaveMillis, to the time that save started, so changes made while it ran and, after a
     * cancel or error, all changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.deutschrap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        lastSaveMillis = saveStartMillis;
                        broadcastSaved(filename);
                        savingFilename = "";
                        if (nextFilename != null && nextFilename.length() > 0) {
                            startLoader(nextFilename);
                            nextFilename = "";
                        }
                    }
                }
            }
            else if ("com.teldeto.deutschrap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (nextFilename != null && nextFilename.length() > 0) {
                            startLoader(nextFilename);
                            nextFilename = "";
                        }
                    }
                }
            }
            else if ("com.teldeto.deutschrap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // This outcome carries no file name or message on to listeners;
                        // broadcastError sends an empty FILE extra.
                        broadcastError();
                        savingFilename = "";
                        if (nextFilename != null && nextFilename.length() > 0) {
                            startLoader(nextFilename);
                            nextFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Created lazily. Adding a URI that is already present leaves the set unchanged, so repeated
     * DOWNLOADING reports do not grow it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles FileDownloader reports. A report is applied to the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the current map already tracks the URI. A
     * DOWNLOADED report for another file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such reports are applied only if the URI is
            // already tracked.
            boolean currentFile = (filename != null && filename.equals(currentFilename));
            if ("com.teldeto.deutschrap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.teldeto.deutschrap.extra.TO_PATH");
                        cache.setState(fromUri, CacheState.DOWNLOADING);
                        // Marks the URI pending so its end report passes the isPending checks
                        // below, whichever file it came from.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.teldeto.deutschrap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.teldeto.deutschrap.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheState.DOWNLOADED);
                        // AUTOPLAY_INTENT is sent only when AUTOPLAY is true. A cancelled
                        // PendingIntent is ignored, so a target that is gone does not stop the
                        // rest of the handling.
                        if (intent.getBooleanExtra("com.teldeto.deutschrap.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldeto.deutschrap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Read before the URI is removed from pendingDownloads. Checked
                        // afterwards, isPending would be false and a pending URI from another file
                        // would skip the decrement.
                        boolean merged = (currentFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (merged) {
                            // Only the report that brings the count to zero saves and leaves the
                            // foreground; earlier ones keep the notification for the remaining
                            // downloads.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download stamped with another file's name, AudioCacheUpdater is
                    // started as a foreground service with action SET_DOWNLOADED, all the
                    // downloader's extras, and the file name, KEY and PATH. The file name, URI and
                    // path must all be non-empty. Its reply arrives through
                    // AudioCacheUpdaterReceiver.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.teldeto.deutschrap.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.teldeto.deutschrap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.teldeto.deutschrap.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.teldeto.deutschrap.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.teldeto.deutschrap.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.teldeto.deutschrap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        // Both sizes default to 0 when the downloader omits them.
                        long progress = intent.getLongExtra("com.teldeto.deutschrap.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.teldeto.deutschrap.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.teldeto.deutschrap.extra.TO_PATH");
                        // Only the last path segment is shown: "/files/audio_cache/track.mp3"
                        // gives "track.mp3". A backslash is tried when there is no slash, a path
                        // with neither is shown whole, and a null path shows empty text.
                        String filepart = "";
                        if (toPath != null) {
                            filepart = toPath;
                            int slash = filepart.lastIndexOf('/');
                            if (slash < 0) slash = filepart.lastIndexOf('\\');
                            if (slash >= 0) filepart = filepart.substring(slash + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filepart)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posted under the same id that startForeground uses, so the foreground
                        // notification itself is updated rather than a second one being added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.teldeto.deutschrap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheState.CANCELLED);
                        // Same rule as for DOWNLOADED: only current-file or pending URIs lower the
                        // count, and isPending is read before the removal inside.
                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.teldeto.deutschrap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        // The state is set before the error broadcast, so listeners reacting to
                        // the error already see ERROR for the URI.
                        cache.setState(fromUri, CacheState.ERROR);
                        String error = intent.getStringExtra("com.teldeto.deutschrap.extra.ERROR_MESSAGE");
                        // With no message, a generic ERROR with an empty FILE extra is sent.
                        // Otherwise the message goes in ERROR_MESSAGE and the URI in FILE.
                        if (error == null || error.length() == 0) {
                            broadcastError();
                        }
                        else {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.teldeto.deutschrap.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.teldeto.deutschrap.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        // As with cancellation, the pending entry and the count are released only
                        // for current-file or pending URIs.
                        if (currentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheUpdater replies, keyed by KEY, for downloads stamped with another file's
     * name. Only a pending URI lowers activeDownloads. SAVED is broadcast as DOWNLOADED whether or
     * not the URI is pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.deutschrap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.teldeto.deutschrap.extra.PATH");
                    if (intent.getBooleanExtra("com.teldeto.deutschrap.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldeto.deutschrap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // A pending URI here was also counted by this instance, so its completion
                    // lowers the count and may end the foreground state.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.teldeto.deutschrap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.KEY");
                // CANCELLED and ERROR from the updater send no broadcast; they only release a
                // pending URI and its count.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.teldeto.deutschrap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles a null set and a null URI, and is false whenever the set has been reset to null.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Each helper below sends one local broadcast with CATEGORY_DEFAULT, so a receiving filter
     * must list that category for the intent to match.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldeto.deutschrap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldeto.deutschrap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Differs from broadcastError by carrying ERROR_MESSAGE and the URI in FILE, where
     * broadcastError sends an empty FILE.
     */
    final void broadcastFileError(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.deutschrap.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.teldeto.deutschrap.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.deutschrap.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.deutschrap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after a plain load of the current file and after a merge, with the loaded file's
     * name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.deutschrap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled plain load, with only the file name to tell
     * them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.deutschrap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", fromUri);
        intent.putExtra("com.teldeto.deutschrap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Registered in onCreate together with loadingFilename being reset.
     */
    private AudioCacheLoaderReceiver loaderReceiver;


    /**
     * Handles results of AudioCacheLoader. A plain load is applied only if its file is still
     * current; else it only ends the load in flight. A MERGE_AND_DELETE load folds the current map
     * into the loaded one, which then becomes current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.deutschrap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge into the current file's own name is ignored, as is one whose map is
                    // not in the registry; neither ends in a broadcast or a change stamp.
                    if (intent.getBooleanExtra("com.teldeto.deutschrap.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap fileCache = getCacheMap(filename);
                                if (fileCache != null) {
                                    if (fileCache != null) {
                                        fileCache.deleteCallback = deleteCallback;
                                        fileCache.statusListener = statusCallback;
                                        if (fileCache != cache && cache != null) {
                                            fileCache.mergeFrom(cache);
                                        }
                                        // The loaded map becomes current and is registered under
                                        // currentFilename, so later saves of the current file
                                        // write the merged entries. The merged name's own registry
                                        // entry is removed below.
                                        cache = fileCache;
                                        putCacheMap(currentFilename, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's files
                                    // directory. The deletion runs asynchronously and its outcome
                                    // is ignored.
                                    File dataFile = getFileStreamPath(filename);
                                    String dataPath = dataFile.getAbsolutePath();
                                    if (dataFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new DeleteListener() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        });
                                        deleteTask.execute(dataPath);
                                    }
                                    // Flagging the name lets loadAndMerge skip it from now on, so
                                    // a merged file is not requested again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (caches != null) {
                                            caches.remove(filename);
                                        }
                                    }
                                    // Counts the merge as a change, so the next saveIfChanged
                                    // writes the merged map.
                                    lastChangeMillis = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                    return;
                                }
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With loaded=true, switchCache finds the registered map and folds in what
                        // was recorded in the map in use while the load ran.
                        switchCache(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.teldeto.deutschrap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.teldeto.deutschrap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.teldeto.deutschrap.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so loadAndMerge will not request
                // it again.
                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.teldeto.deutschrap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.teldeto.deutschrap.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are ignored, with no broadcast and no change to
                // loadingFilename.
                if (!merging) {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader as a plain service and records the name as the load in flight. A
     * null or empty name, or a name already loading, is ignored.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.teldeto.deutschrap.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * filename must not be null, since its length is read first. Requests a load with
     * MERGE_AND_DELETE, whose LOADED reply folds the current map into the loaded one and deletes
     * the file; flagged names and the current name are skipped. loadingFilename is not set, so
     * merges are not deduplicated and plain-load handlers do not match them.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.teldeto.deutschrap.extra.FILENAME", filename);
                intent.putExtra("com.teldeto.deutschrap.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }





    /*********** Public API **********/

    public final void setCurrentFile(String filename) {
        // filename must not be null; an empty name is ignored. With no map, a fresh one is made
        // and loaded. From the initial empty name, the map in use is kept and merged into the
        // loaded one. Otherwise the old file's map is published and saved, then a fresh map is
        // used for the new name.
        if (filename.length() > 0) {
            if (cache == null) {
                switchCache(filename, false);
            }
            else if (!filename.equals(currentFilename)) {
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                }
                else {
                    // Registered again before saving, so the saver finds this map even if the
                    // entry was removed or replaced after the map was first published.
                    putCacheMap(currentFilename, cache);
                    saveCache(currentFilename);
                    switchCache(filename, false);
                }
            }
        }
    }

    /**
     * Plain download request: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true at once for a URI already pending, without counting it again. The counter is
     * raised and the service put in the foreground only when a download is started. Returns false
     * when there is no map, the URI is null or empty, or AudioCacheSettings forbids downloading.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
            if (isPending(fromUri)) {
                return true;
            }
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file still exists is set READY and reported as
                // ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads it
                // again to the same entry.
                if (!overwrite && cache.isCached(fromUri)) {
                    String filePath = cache.getFilePath(fromUri);
                    if (new File(filePath).exists()) {
                        cache.setState(fromUri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.teldeto.deutschrap.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", fromUri);
                        intent.putExtra("com.teldeto.deutschrap.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(intent);
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) { }
                        }
                        return true;
                    }
                }
                // When AudioCacheSettings.canDownload() is false, nothing is started or counted
                // and the method returns false.
                if (AudioCacheSettings.canDownload()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Each started download raises the count once; the receivers lower it when
                    // that download's end is reported.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    cache.setState(fromUri, CacheState.QUEUED);
                    // mkdirs creates the shared cache directory when missing; its result is not
                    // checked.
                    File directory = new File(cache.getDirectory());
                    directory.mkdirs();
                    // The allocated path is stored in the map before the intent reads it back with
                    // getFilePath.
                    String filePath = cache.allocatePath(fromUri);
                    cache.setPath(fromUri, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", fromUri);
                    intent.putExtra("com.teldeto.deutschrap.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.teldeto.deutschrap.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.teldeto.deutschrap.extra.AUTOPLAY", autoplay);
                    // Lets FileDownloaderReceiver tell whether a report belongs to the file that
                    // is current when the report arrives.
                    intent.putExtra("com.teldeto.deutschrap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    long now = System.currentTimeMillis();
                    intent.putExtra("com.teldeto.deutschrap.extra.TIMESTAMP", now);
                    if (autoplayIntent != null) {
                        intent.putExtra("com.teldeto.deutschrap.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.teldeto.deutschrap.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.teldeto.deutschrap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false for no map, an empty URI, downloading disallowed by AudioCacheSettings, or
        // an uncached URI. Otherwise it returns true, even while deletion is still running or when
        // the stored path is empty. A missing file only clears the cached flag, with no broadcast.
        // An existing file is deleted asynchronously and the map is updated in the callback.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (AudioCacheSettings.canDownload()) {
                if (cache.isCached(fromUri)) {
                    final String toPath = cache.getFilePath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new DeleteListener() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cache.setCached(fromUri, false);
                                        cache.setState(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    }
                                    else {
                                        broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            deleteTask.execute(toPath);
                            return true;
                        }
                        else {
                            cache.setCached(fromUri, false);
                            cache.setState(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // With no map, as after onDestroy, an empty item is returned rather than null.
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setItemProgress(String fromUri, int percent) {
        // This setter and the ones below do nothing once onDestroy has cleared cache.
        if (cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }

    @Override
    public final void setItemState(String fromUri, CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    @Override
    public final void setItemCached(String fromUri, boolean cached) {
        if (cache != null) {
            cache.setCached(fromUri, cached);
        }
    }

    /**
     * Stores a playback position for the URI.
     */
    public final void setPosition(String fromUri, int ms) {
        if (cache != null) {
            cache.setPosition(fromUri, ms);
        }
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING entries are cancelled. The downloader's CANCELLED report,
        // when it arrives, sets the state and lowers activeDownloads through
        // FileDownloaderReceiver.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cache.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.teldeto.deutschrap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", fromUri);
                long now = System.currentTimeMillis();
                intent.putExtra("com.teldeto.deutschrap.extra.TIMESTAMP", now);
                // Carries the current file name, matching the download intent, so the cancel names
                // the same file as the original request.
                intent.putExtra("com.teldeto.deutschrap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean isTracked(String fromUri) {
        if (cache != null) {
            // Tracked means the current map holds an entry for the URI, whether or not its file is
            // cached.
            return cache.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        // An empty path, not null, is returned when no map exists.
        return "";
    }

/********* Necessary Framework overrides ********/

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the framework call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The directory is static on AudioCacheMap, so this sets it for every map, including maps
        // already in the registry.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        // Channels exist only from Android O on; the id "audio_cache" must match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map from the field initializer is reused; a missing map or AudioCacheMap.EMPTY is
        // replaced by a fresh one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // Attached here rather than in the initializer because statusCallback is declared after
        // cache.
        cache.statusListener = statusCallback;
        // Each receiver is registered only once per instance, and the in-flight names are reset
        // with them, so no stale save or load name blocks a new request.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.deutschrap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.teldeto.deutschrap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.teldeto.deutschrap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.teldeto.deutschrap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.teldeto.deutschrap.FileDownloader.broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT, so it also matches intents that carry that
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.deutschrap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.teldeto.deutschrap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.teldeto.deutschrap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.deutschrap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.teldeto.deutschrap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.teldeto.deutschrap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.teldeto.deutschrap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.deutschrap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.teldeto.deutschrap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.teldeto.deutschrap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so later reports no longer reach this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Publishes the map under currentFilename and starts a save before cache is cleared below.
        saveIfChanged();
        // The map may remain in the static registry; detaching both callbacks keeps it from
        // calling back into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START only starts the service; every other
        // listed action runs its command once.
        String action = intent.getAction();
        if (!action.equals("com.teldeto.deutschrap.AudioCache.action.START")) {
            if (action.equals("com.teldeto.deutschrap.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
                // A SAVE_CACHE or LOAD_CACHE intent without a file name falls back to the current
                // file; with no current file either, the name stays empty and the request is
                // ignored.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.teldeto.deutschrap.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true;
                // without it, the save always starts unless that file's save is already in flight.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            }
            else if (action.equals("com.teldeto.deutschrap.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                startLoader(filename);
            }
            else if (action.equals("com.teldeto.deutschrap.AudioCache.action.SET_ITEM")) {

            }
            else if (action.equals("com.teldeto.deutschrap.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.teldeto.deutschrap.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.teldeto.deutschrap.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.teldeto.deutschrap.extra.AUTOPLAY_INTENT");
                enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals("com.teldeto.deutschrap.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not recreate the service
        // unless start intents are still pending.
        return START_NOT_STICKY;
    }
}
