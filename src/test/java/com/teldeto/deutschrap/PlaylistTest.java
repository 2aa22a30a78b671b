/*
 * Exercises Playlist navigation by encoding moves and their results as short strings through
 * walk(), and saves and reloads a PlaylistFile in the app's files directory. It also drives each
 * screen's PlaylistManager service with intents that Host.settle() delivers. Each screen has its
 * own manager, so the managers are reached by class name and their static methods by reflection.
 * Listeners from ScreenTest.listen record what the managers report into heard and are closed after
 * each test.
 */
package com.teldeto.deutschrap;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playlist's rules and file, and the playlist managers' status and settings. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String[] SCREENS = {"Audio374911", "Audio374970", "Audio375048"};
    /**
     * Prefix of every PlaylistManager extra; the part name followed by _RES_ID, or FILENAME, comes
     * after it.
     */
    private static final String EXTRA = "com.teldeto.deutschrap.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * What the current screen's listener recorded, compared as status and detail joined by a
     * colon.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Handles returned by ScreenTest.listen, closed in tearDown so no listener outlives its test.
     */
    private final List<Object> opened = new ArrayList<>();

    @After
    public void tearDown() {
        ScreenTest.close(opened);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndTheCause() {
        Playlist p = playlist(3);
        // OFF stops at either end; ONE_TRACK plays a finished track again but a skip moves on; ALL_TRACKS wraps
        assertEquals("0x12xx", walk(p, "npnnnc"));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Starting at 2: previous goes to 1, a completion replays 1, next goes to 2, and the last
        // next is refused at the end.
        assertEquals("112x", walk(p, "pcnn"));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 2 a completion wraps to 0, and previous from 0 wraps to 2.
        assertEquals("02", walk(p, "cp"));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndPreviousRetracesIt() {
        Playlist p = playlist(6);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Seven nexts on six tracks give six indices, then a refusal.
        String played = walk(p, "nnnnnnn");
        assertEquals('x', played.charAt(6));
        // Leaving out the x, six distinct characters mean every index appeared exactly once.
        assertEquals(6, played.chars().distinct().count() - 1);
        // Previous retraces the first five in reverse and is refused at the start; for example,
        // 304152x gives 51403x.
        assertEquals(new StringBuilder(played.substring(0, 5)).reverse() + "x", walk(p, "pppppp"));
    }

    @Test
    public void playlistFileRoundTripsAndReportsMissingAndBrokenFiles() throws Exception {
        Playlist p = playlist(1);
        p.id = "Audio374911/playlist_1";
        p.name = "Name";
        // A second item of live type, so the round trip covers a track type other than ASSET.
        p.items.add(new AudioItem("Live", null, "http://localhost/s", TrackType.LIVE));
        p.items.get(0).composer = "Composer";
        new Playlist.PlaylistFile(p).save(app, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p.json");
        Playlist loaded = file.getPlaylist(app);
        assertTrue(loaded.matchesExactly(p));
        // Index 1 is the live item, after the T0 asset from playlist(1).
        assertEquals(Arrays.asList("Name", "Composer", TrackType.LIVE),
                Arrays.asList(loaded.name, loaded.getItem(0).composer, loaded.getItem(1).trackType));
        // The loaded file records when it was saved, checked here to within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() - file.lastModified) < 60000);
        try {
            new Playlist.PlaylistFile().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Valid JSON of the wrong shape, so load returns normally and flags the failure instead.
        write("broken.json", "{\"items\": 3}");
        file.load(app, "broken.json");
        assertTrue(file.hasFailed());
        assertFalse(Playlist.isExpandable(app, R.array.activity_000_classes, R.array.activity_000_classes));
    }

    @Test
    public void expansionKeepsTheShellsSettingsAndACancelledOneLeavesOneStatus() throws Exception {
        // Host routes the managers' started intents to single instances that settle() delivers to.
        Host.install();
        for (String screen : SCREENS) {
            Playlist shell = shell(screen);
            // Hands the shell to the manager as a screen would before EXPAND.
            manager(screen).getDeclaredMethod("setLoadedPlaylist", Playlist.class).invoke(null, shell);
            app.startService(expandIntent(screen));
            Host.settle();
            Playlist expanded = (Playlist) manager(screen).getDeclaredMethod("getLoadedPlaylist").invoke(null);
            // Expansion fills the shell from the screen's resource arrays, while the asserted id,
            // owner and modes stay those of the shell.
            assertEquals(4, expanded.size());
            assertEquals(Arrays.asList(shell.id, shell.ownerClassName, Playlist.PlaybackOrder.SHUFFLE,
                    Playlist.RepeatMode.ONE_TRACK, Playlist.ExpandMode.AUTOMATIC),
                    Arrays.asList(expanded.id, expanded.ownerClassName, expanded.playbackOrder, expanded.repeatMode,
                            expanded.expandMode));

            listen(screen);
            // CANCEL is queued ahead of EXPAND and settle() delivers both in order, so exactly one
            // cancelled status should be heard.
            app.startService(new Intent(prefix(screen) + "action.CANCEL", null, app, manager(screen)));
            app.startService(expandIntent(screen));
            Host.settle();
            assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING"), heard);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(screen));
        }
    }

    @Test
    public void failedLoadLeavesNoLoadingStored() throws Exception {
        Host.install();
        for (String screen : SCREENS) {
            listen(screen);
            // A file that does not parse, under the name the LOAD extra gives.
            write(screen + "_playlist.json", "not a playlist");
            Intent load = new Intent(prefix(screen) + "action.LOAD", null, app, manager(screen));
            load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
            app.startService(load);
            Host.settle();
            // One failure broadcast, and the stored status is the error rather than a loading
            // state.
            assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);
            assertEquals(PlaylistStatus.ERROR_LOADING, status(screen));
        }
    }

    @Test
    public void timeShowsAsMinutesAndSecondsAndTheBlinkTimerTicksOnceAPeriod() {
        // Minutes and seconds with the remainder dropped, so 61999 ms shows as 1:01.
        assertEquals(Arrays.asList("0:00", "0:05", "1:01", "10:00"), Arrays.asList(TimeFormatter.format(0),
                TimeFormatter.format(5000), TimeFormatter.format(61999), TimeFormatter.format(600000)));
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // Starting twice must not double the schedule, or the count after one second would exceed
        // two.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
        timer.stop();
        // After stop, no more ticks arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }

    /** Moves through the list (n next, c a finished track, p previous): the index after each move, x where refused. */
    private static String walk(Playlist p, String moves) {
        StringBuilder at = new StringBuilder();
        for (char move : moves.toCharArray()) {
            // Any move other than p or n counts as a completion.
            boolean moved = move == 'p' ? p.previous()
                    : p.next(move == 'n' ? Playlist.AdvanceCause.MANUAL : Playlist.AdvanceCause.COMPLETED);
            at.append(moved ? String.valueOf(p.getCurrentIndex()) : "x");
        }
        return at.toString();
    }

    private static Playlist playlist(int size) {
        Playlist p = new Playlist();
        for (int i = 0; i < size; i++) {
            p.items.add(new AudioItem("T" + i, null, "t" + i + ".wav", TrackType.ASSET));
        }
        return p;
    }

    /** The empty list a screen hands its manager before EXPAND, with settings of its own. */
    private static Playlist shell(String screen) {
        // The settings are set explicitly on the builder, so the expanded list can be compared
        // against them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen + "/playlist_test", null);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.ownerClassName = "com.teldeto.deutschrap." + screen;
        return builder.build();
    }

    private Intent expandIntent(String screen) throws Exception {
        Intent intent = new Intent(prefix(screen) + "action.EXPAND", null, app, manager(screen));
        for (String part : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For example, Audio374911_track_files for FILES and Audio374911_track_types for
            // TRACK_TYPES; getIdentifier returns 0 for a missing array.
            String array = screen + "_track_" + (part.equals("TRACK_TYPES") ? "types" : part.toLowerCase());
            intent.putExtra(EXTRA + part + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        return intent;
    }

    private static String prefix(String screen) {
        // For example com.teldeto.deutschrap.Audio374911.PlaylistManager., to which action.EXPAND
        // and the other action names are appended.
        return "com.teldeto.deutschrap." + screen + ".PlaylistManager.";
    }

    private static Class<?> manager(String screen) throws Exception {
        return Class.forName("com.teldeto.deutschrap." + screen + "_PlaylistManager");
    }

    private PlaylistStatus status(String screen) throws Exception {
        // readStatus is static and takes a ContextWrapper, which the Application is.
        return (PlaylistStatus) manager(screen).getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app);
    }

    private void listen(String screen) {
        heard.clear();
        // Clearing first means each screen's assertions see only its own messages.
        opened.add(ScreenTest.listen(screen, heard));
    }

    private void write(String name, String text) throws Exception {
        // Mode 0 is private mode; the file lands where PlaylistFile.load finds it by name.
        try (OutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
