/*
 * Runs each save request on the IntentService worker thread, as a foreground service. It reads the
 * map registered with AudioCacheService under the given filename and writes it with
 * AudioCacheMap.save.
 */
package com.teldeto.deutschrap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that index file, in the foreground, and reports
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once. It shares
     * AudioCacheService's notification id and channel, so no second notification shows.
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
        String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
        String result = "SAVED";
        // With no map registered under that name there is nothing in memory to write, so the file
        // is left as it is and ERROR is reported.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            result = "ERROR";
        }
        else {
            try {
                AudioCacheMap.save(this, filename, map);
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result word becomes the end of the action, so receivers register for the SAVED or
        // ERROR action they want.
        Intent reply = new Intent("com.teldeto.deutschrap.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.teldeto.deutschrap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
