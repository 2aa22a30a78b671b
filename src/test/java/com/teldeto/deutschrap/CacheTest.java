/*
 * Drives AudioCacheService through its start intents and local broadcasts under Robolectric. Host
 * installs the app's services, and settle lets the background work finish before each check.
 * Downloads come from a local server at localhost:8765, and files are compared with the copies
 * under ContentServer.root(). Each test starts with the static index registry cleared and, where
 * it needs one, the Audio374970 screen opened and settled.
 */
package com.teldeto.deutschrap;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache: AudioCacheService's DOWNLOAD, CANCEL and DELETE with FileDownloader, FileDeleteTask and the
 * index services, as Audio374970 (the screen with a remote track) joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Served from ContentServer.root() as audio/mixtape_track.wav, which the first test compares
     * byte for byte.
     */
    private static final String TRACK = "http://localhost:8765/audio/mixtape_track.wav";
    /**
     * Prefixes of the service's start actions, its broadcasts and its extras; send and the tests
     * append the names.
     */
    private static final String ACTION = "com.teldeto.deutschrap.AudioCache.action.";
    private static final String BROADCAST = "com.teldeto.deutschrap.AudioCache.broadcast.";
    private static final String EXTRA = "com.teldeto.deutschrap.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the service with an action such as DOWNLOAD, carrying the uri in the FROM_URI extra.
     */
    private void send(String action, String uri) {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
    }

    /** Collects the local broadcasts of these actions, running then on each after the receivers registered earlier. */
    private List<Intent> listen(Receiver then, String... actions) {
        // The receiver fills this list, so callers check it after Host.settle.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                // Runs after the intent is recorded, so then can read or change the service in the
                // middle of the operation being broadcast, as cancelStopsARunningDownload does.
                then.run(intent);
            }
        }, filter);
        return received;
    }

    private interface Receiver {
        void run(Intent intent);
    }

    /**
     * The notification posted under R.id.audio_download_notification, or null when none is shown.
     */
    private Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** The service's download notification was removed when it left the foreground. */
    private static void assertNotificationRemoved(AudioCacheService cache) {
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(shadowOf(cache).getNotificationShouldRemoved());
    }

    /** The index maps live in a static registry, which a new process (a new test) starts without. */
    @Before
    @After
    public void clearIndexRegistry() throws ReflectiveOperationException {
        // Nulls the private static caches field by reflection; running it both before and after
        // keeps any test from seeing maps left by another in the same JVM.
        Field caches = AudioCacheService.class.getDeclaredField("caches");
        caches.setAccessible(true);
        caches.set(null, null);
    }

    private ActivityController<Audio374970> openScreen() throws Exception {
        ActivityController<Audio374970> screen = Robolectric.buildActivity(Audio374970.class).setup();
        Host.settle();
        return screen;
    }

    @Test
    public void downloadIsShownCachedSavedAndLoadedAfterARestart() throws Exception {
        Host.install();
        // an older per-screen index, to be merged into audio_cache.dat
        AudioCacheMap recent = new AudioCacheMap(null);
        recent.setState("http://localhost:8765/audio/old.wav", CacheItem.CacheState.CANCELLED);
        AudioCacheMap.save(app, "Audio374970_cache.dat", recent);
        ActivityController<Audio374970> screen = openScreen();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(cache.isTracked("http://localhost:8765/audio/old.wav"));
        assertFalse(app.getFileStreamPath("Audio374970_cache.dat").exists());
        List<Notification> shown = new ArrayList<>();
        // Records the notification at each progress broadcast, so the last one shows the final
        // maximum.
        listen(intent -> shown.add(downloadNotification()), "com.teldeto.deutschrap.FileDownloader.broadcast.PROGRESS");

        send("DOWNLOAD", TRACK);
        Host.settle();
        File served = new File(ContentServer.root(), "audio/mixtape_track.wav");
        String path = cache.getFilePath(TRACK);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(path).toPath()));
        assertFalse(shown.isEmpty());
        // The progress maximum of the last notification equals the served file's byte length.
        assertEquals(served.length(), shown.get(shown.size() - 1).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNotificationRemoved(cache);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
        // The index was written to audio_cache.dat after the download.
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // a new process: a new service, no maps in memory, the index read back from its file
        screen.pause().stop().destroy();
        // onDestroy is called directly to end the service; then the registry is cleared and Host
        // installed again, so the next service finds nothing in memory.
        cache.onDestroy();
        Host.settle();
        clearIndexRegistry();
        Host.install();
        openScreen();
        AudioCacheService restarted = Host.service(AudioCacheService.class);
        // A different instance proves that the index was read back from audio_cache.dat, with the
        // same file path and the merged old entry.
        assertNotSame(cache, restarted);
        assertTrue(restarted.isCached(TRACK));
        assertEquals(path, restarted.getFilePath(TRACK));
        assertTrue(restarted.isTracked("http://localhost:8765/audio/old.wav"));
    }

    @Test
    public void downloadFromBeforeAScreenBoundStaysInTheIndex() throws Exception {
        Host.install();
        // The download runs before any screen exists, so the screen's later sync must keep the
        // entry.
        send("DOWNLOAD", TRACK);
        Host.settle();
        openScreen();
        assertTrue(Host.service(AudioCacheService.class).isCached(TRACK));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAlsoWhenAlreadyCached() throws Exception {
        Host.install();
        Audio374970 screen = openScreen().get();
        // Menu item id 1 in group 11, which the screen's onContextItemSelected handles as download
        // and play, as the checks below show.
        RoboMenuItem downloadAndPlay = new RoboMenuItem(1);
        downloadAndPlay.setGroupId(11);
        List<Intent> alreadyCached = listen(intent -> { }, BROADCAST + "ALREADY_IN_CACHE");

        screen.onContextItemSelected(downloadAndPlay);
        Host.settle();
        AudioService player = Host.service(AudioService.class);
        String path = Host.service(AudioCacheService.class).getFilePath(TRACK);
        assertTrue(new File(path).exists());
        assertEquals(TRACK, player.getCurrentItem().url);
        assertEquals(DataSource.toDataSource(path), dataSource(player));
        // The first request downloads, so no ALREADY_IN_CACHE is sent, and the player's data
        // source is the cached file path rather than the url.
        assertTrue(alreadyCached.isEmpty());

        // Playback is stopped through the player's own stop action, so the second request has to
        // start it again.
        app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
        Host.settle();
        screen.onContextItemSelected(downloadAndPlay);
        Host.settle();
        // The second request finds the file cached: one ALREADY_IN_CACHE broadcast, and playback
        // again from the local path.
        assertEquals(1, alreadyCached.size());
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(path), dataSource(player));
        assertNotificationRemoved(Host.service(AudioCacheService.class));
    }

    private static DataSource dataSource(AudioService service) throws ReflectiveOperationException {
        // Reads the private player field by reflection and asks its Robolectric shadow for the
        // data source set on it.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(service)).getDataSource();
    }

    @Test
    public void htmlReplyIsRefusedWithAnError() throws Exception {
        Host.install();
        // An HTML page served under /radio, which the service must refuse as audio.
        String page = "http://localhost:8765/radio/7.html";
        List<Intent> errors = listen(intent -> { }, BROADCAST + "ERROR");
        send("DOWNLOAD", page);
        Host.settle();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(1, errors.size());
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isCached(page));
        // getFilePath still yields a path for an errored entry; only the file at that path is
        // absent.
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertNotificationRemoved(cache);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Host.install();
        String stream = "http://localhost:8765/radio/stream";
        // Fetched before the download so that the receiver below can cancel through it at the
        // first PROGRESS broadcast.
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // the station sends for a minute: cancelled at its first progress report
        listen(intent -> cache.cancelDownload(stream), "com.teldeto.deutschrap.FileDownloader.broadcast.PROGRESS");
        long start = System.currentTimeMillis();
        send("DOWNLOAD", stream);
        Host.settle();
        // A run under 10 seconds shows that the download stopped early rather than running to the
        // stream's end.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(stream).state);
        assertFalse(new File(cache.getFilePath(stream)).exists());
        // Neither the finished file nor the file with ".part" appended is left behind.
        assertFalse(new File(cache.getFilePath(stream) + ".part").exists());
        assertNotificationRemoved(cache);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        Host.install();
        send("DOWNLOAD", TRACK);
        Host.settle();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String path = cache.getFilePath(TRACK);
        assertTrue(new File(path).exists());
        // Registered after the download, so only the broadcast from DELETE is counted.
        List<Intent> deleted = listen(intent -> { }, BROADCAST + "DELETED");

        send("DELETE", TRACK);
        Host.settle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TRACK));
        // After DELETE the entry is kept but reset to READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(TRACK).state);
        assertEquals(1, deleted.size());
    }

    @Test
    public void screenSyncDropsTheCachedFlagOfAMissingFile() throws Exception {
        Host.install();
        ActivityController<Audio374970> screen = openScreen();
        send("DOWNLOAD", TRACK);
        Host.settle();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(cache.isCached(TRACK));

        // The cached file is removed behind the service's back; the pause-to-resume cycle makes
        // the screen sync with the index.
        assertTrue(new File(cache.getFilePath(TRACK)).delete());
        screen.pause().stop().start().resume();
        Host.settle();
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void changeMadeWhileTheIndexIsSavedCountsAsUnsaved() throws Exception {
        Host.install();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Makes audio_cache.dat the current index, which is the one SAVE_CACHE saves and the map
        // changed below.
        cache.setCurrentFile("audio_cache.dat");
        Host.settle();
        List<Intent> saved = listen(intent -> { }, BROADCAST + "SAVED");
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class);
        // onStartCommand is called directly with start id 1 so the save begins now; the 5 ms sleep
        // gives it time to start before the entry is changed.
        cache.onStartCommand(save, 0, 1);
        Thread.sleep(5);
        AudioCacheService.getCacheMap("audio_cache.dat").setState(TRACK, CacheItem.CacheState.CANCELLED);
        Host.settle();
        // One SAVED broadcast for the first save, which ran alongside the change.
        assertEquals(1, saved.size());

        // With ONLY_IF_CHANGED the save runs again and broadcasts a second SAVED, so the change
        // made mid-save still counted as unsaved.
        app.startService(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.settle();
        assertEquals(2, saved.size());
    }

    @Test
    public void indexOfAFileNotCurrentCanBeLoadedAgain() throws Exception {
        Host.install();
        Host.service(AudioCacheService.class).setCurrentFile("audio_cache.dat");
        Host.settle();
        Intent load = new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "Audio374911_cache.dat");
        // The same non-current file is stored and loaded twice, first with CANCELLED and then with
        // ERROR; each load must show the newly stored state, not the map from the earlier load.
        for (CacheItem.CacheState state : new CacheItem.CacheState[] {CacheItem.CacheState.CANCELLED, CacheItem.CacheState.ERROR}) {
            AudioCacheMap stored = new AudioCacheMap(null);
            stored.setState(TRACK, state);
            AudioCacheMap.save(app, "Audio374911_cache.dat", stored);
            app.startService(load);
            Host.settle();
            assertEquals(state, AudioCacheService.getCacheMap("Audio374911_cache.dat").getState(TRACK));
        }
    }
}
