/*
 * Runs as an IntentService: onStartCommand records cancel requests at once on the main thread, and
 * onHandleIntent runs download requests one by one on its worker thread. The shared cancelled map
 * joins the two; isCancelled is consulted before, during and after each transfer, and every
 * outcome leaves through broadcast().
 */
package com.teldeto.deutschrap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after the other, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR as local broadcasts carrying the request's extras. A CANCEL
 * request is seen at once, also while a download runs, and cancels the requests for its URL made
 * before it.
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the last cancel request per URL.
     */
    private static final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, not in onHandleIntent, lets it take effect while an earlier
        // download still holds the worker thread; without a TIMESTAMP it is dated now.
        if (intent != null && "com.teldeto.deutschrap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.put(intent.getStringExtra("com.teldeto.deutschrap.extra.FROM_URI"),
                    intent.getLongExtra("com.teldeto.deutschrap.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // A cancel is queued too, so the service stops only after the last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelled.get(fromUri);
        // Cancelled when the URL's last cancel is dated at or after the request: a request stamped
        // 1000 is stopped by a cancel at 1500, not by one at 900.
        return (cancelTime != null && cancelTime >= timestamp);
    }

    private void broadcast(Intent request, String action, String errorMessage) {
        Intent intent = new Intent("com.teldeto.deutschrap.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying the request's extras lets a receiver match the broadcast by FROM_URI or
        // TO_PATH.
        intent.putExtras(request.getExtras());
        if (errorMessage != null) {
            intent.putExtra("com.teldeto.deutschrap.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action, such as an already recorded CANCEL, is skipped here; only
        // action-less intents are downloads.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.teldeto.deutschrap.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.teldeto.deutschrap.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its URL stops it.
        long timestamp = intent.getLongExtra("com.teldeto.deutschrap.extra.TIMESTAMP", 0L);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE a file already there is taken as the download.
        if (file.exists() && !intent.getBooleanExtra("com.teldeto.deutschrap.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        // The data goes to a ".part" file that is renamed once complete, so TO_PATH only ever holds a
        // whole download.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.teldeto.deutschrap.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success; any other status is reported as ERROR with a message
            // like "HTTP 404 Not Found", before any file is written.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.teldeto.deutschrap.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters are cut off and the type lowercased, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg"; the list entries are compared as given.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType)) {
                    broadcast(intent, "ERROR", "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long nextProgressMillis = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked per buffer so a cancel recorded on the main thread stops the
                    // transfer within one read; the loop only breaks, and cleanup follows below.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // PROGRESS is sent at most twice a second.
                    long now = System.currentTimeMillis();
                    if (now >= nextProgressMillis) {
                        nextProgressMillis = now + 500;
                        // A copy, so the progress extras do not stay on the intent used by later
                        // broadcasts.
                        Intent progressIntent = new Intent(intent);
                        progressIntent.putExtra("com.teldeto.deutschrap.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.teldeto.deutschrap.extra.TOTAL_BYTES", total);
                        broadcast(progressIntent, "PROGRESS", null);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // Checked again after the streams close, which also catches a cancel that arrived
            // after the last read; the partial file is removed.
            if (isCancelled(fromUri, timestamp)) {
                partFile.delete();
                broadcast(intent, "CANCELLED", null);
                return;
            }
            // A failed rename becomes an IOException so the catch below removes the .part file and
            // reports ERROR.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED", null);
        }
        catch (IOException e) {
            // Any I/O failure, including a dropped connection, discards the partial data and sends
            // the exception text as ERROR_MESSAGE.
            partFile.delete();
            broadcast(intent, "ERROR", e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
