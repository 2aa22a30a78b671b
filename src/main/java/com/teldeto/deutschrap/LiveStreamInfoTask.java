/*
 * doInBackground fetches the page and parses it, leaving the stream url and a failure code in
 * fields that onPostExecute, back on the main thread, hands to the listener.
 */
package com.teldeto.deutschrap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 status page, 7.html in place of the stream's last path
 * segment, and parses its line "current,status,peak,max,unique,bitrate,song title" into a
 * StreamMetadata. On failure the listener gets onError with the stream url and the reason (-1 the
 * server did not answer, -3 the page could not be parsed), then onMetadata(null).
 */
class LiveStreamInfoTask extends InfoLoadTask<String, StreamMetadata> {

    /** Receives a lookup's result. */
    interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String url, int reason);
    }

    private final Listener listener;
    private String url;
    private int reason;

    LiveStreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // The name replaces the url's last path segment: a path /radio/live becomes
            // /radio/7.html, and a path ending in a slash just gains 7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // Ten-second limits keep a silent server from holding the background thread; a timeout
            // ends as reason -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // a SHOUTcast server sends 7.html only to a browser, anything else gets the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including a malformed url or a timeout, is reason -1.
            reason = -1;
            return null;
        }
        // the line is the page's text once the tags are gone; the song title may hold commas
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // The limit of 7 keeps commas in the title: "12,1,40,100,9,128,Song, Live" gives fields[6]
        // = "Song, Live"; fewer than seven fields or a non-number in the first six means reason
        // -3.
        if (fields.length == 7) {
            try {
                return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                        Integer.parseInt(fields[5]), fields[6]);
            } catch (NumberFormatException e) {
                // not a status line
            }
        }
        reason = -3;
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // onError comes first, and onMetadata is called in every case, with null after an error.
        if (metadata == null) {
            listener.onError(url, reason);
        }
        listener.onMetadata(metadata);
    }
}
