// Stand-in for the podcast host and the radio station, which are not part of this build (see the
// class comment below).
package com.teldeto.deutschrap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast host and the radio station, which can't be had here: a small HTTP server on
 * localhost that serves the podcast feeds (/podcast/NAME.xml) and audio files (/audio/FILE) from its folder
 * stubs/content-server/, and the station's live stream (/radio/stream, a tone) with its SHOUTcast v1 status
 * line (/radio/7.html) built from the station's playlist (radio/songs.txt) and its listener counts.
 */
public final class ContentServer {
    public static final int PORT = 8765;
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    static final int MAX_LISTENERS = 32;
    static final long SONG_MILLIS = 20000;
    static final long STREAM_MILLIS = 60000;

    private static HttpServer server;
    private static int listeners, peakListeners;
    /** Connected listeners by their address: SHOUTcast counts each address once as a unique listener. */
    private static final Map<String, Integer> listenerHosts = new HashMap<>();

    private ContentServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        s.createContext("/podcast/", ContentServer::serveFile);
        s.createContext("/audio/", ContentServer::serveFile);
        s.createContext("/radio/stream", ContentServer::serveStream);
        s.createContext("/radio/7.html", ContentServer::serveStatus);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static File root() {
        return new File(System.getProperty("contentserver.dir", "stubs/content-server"));
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root(), exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    /** The live stream: a WAV header of unknown length, then a tone sent in real time until the listener leaves. */
    private static void serveStream(HttpExchange exchange) throws IOException {
        String host = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (ContentServer.class) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenerHosts.merge(host, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader());
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            long sample = 0;
            byte[] chunk = new byte[SAMPLE_RATE / 5 * 2];
            while (System.currentTimeMillis() < end) {
                double freq = 220 * (1 + currentSong() % 4);
                for (int i = 0; i < chunk.length; i += 2, sample++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * freq * sample / SAMPLE_RATE));
                    chunk[i] = (byte) v;
                    chunk[i + 1] = (byte) (v >> 8);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(200);
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (ContentServer.class) {
                listeners--;
                listenerHosts.computeIfPresent(host, (h, n) -> n > 1 ? n - 1 : null);
            }
            exchange.close();
        }
    }

    private static byte[] wavHeader() {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }

    private static long currentSong() {
        return System.currentTimeMillis() / SONG_MILLIS;
    }

    /** SHOUTcast v1 status: current,status,peak,max,unique,bitrate,songtitle. */
    private static void serveStatus(HttpExchange exchange) throws IOException {
        List<String> songs = Files.readAllLines(new File(root(), "radio/songs.txt").toPath(), StandardCharsets.UTF_8);
        songs.removeIf(String::isEmpty);
        String song = songs.get((int) (currentSong() % songs.size()));
        String line;
        synchronized (ContentServer.class) {
            // The status field is always 1 here, whereas a real SHOUTcast v1 server reports 0 when
            // no source is connected.
            line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerHosts.size() + ","
                    + BITRATE_KBPS + "," + song;
        }
        String html = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>";
        send(exchange, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
