/*
 * Runs each request on the IntentService worker thread, one at a time, so loading never blocks the
 * caller. The map is registered only after load succeeds; on any failure the map registered before
 * stays.
 */
package com.teldeto.deutschrap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME, publishes its map with AudioCacheService.putCacheMap and reports
 * LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.teldeto.deutschrap.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.teldeto.deutschrap.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.teldeto.deutschrap.extra.FILENAME", filename);
        // A request without MERGE_AND_DELETE is echoed as false.
        reply.putExtra("com.teldeto.deutschrap.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.teldeto.deutschrap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
