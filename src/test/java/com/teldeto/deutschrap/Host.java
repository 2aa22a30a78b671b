/*
 * Stands in for the Android plumbing the tests need. install() resets per-test static state,
 * points Robolectric's DataSource and ShadowMediaPlayer hooks at decode(), and wires bindService
 * to the instances kept in services. settle() is called after each test action to drain the main
 * looper and the started-service queue. Every audio source, whether a descriptor, a file path or a
 * content-server URL, is decoded once as WAV and stored by register() under the key the player
 * later asks for. install() must run before any activity or service is built, because its bindings
 * use service() instances created there.
 */
package com.teldeto.deutschrap;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android that Robolectric doesn't, for the tests and the start: delivers started-service
 * intents to one live instance of each service class, connects bindService to those instances' binders, tells
 * the media shadows what a device's decoder would find in a WAV data source, and starts the content server.
 */
public final class Host {
    /**
     * One instance per service class, created lazily by service() and shared by bindings,
     * started-service delivery and the tests' own calls; install() clears it so a test never sees
     * the previous test's instances.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Decoded WAV info keyed by the data-source string, which is a URL, a path, or a descriptor
     * string with its offset appended; mediaInfo() looks here before opening the key itself.
     */
    private static final Map<String, Wav> decoded = new ConcurrentHashMap<>();
    /**
     * Start id handed to onStartCommand, incremented before use so the first delivery gets 1;
     * install() does not reset it.
     */
    private static int startId;

    private Host() {
    }

