/*
 * Records a finished download in the index on the IntentService worker thread, as a foreground
 * service. It prefers the map registered with AudioCacheService, so in-memory readers and that
 * map's statusListener see the change. Without one it falls back to the file, then to a new empty
 * map.
 */
package com.teldeto.deutschrap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the index file AUDIO_CACHE_FILENAME (its registered map, else
 * the file), saves it, in the foreground, and reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, under
     * AudioCacheService's notification id and channel.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.teldeto.deutschrap.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e) {
                    // A missing index file is not an error: the entry goes into a new map, and the
                    // save below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Path and cached flag are set before the DOWNLOADED state, so a listener told of
            // DOWNLOADED can already read the path.
            map.setPath(key, intent.getStringExtra("com.teldeto.deutschrap.extra.PATH"));
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheMap.save(this, filename, map);
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.teldeto.deutschrap.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes every extra of the request, KEY and PATH included, so receivers can tell which
        // download the reply is about.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
