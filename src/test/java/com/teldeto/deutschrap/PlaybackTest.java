/*
 * Drives the three screen activities as a user would, by tapping rows, buttons, the seek bar and
 * menu items. It then checks the shared AudioService's state against the screens' views and the
 * foreground notification. Every action goes through a helper that calls Host.settle(), so
 * bound-service calls, started intents and posted UI updates have all landed before the
 * assertions. Time moves only through idle(), which advances the main looper's clock so the shadow
 * player progresses through the tracks Host decoded. setUp installs Host before any screen is
 * built and keeps the single service instance the screens bind to.
 */
package com.teldeto.deutschrap;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static com.teldeto.deutschrap.AudioService.PlaybackState.Paused;
import static com.teldeto.deutschrap.AudioService.PlaybackState.Playing;
import static com.teldeto.deutschrap.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through the screens' rows, music controls and options menu, driving the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The same instance the screens bind to, so its state is what the screens act on.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.install();
        service = Host.service(AudioService.class);
    }

    @Test
    public void tappedRowPlaysAndTheControlsDriveIt() throws Exception {
        // Each pass opens one screen, plays its first row and tears the screen down before the
        // next pass.
        for (String name : new String[]{"Audio374911", "Audio374970", "Audio375048"}) {
            ActivityController<? extends Activity> screen = open(name);
            Activity a = screen.get();
            tapRow(a, 0);
            assertEquals(name, Playing, service.getState());
            assertEquals(name, title(a, 0), text(a, R.id.track_title));
            // The expected total assumes the first row's track decodes to about two seconds.
            assertEquals(name, "0:02", text(a, R.id.time_total));
            // the foreground notification shows what plays; its tap opens the owning screen
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertTrue(name, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains(title(a, 0)));
            assertEquals("Audio manager", ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotificationChannel(notification.getChannelId()).getName());
            // The saved intent is the one the PendingIntent was built from; its component must be
            // the screen that started playback.
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(a.getClass().getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("fromNotification", false));

            idle(1000);
            SeekBar bar = a.findViewById(R.id.seekbar);
            // Progress is in milliseconds; the 100 ms band tolerates a little extra playback
            // beyond the one-second idle.
            assertTrue(name + " " + bar.getProgress(), bar.getProgress() >= 1000 && bar.getProgress() < 1100);
            assertEquals("0:01", text(a, R.id.time_current));

            click(a, R.id.pause);
            // The position is taken before a second idle while paused; resuming within 500 ms of
            // it shows that paused time was not counted and playback did not restart from zero.
            int pausedAt = service.getCurrentPosition();
            assertEquals(Paused, service.getState());
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            idle(1000);
            click(a, R.id.play);
            assertEquals(name, Playing, service.getState());
            int resumedAt = service.getCurrentPosition();
            assertTrue("resumes, not restarts: " + resumedAt, resumedAt >= pausedAt && resumedAt < pausedAt + 500);

            click(a, R.id.next);
            assertEquals(name, title(a, 1), text(a, R.id.track_title));
            click(a, R.id.prev);
            assertEquals(name, title(a, 0), text(a, R.id.track_title));
            assertEquals(Playing, service.getState());

            // The listener is called directly with fromUser true, as a drag would call it; 1500 ms
            // shows as 0:01 because the format drops the partial second.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
            Host.settle();
            assertEquals(name, 1500, service.getCurrentPosition());
            assertEquals("0:01", text(a, R.id.time_current));

            shadowOf(a).clickMenuItem(R.id.stop);
            Host.settle();
            assertEquals(name, Stopped, service.getState());
            assertEquals("", text(a, R.id.track_title));
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            // Destroying the screen and settling lets it unbind before the next screen opens.
            screen.pause().stop().destroy();
            Host.settle();
        }
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() throws Exception {
        Activity a = open("Audio374970").get();
        Playlist list = service.getPlaylist();
        // Index of the last row, used to test the end of the list under each repeat mode.
        int last = list.size() - 1;

        menu(a, R.id.repeat_mode_off);
        tapRow(a, last);
        // With repeat off, finishing the last track stops playback.
        playToEnd();
        assertEquals(Stopped, service.getState());

        menu(a, R.id.repeat_mode_single);
        tapRow(a, 0);
        playToEnd();
        assertEquals(Playing, service.getState());
        assertEquals(title(a, 0), text(a, R.id.track_title));
        // Repeat single restarts the same track, so the position is back near zero.
        assertTrue(service.getCurrentPosition() < 500);

        menu(a, R.id.repeat_mode_all);
        tapRow(a, last);
        playToEnd();
        // Repeat all wraps from the last track to the first.
        assertEquals(title(a, 0), text(a, R.id.track_title));

        // under shuffle each finished track is followed by the list's next in its shuffled order
        menu(a, R.id.shuffle_mode_on);
        menu(a, R.id.repeat_mode_off);
        for (int row = 0; row <= last; row++) {
            tapRow(a, row);
            // The expected successor is found on the service's own playlist by a manual next,
            // which previous then undoes so the service's own advance starts from the same place.
            // With repeat off, both a manual next and a completion are refused at the end, so more
            // also predicts whether playback stops.
            boolean more = list.next(Playlist.AdvanceCause.MANUAL);
            int expected = list.getCurrentIndex();
            if (more) {
                list.previous();
            }
            playToEnd();
            assertEquals(more ? Playing : Stopped, service.getState());
            if (more) {
                assertEquals(title(a, expected), service.getNowPlayingText());
            }
        }
    }

    @Test
    public void theLiveStreamPlaysAsAStream() throws Exception {
        Activity a = open("Audio375048").get();
        tapRow(a, 0);
        // Row 0 is a file, so streaming starts false and turns on only for the live row.
        assertFalse(service.isStreaming());
        tapRow(a, 1);
        assertEquals(Playing, service.getState());
        assertEquals(title(a, 1), text(a, R.id.track_title));
        assertTrue(service.isStreaming());
        // A stream reports -1, which the total shows as 0:00, while its current time still counts
        // up.
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(a, R.id.time_total));
        idle(2000);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithItsErrorShown() throws Exception {
        Activity a = open("Audio374970").get();
        // The shadow player throws on this exact data source, built from the playlist URL as the
        // player builds it, so only row 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getUrl(1)), new IOException());
        // Row 0 plays first, so the failure hits a service that is already in the foreground.
        tapRow(a, 0);
        tapRow(a, 1);
        assertEquals(Stopped, service.getState());
        assertEquals("Unable to play " + title(a, 1), text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // The failed track takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // A working row still plays afterwards, so the error leaves nothing stuck.
        tapRow(a, 0);
        assertEquals(Playing, service.getState());
        assertEquals(title(a, 0), text(a, R.id.track_title));
    }

    @Test
    public void aSecondScreenSeesTheFirstListAsNotItsOwn() throws Exception {
        Activity first = open("Audio374911").get();
        tapRow(first, 0);
        Playlist playing = service.getPlaylist();
        Activity second = open("Audio374970").get();
        // The second screen's list is not the one the service holds, so it shows no track.
        assertEquals("No track", text(second, R.id.track_title));

        // Pausing and resuming the first list must not reach the second screen's controls.
        click(first, R.id.pause);
        click(first, R.id.play);
        idle(1000);
        assertEquals("No track", text(second, R.id.track_title));
        assertEquals(View.GONE, second.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((SeekBar) second.findViewById(R.id.seekbar)).getProgress());

        // its next button moves only its own selection
        click(second, R.id.next);
        // The service keeps the same playlist object and the same track after the second screen's
        // next.
        assertSame(playing, service.getPlaylist());
        assertEquals(title(first, 0), service.getNowPlayingText());
        assertEquals(Playing, service.getState());
    }

    @Test
    public void aScreenLeftAndReturnedToShowsWhatHappenedMeanwhile() throws Exception {
        String[] names = {"Audio374911", "Audio374970", "Audio375048"};
        for (int i = 0; i < names.length; i++) {
            ActivityController<? extends Activity> screen = open(names[i]);
            // The other screen is the next name round the array; index 2, for example, pairs with
            // index 0.
            Activity other = open(names[(i + 1) % names.length]).get();
            Activity a = screen.get();
            // another list took over while this screen was away: its controls do not tick along
            tapRow(a, 0);
            // Pause and stop send this screen to the background before the other list takes over;
            // restart, start and resume bring it back.
            screen.pause().stop();
            tapRow(other, 0);
            screen.restart().start().resume();
            Host.settle();
            // Two seconds pass after the return, so a screen that followed the other list would
            // now show 0:02.
            idle(2000);
            assertEquals(names[i], "0:00", text(a, R.id.time_current));
            assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
            // its paused list was stopped while it was away: the time no longer blinks
            tapRow(a, 0);
            click(a, R.id.pause);
            screen.pause().stop();
            menu(other, R.id.stop);
            screen.restart().start().resume();
            Host.settle();
            // Checking at three half-second steps catches the time if it is hidden at any one of
            // them.
            for (int tick = 0; tick < 3; tick++) {
                idle(500);
                assertEquals(names[i], View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
            }
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void autoplayLoadsAListTheServiceDoesNotHold() throws Exception {
        Activity owner = open("Audio375048").get();
        // The id and row 3's title of the owner's list, captured before another screen takes over
        // the service.
        String id = service.getPlaylist().id;
        String title = title(owner, 3);
        Activity other = open("Audio374970").get();
        // After this tap the service holds another screen's list, so the PLAY below names a list
        // it does not hold.
        tapRow(other, 0);

        Context app = RuntimeEnvironment.getApplication();
        Intent play = new Intent("com.teldeto.deutschrap.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.teldeto.deutschrap.extra.TRACK_INDEX", 3);
        play.putExtra("com.teldeto.deutschrap.extra.PLAYER_TYPE", 0);
        play.putExtra("com.teldeto.deutschrap.extra.PLAYLIST_ID", id);
        play.putExtra("com.teldeto.deutschrap.extra.PLAYLIST_MANAGER_PREFIX", Audio375048_PlaylistManager.getActionPrefix());
        play.putExtra("com.teldeto.deutschrap.extra.TITLE", title);
        // Carries a PendingIntent that starts the owner's playlist manager on its playlist file.
        play.putExtra("com.teldeto.deutschrap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio375048_PlaylistManager.createLoadIntent(app, "Audio375048_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // Sending the PendingIntent queues a started-service intent rather than a bind, so
        // settle() delivers it to the live service's onStartCommand.
        PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        Host.settle();
        // The service ends up holding the owner's list and playing its row 3.
        assertEquals(id, service.getPlaylist().id);
        assertEquals(Playing, service.getState());
        assertEquals(title, service.getNowPlayingText());
    }

    private static ActivityController<? extends Activity> open(String name) throws Exception {
        // setup() takes the screen through create, start and resume and makes it visible; settling
        // then lets its bind and any work it queued finish.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName("com.teldeto.deutschrap." + name).asSubclass(Activity.class)).setup();
        Host.settle();
        return screen;
    }

    private static void tapRow(Activity a, int row) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler);
        // Scrolling alone does not lay out the list here, so the decor view is measured and laid
        // out at the display size; without that the row's holder would not exist.
        list.scrollToPosition(row);
        DisplayMetrics display = a.getResources().getDisplayMetrics();
        View window = a.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, display.widthPixels, display.heightPixels);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.settle();
    }

    private static String title(Activity a, int row) {
        // Titles come from the adapter's items, so the assertions compare against data rather than
        // against view text.
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row).title;
    }

    private static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        Host.settle();
    }

    private static void menu(Activity a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        Host.settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) throws Exception {
        // Advances the main looper's clock by ms and runs every task that falls due, then settles
        // whatever those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle();
    }

    /** Lets the current track play out, and the next one start if any. */
    private void playToEnd() throws Exception {
        // Idles the remaining time plus 50 ms, for example 2000 - 1200 + 50 = 850 ms, so the
        // completion fires and any next track starts.
        idle(service.getDuration() - service.getCurrentPosition() + 50);
    }
}
