/*
 * Opens each playlist screen under Robolectric, fires the track-info entry of a row's context menu
 * and checks the dialog it shows. The tests cover tags read from a bundled asset, a live stream's
 * SHOUTcast status line and fallbacks when tags or the server are missing, and they check that the
 * dialog comes back after the activity is recreated. Every test first calls Host.install, and
 * calls Host.settle after each step whose outcome it then reads. The helpers pick a row's
 * AudioItem from the adapter, and tests edit its fields before selecting the row. The newest
 * dialog is always read through ShadowDialog.getLatestDialog.
 */
package com.teldeto.deutschrap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The track-info dialog of the three screens: row context menu, group 6. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio374911.class, Audio374970.class, Audio375048.class);

    @Test
    public void bundledAssetShowsItsTagsAndSurvivesRecreation() throws Exception {
        Host.install();
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            AudioItem item = item(controller.get(), 0);
            // The expected tags come from decoding the same asset the row points at, so the test
            // holds no fixed tag values.
            Map<Integer, String> tags = Host.decode(controller.get().getAssets().open(item.url)).tags;
            for (int round = 0; round < 2; round++) {
                // Round 0 opens the dialog from the menu. Round 1 recreates the activity and
                // checks that the dialog brought back, a new instance, still holds the same text;
                // this relies on ShadowManagedDialogs letting the framework save and restore it.
                Dialog dialog = round == 0 ? trackInfo(controller.get(), 0) : recreate(controller);
                String where = screen.getSimpleName() + " round " + round;
                assertEquals(where, tags.get(MediaMetadataRetriever.METADATA_KEY_TITLE), text(dialog, R.id.title_text));
                assertEquals(where, tags.get(MediaMetadataRetriever.METADATA_KEY_ARTIST), text(dialog, R.id.artist_text));
                assertEquals(where, tags.get(MediaMetadataRetriever.METADATA_KEY_ALBUM), text(dialog, R.id.album_text));
                assertEquals(where, tags.get(MediaMetadataRetriever.METADATA_KEY_YEAR), text(dialog, R.id.year_text));
                assertEquals(where, item.description, text(dialog, R.id.description_text));
                // A bundled asset is no live stream, so the SHOUTcast section must stay hidden.
                assertFalse(where, shown(dialog, R.id.shoutcast_heading));
            }
            // Each screen's activity is torn down before the next screen opens.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void lookupUnderWaySurvivesRecreation() throws Exception {
        Host.install();
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            AudioItem item = item(controller.get(), 0);
            // There is no Host.settle between picking the entry and recreating, so the recreation
            // can land while the lookup it started is still running. After settling, the new
            // activity's dialog must still carry the item's title with a visible artist heading.
            select(controller.get(), 0);
            controller.recreate();
            Host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(screen.getSimpleName(), dialog.isShowing());
            assertEquals(screen.getSimpleName(), item.title, text(dialog, R.id.title_text));
            assertTrue(screen.getSimpleName(), shown(dialog, R.id.artist_heading));
        }
    }

    @Test
    public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
        Host.install();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            // a server that takes the connection and never answers until it is closed
            try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                // Row 0 now points at a server that accepts the connection but never answers, so
                // the progress dialog stays up.
                liveAt(activity, server.getLocalPort());
                select(activity, 0);
                // At this point the newest dialog is the progress dialog shown while the lookup
                // waits.
                Dialog progress = ShadowDialog.getLatestDialog();
                progress.cancel();
            }
            // By now the server socket is closed by the try block, so a lookup that was not
            // dropped could end here and open a dialog.
            Host.settle();
            Dialog latest = ShadowDialog.getLatestDialog();
            assertFalse(screen.getSimpleName(), latest.isShowing());
            // A missing title view shows that the latest dialog is not a track-info dialog, so no
            // result arrived after the cancel.
            assertNull(screen.getSimpleName(), latest.findViewById(R.id.title_text));
        }
    }

    @Test
    public void liveStreamShowsTheStatusOfItsServer() throws Exception {
        Host.install();
        // The status line is read before and after the dialog opens, and the dialog must match one
        // of the two reads, since listener counts or the current song can change in between.
        String before = statusLine();
        Activity activity = open(Audio375048.class).get();
        // The assertion guards the assumption that row 1 of Audio375048 is a live stream.
        AudioItem live = item(activity, 1);
        assertTrue(live.trackType.isLiveStream());
        Dialog dialog = trackInfo(activity, 1);
        String title = text(dialog, R.id.title_text);
        String shoutcast = text(dialog, R.id.shoutcast_text);
        String separator = System.getProperty("line.separator");
        boolean matched = false;
        for (String line : new String[]{before, statusLine()}) {
            // The limit of 7 keeps commas of the song title inside f[6]. For example,
            // "3,1,7,32,2,128,A, B" gives f[0]=3 current listeners, f[4]=2 unique listeners,
            // f[5]=128 bitrate and f[6]="A, B".
            String[] f = line.split(",", 7);
            // The title view must hold the item title, a blank line and the song title, joined
            // with the platform line separator.
            matched |= title.equals(live.title + separator + separator + f[6])
                    && shoutcast.contains(activity.getString(R.string.metadata_current_listeners,
                    Integer.parseInt(f[0]), Integer.parseInt(f[4])))
                    && shoutcast.contains(activity.getString(R.string.metadata_bitrate, Integer.parseInt(f[5])));
        }
        assertTrue(title + " / " + shoutcast + " / " + before, matched);
        assertEquals(live.description, text(dialog, R.id.description_text));
    }

    @Test
    public void unansweredStreamShowsTheItemAndIsNotAskedAgain() throws Exception {
        Host.install();
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            int port;
            // The socket binds a free port and is closed again at once, so nothing listens on the
            // port when the lookup runs.
            try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            }
            AudioItem item = liveAt(controller.get(), port);
            Dialog dialog = trackInfo(controller.get(), 0);
            // With nothing listening, the dialog falls back to the item's own title and
            // description.
            assertOwnTitleAndDescriptionOnly(screen.getSimpleName(), dialog, item);
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.settle();
            // the bad stream is remembered across a recreation; the list is built anew
            controller.recreate();
            Host.settle();
            // The closed dialog must not reappear after recreation.
            assertFalse(screen.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
            // Row 0 must point at the port again, because recreation rebuilt the list.
            item = liveAt(controller.get(), port);
            // the server is up now: a second lookup would reach it
            try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
                Dialog again = trackInfo(controller.get(), 0);
                assertOwnTitleAndDescriptionOnly(screen.getSimpleName() + " again", again, item);
                // A repeated request would make accept return within 100 ms and fail the test. The
                // SocketTimeoutException is the expected outcome.
                server.setSoTimeout(100);
                server.accept();
                fail(screen.getSimpleName() + " asked the server again");
            } catch (SocketTimeoutException expected) {
                // no second request
            }
        }
    }

    @Test
    public void itemWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
        Host.install();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            AudioItem item = item(activity, 0);
            item.trackType = TrackType.REMOTE;
            // ContentServer serves untagged.wav from its audio folder, and the test treats this
            // file as carrying no tags.
            item.url = "http://localhost:" + ContentServer.PORT + "/audio/untagged.wav";
            assertOwnTitleAndDescriptionOnly(screen.getSimpleName(), trackInfo(activity, 0), item);
        }
    }

    @Test
    public void bundledAssetThatCannotBeOpenedEndsInToastOrFallback() throws Exception {
        Host.install();
        for (Class<? extends Activity> screen : SCREENS) {
            // Toasts are reset for each screen, so the toast check only sees one raised by this
            // screen.
            ShadowToast.reset();
            Activity activity = open(screen).get();
            AudioItem item = item(activity, 0);
            item.url = "missing.wav";
            Dialog dialog = trackInfo(activity, 0);
            // When the asset can't be opened, Audio374970 falls back to the item's own dialog,
            // while the other two screens show no dialog and a toast instead.
            if (screen == Audio374970.class) {
                assertOwnTitleAndDescriptionOnly(screen.getSimpleName(), dialog, item);
            } else {
                assertTrue(screen.getSimpleName(), !dialog.isShowing());
                assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void statusPageParsing() throws Exception {
        // Port 0 lets the system pick a free port. The handler returns whatever page[0] holds, so
        // each case sets it before starting its task.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String[] page = new String[1];
        server.createContext("/", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream";
            List<Object> got = new ArrayList<>();
            LiveStreamInfoTask.Listener listener = new LiveStreamInfoTask.Listener() {
                @Override
                public void onMetadata(StreamMetadata metadata) {
                    got.add(metadata);
                }

                @Override
                public void onError(String failed, int reason) {
                    got.add(failed + " " + reason);
                }
            };
            // This is a full seven-field line whose title holds commas. Every number must come
            // back in its field, and the title must come back whole from getSongTitle.
            page[0] = "<html><body>3,1,7,32,2,128,Artist, with commas - Song, Part 2</body></html>";
            new LiveStreamInfoTask(listener).execute(url);
            Host.settle();
            StreamMetadata m = (StreamMetadata) got.remove(0);
            assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128, "Artist, with commas - Song, Part 2"), Arrays.asList(
                    m.currentListeners, m.status, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate,
                    m.getSongTitle()));
            // One page must lead to exactly one callback.
            assertTrue(got.isEmpty());
            // A page without a status line must call onError with the URL and reason -3, then
            // onMetadata with null, in that order.
            page[0] = "<html><body>Not a status line</body></html>";
            new LiveStreamInfoTask(listener).execute(url);
            Host.settle();
            assertEquals(url + " -3", got.get(0));
            assertNull(got.get(1));
        } finally {
            server.stop(0);
        }
    }

    private static ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        // setup takes the activity through create, start, resume and visible, and settling
        // afterwards lets the list fill before rows are read.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Host.settle();
        return controller;
    }

    private static AudioItem item(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Tests change fields of the returned item to point the row at other content.
        return ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Makes row 0 a live stream of a server on this port. */
    private static AudioItem liveAt(Activity activity, int port) {
        AudioItem item = item(activity, 0);
        item.trackType = TrackType.LIVE;
        item.url = "http://127.0.0.1:" + port + "/radio/stream";
        return item;
    }

    private static Dialog trackInfo(Activity activity, int row) throws Exception {
        select(activity, row);
        Host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the row's context menu as a long press does and picks its track-info entry. */
    private static void select(Activity activity, int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // ContextMenuBuilder is an internal framework class, so it is built by reflection, and
        // createContextMenu fills it as a long press would.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem info = null;
        // The last item of group 6 wins. If no such item exists, info stays null and the assertion
        // below fails.
        for (int i = 0; i < menu.size(); i++) {
            info = menu.getItem(i).getGroupId() == 6 ? menu.getItem(i) : info;
        }
        // onContextItemSelected must report the item as handled.
        assertTrue(activity.onContextItemSelected(info));
    }

    private static Dialog recreate(ActivityController<? extends Activity> controller) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        Host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be a new instance that is showing, which proves it was rebuilt after
        // recreation and is not the old one left over.
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void assertOwnTitleAndDescriptionOnly(String where, Dialog dialog, AudioItem item) {
        assertTrue(where, dialog.isShowing());
        assertEquals(where, item.title, text(dialog, R.id.title_text));
        assertEquals(where, item.description, text(dialog, R.id.description_text));
        // Artist, album, year and SHOUTcast headings must all be hidden when only the item's own
        // title and description are shown.
        for (int heading : new int[]{R.id.artist_heading, R.id.album_heading, R.id.year_heading,
                R.id.shoutcast_heading}) {
            assertFalse(where, shown(dialog, heading));
        }
    }

    private static String text(Dialog dialog, int id) {
        // The id must name a TextView in the dialog, otherwise the cast or getText call throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String statusLine() throws Exception {
        // The "\\A" delimiter makes the scanner return the whole page as one token. Stripping the
        // tags then leaves the bare comma-separated status line.
        try (InputStream in = new URL("http://localhost:" + ContentServer.PORT + "/radio/7.html").openStream()) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            return page.replaceAll("<[^>]*>", "").trim();
        }
    }
}