    /** Sets up the host for the current test's application; call it before the first activity is built. */
    public static void install() throws Exception {
        // one server per JVM, whatever sandbox class loader this class was loaded by
        ClassLoader.getSystemClassLoader().loadClass(ContentServer.class.getName()).getMethod("start").invoke(null);
        Application app = RuntimeEnvironment.getApplication();
        // Both maps are emptied per test, because a cached service was built for the previous
        // test's application.
        services.clear();
        decoded.clear();
        // the support library's LocalBroadcastManager is a static singleton that outlives a test in the reused
        // sandbox, with the last test's receivers (those of its services too): each test gets a fresh one
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the static field null, the library's getInstance builds a new manager on its next
        // call.
        broadcasts.set(null, null);
        // an asset or a file opened by descriptor is keyed as Robolectric keys it: the descriptor, then the offset
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // For example, a descriptor at offset 44 yields its toString() followed by "44", so
            // one file opened at two offsets gets two keys.
            String key = fd.toString() + offset;
            // Decoding here, while the descriptor is open, lets mediaInfo() find the entry in
            // decoded instead of trying to open the key as a file path.
            register(key, readFd(fd, offset));
            return key;
        });
        // From here on, every data source set on a shadow player is sized by mediaInfo().
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        // listFiles() returns null when the audio directory is missing, which the loop below
        // treats as no files.
        File[] remote = new File(ContentServer.root(), "audio").listFiles();
        for (File file : remote != null ? remote : new File[0]) {
            try (InputStream in = new FileInputStream(file)) {
                // Registering each served file under the exact URL the app plays lets metadata
                // lookups and player sizing skip the HTTP round trip.
                register("http://localhost:" + ContentServer.PORT + "/audio/" + file.getName(), decode(in));
            }
        }
        // the screens bind AudioService with START or PLAY, and AudioCacheService with no action
        bindable(app, AudioService.class, "com.teldeto.deutschrap.audio.action.START",
                "com.teldeto.deutschrap.audio.action.PLAY");
        // The cast passes a one-element array holding null, so bindable() registers one intent
        // with no action; a bare null would be a null varargs array and the loop would throw.
        bindable(app, AudioCacheService.class, (String) null);
        // Robolectric queues a bound intent as if it were started; Android starts nothing on a bind
        Field started = ShadowInstrumentation.class.getDeclaredField("startedServices");
        started.setAccessible(true);
        // The replacement list keeps every other add, so started services still queue for settle()
        // to deliver.
        started.set(shadowOf(ShadowInstrumentation.getInstrumentation()), new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                // The current call stack shows whether the add comes from a bind: any frame named
                // bindService marks it.
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    if (frame.getMethodName().equals("bindService")) {
                        // Returning false leaves the intent unqueued, so settle() never turns a
                        // bind into an onStartCommand call.
                        return false;
                    }
                }
                return super.add(intent);
            }
        });
    }

    /**
     * For each action, registers an intent that matches the screens' bind by action and component
     * and answers it with the live instance's binder; onBind runs once here, and its binder is
     * reused for every later bind of that intent.
     */
    private static void bindable(Application app, Class<? extends Service> cls, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(cls).onBind(intent));
        }
    }

    /** The one live instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        // The instance is created and onCreate run on first use only; the unchecked cast holds
        // because each key class maps to an instance built from that same class.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /**
     * Runs the main looper, delivers started-service intents and waits for service workers and AsyncTasks
     * until nothing has been pending for a moment, or until the timeout.
     */
    public static void settle() throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Hard limit of ten seconds; on timeout the method returns without an error.
        long end = System.currentTimeMillis() + 10000;
        // Stops after five consecutive passes with nothing pending, about a tenth of a second
        // given the 20 ms sleep, so work that starts a little late is still caught.
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            // The update clause runs after each delivery, so any delivered intent marks the pass
            // busy; delivering one can queue more, which this loop also drains.
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; busy = true) {
                deliver(intent);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A background looper counts only while its thread is alive, since a dead thread's
                // queue never drains; the main looper is checked below, after the deliveries.
                busy |= looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle();
            }
            // AsyncTask work counts both while it runs and while it is still queued, and the main
            // looper is checked again because deliveries may have posted to it.
            busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            // The pause gives service workers and AsyncTasks time to run between checks.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Intent intent) throws ClassNotFoundException {
        // The intent must carry a component; its class name picks the live instance.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        service(cls).onStartCommand(intent, 0, ++startId);
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String key = keyOf(source);
        Wav wav = decoded.get(key);
        if (wav == null) {
            // An unregistered key is opened directly: an http key as a URL stream, a key with a
            // file: scheme by the path after the five-character prefix, anything else as a plain
            // path.
            try (InputStream in = key.startsWith("http") ? new URL(key).openStream()
                    : new FileInputStream(key.startsWith("file:") ? key.substring(5) : key)) {
                wav = decode(in);
            } catch (IOException e) {
                // An unreadable source yields no media info.
                return null;
            }
        }
        if (wav == null) {
            // A source that is not RIFF also yields no media info.
            return null;
        }
        // Registering caches the decode and publishes its tags, so the next lookup and the
        // metadata retriever see the same result.
        register(key, wav);
        // a live stream has no length: it ends when the station stops sending
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(
                wav.durationMs < 0 ? (int) ContentServer.STREAM_MILLIS : wav.durationMs, 0);
        // The constructor's length drives how long the shadow player plays; the reported duration
        // is set back to -1 for a stream, which is what getDuration() then returns.
        info.duration = wav.durationMs;
        return info;
    }

    private static String keyOf(DataSource source) {
        try {
            // DataSource keeps the key in a private field, so it is read by reflection; any
            // reflective failure surfaces as an unchecked exception.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records what a decoder found under this data source key, for the player and the metadata retriever. */
    private static void register(String key, Wav wav) {
        // A failed or non-WAV decode records nothing, so the retriever has no metadata for that
        // key.
        if (wav == null) {
            return;
        }
        decoded.put(key, wav);
        for (Map.Entry<Integer, String> tag : wav.tags.entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(key, tag.getKey(), tag.getValue());
        }
        // A stream's -1 is not published as a duration.
        if (wav.durationMs >= 0) {
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(wav.durationMs));
        }
    }

    private static Wav readFd(FileDescriptor fd, long offset) {
        try {
            // positional reads leave the descriptor's own position alone; the stream is not closed, as that
            // would close the app's descriptor
            FileChannel channel = new FileInputStream(fd).getChannel();
            // The buffer spans from the offset to the end: a 1000-byte file at offset 44 gives a
            // 956-byte buffer.
            ByteBuffer buffer = ByteBuffer.allocate((int) (channel.size() - offset));
            // Positional reads repeat until the buffer is full or a read returns nothing more.
            while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) {
            }
            // Only the bytes actually read are decoded.
            return decode(new ByteArrayInputStream(buffer.array(), 0, buffer.position()));
        } catch (IOException e) {
            // A read error returns null, which register() ignores.
            return null;
        }
    }

    /** What a device's decoder reports for a WAV: its duration (-1 for a stream) and its LIST/INFO tags. */
    static Wav decode(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // The 12-byte RIFF header holds id, size and form type; only the id is compared, and input
        // shorter than 12 bytes throws EOFException to the caller.
        byte[] riff = new byte[12];
        data.readFully(riff);
        if (!new String(riff, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            return null;
        }
        Wav wav = new Wav();
        // Set by the fmt chunk; a data chunk's duration uses whichever fmt chunk came before it.
        int byteRate = 0;
        try {
            while (true) {
                String id = fourCc(data);
                // Chunk sizes are little-endian and unsigned, hence the byte reversal and the mask
                // to a long.
                long size = Integer.reverseBytes(data.readInt()) & 0xffffffffL;
                if (id.equals("data")) {
                    // An all-ones size marks a stream; otherwise, for example, 88200 data bytes at
                    // a byte rate of 44100 give 2000 ms.
                    wav.durationMs = size == 0xffffffffL ? -1 : (int) (size * 1000 / byteRate);
                    if (wav.durationMs < 0) {
                        // A stream's data never ends, so parsing stops here; a stream's tags are
                        // found only if they come before its data chunk.
                        break;
                    }
                }
                // Chunks are padded to an even length, so a 7-byte chunk consumes 8 bytes.
                byte[] body = new byte[(int) (size + (size & 1))];
                data.readFully(body);
                // The view excludes the pad byte and reads little-endian.
                ByteBuffer chunk = ByteBuffer.wrap(body, 0, (int) size).order(ByteOrder.LITTLE_ENDIAN);
                if (id.equals("fmt ")) {
                    // The byte rate sits at offset 8 in fmt, after the format code, the channel
                    // count and the sample rate.
                    byteRate = chunk.getInt(8);
                } else if (id.equals("LIST") && new String(body, 0, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                    // Subchunks follow the four-byte INFO type, each as id, length and value, plus
                    // a pad byte when the length is odd.
                    for (int at = 4; at + 8 <= size; ) {
                        String tag = new String(body, at, 4, StandardCharsets.US_ASCII);
                        int length = chunk.getInt(at + 4);
                        // Values are read as UTF-8 with their NUL terminators and padding removed.
                        String value = new String(body, at + 8, length, StandardCharsets.UTF_8).replace("\0", "");
                        // Only these four INFO ids are kept; the others map to -1 and are skipped.
                        int key = tag.equals("INAM") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                                : tag.equals("IART") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                                : tag.equals("IPRD") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                                : tag.equals("ICRD") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
                        if (key >= 0) {
                            wav.tags.put(key, value);
                        }
                        // A 5-byte value, for example, advances 8 + 5 + 1 = 14 bytes.
                        at += 8 + length + (length & 1);
                    }
                }
            }
        } catch (EOFException e) {
            // the last chunk was read
        }
        // Input that ends inside a chunk also lands in the EOF handler, so whatever was parsed
        // before that point is returned.
        return wav;
    }

    private static String fourCc(DataInputStream data) throws IOException {
        byte[] id = new byte[4];
        data.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    static final class Wav {
        /**
         * Stays -1 both for a stream and when no data chunk was reached.
         */
        int durationMs = -1;
        /**
         * Keyed by MediaMetadataRetriever METADATA_KEY constants.
         */
        final Map<Integer, String> tags = new HashMap<>();
    }
}
