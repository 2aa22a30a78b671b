/*
 * Drives each playlist activity, found by name through reflection, through creation, its toolbar
 * menu, row taps, lifecycle restarts and sharing, and checks the titles, modes and broadcasts that
 * a user's actions produce. controller builds and sets up an activity and records it in open, and
 * listen registers a LocalBroadcastManager receiver that appends each manager broadcast to heard.
 * tearDown passes open to close, so neither activities nor receivers outlive a test. The private
 * fields playlist and parentChecker are read or swapped by reflection. rows binds fresh view
 * holders to read every title, and layout sizes the list to a chosen height so findViewByPosition
 * shows which rows are on screen.
 */
package com.teldeto.deutschrap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The three playlist screens as a user meets them, each with its manager, the services and the content server. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Simple class names in this package: name() qualifies them for Class.forName, and resource
     * names are built from the same prefix, e.g. Audio374911_activity_title.
     */
    private static final String[] SCREENS = {"Audio374911", "Audio374970", "Audio375048"};
    /**
     * Controllers and receivers in creation order; both kinds go here, and close tells them apart
     * by type.
     */
    private final List<Object> open = new ArrayList<>();
    /**
     * Broadcast names in arrival order, appended by the receiver that listen registers.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.install();
    }

    @After
    public void tearDown() {
        close(open);
    }

    // LocalBroadcastManager's singleton outlives the test: its receivers are dropped here
    static void close(List<Object> open) {
        // Anything that is not a receiver is cast to ActivityController, so only these two kinds
        // may be added. Controllers that a test already destroyed mid-loop are skipped rather than
        // destroyed again.
        for (Object o : open) {
            if (o instanceof BroadcastReceiver) {
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver((BroadcastReceiver) o);
            } else if (!((ActivityController<?>) o).get().isDestroyed()) {
                ((ActivityController<?>) o).pause().stop().destroy();
            }
        }
    }

    @Test
    public void screensOpenWithTitleTintedControlsAndMenu() throws Exception {
        for (String screen : SCREENS) {
            AppCompatActivity a = start(screen);
            ActionBar bar = a.getSupportActionBar();
            // The title resource is looked up by name; getIdentifier gives 0 when none exists, and
            // getString(0) then throws.
            assertEquals(a.getString(res(a, screen + "_activity_title", "string")), bar.getTitle().toString());
            // no parent screen exists, so Up stays hidden
            assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // The play icon is expected to carry the primary text colour of the bar's themed
            // context, applied with SRC_IN.
            assertEquals(new PorterDuffColorFilter(ThemeUtils.getPrimaryTextColor(bar.getThemedContext()),
                    PorterDuff.Mode.SRC_IN), ((ImageView) a.findViewById(R.id.play)).getColorFilter());
            Menu menu = menu(a);
            // Two shuffle choices and three repeat choices. Refresh carries a ProgressBar as its
            // action view, which the list test later sees expanded while refreshing.
            assertEquals(2, menu.findItem(R.id.shuffle_mode).getSubMenu().size());
            assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
            assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        }
    }

    @Test
    public void upShownWhenParentCheckerSaysReachableAndHomeFinishes() throws Exception {
        for (String screen : SCREENS) {
            // parentChecker is static, hence get(null) and set(null). It is swapped before start
            // so that creation sees a checker that always answers true, then restored at once so
            // later screens and tests get the real one.
            Field checker = Class.forName(name(screen)).getDeclaredField("parentChecker");
            checker.setAccessible(true);
            Object real = checker.get(null);
            checker.set(null, new AndromoActivity.ParentChecker() {
                @Override
                public boolean isReachable(AndromoActivity activity, String style) {
                    return true;
                }
            });
            AppCompatActivity a = start(screen);
            checker.set(null, real);
            assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // Selecting the home item must finish the activity.
            a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void listArrivesThroughLoadExpandSaveRefreshesAndIsLoadedFromTheFileLater() throws Exception {
        for (String screen : SCREENS) {
            // The receiver is registered before the activity is built, so the broadcasts from its
            // first load are caught.
            listen(screen);
            ActivityController<? extends Activity> first = controller(screen);
            // With no saved file yet, the first start expects a failed load with status NOT_FOUND,
            // then an expansion and a save.
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            String[] titles = first.get().getResources().getStringArray(res(first.get(), screen + "_track_titles", "array"));
            // Four rows from three titles: the third track shows as two rows, suffixed Folge 1 and
            // Folge 2.
            assertEquals(Arrays.asList(titles[0], titles[1], titles[2] + " Folge 1", titles[2] + " Folge 2"),
                    rows(first.get()));
            MenuItem refresh = menu(first.get()).findItem(R.id.refresh);
            // At rest the refresh item's action view is collapsed.
            assertFalse(refresh.isActionViewExpanded());
            // refresh expands the list again, with its spinner running meanwhile
            heard.clear();
            menu(first.get()).performIdentifierAction(R.id.refresh, 0);
            // The spinner is up right after the click and down again once Host.settle has run, by
            // which time both broadcasts have arrived.
            assertTrue(refresh.isActionViewExpanded());
            Host.settle();
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(4, rows(first.get()).size());
            // back to the same screen: its saved list is loaded again
            first.pause().stop();
            Host.settle();
            heard.clear();
            // Restarting the same activity without recreating it expects it to load its saved list
            // and then save again.
            first.restart().start().resume();
            Host.settle();
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
            first.pause().stop().destroy();
            Host.settle();

            // The saved list is kept in the app's files directory as the screen name plus
            // _playlist.json, and its id field begins with the screen name and /playlist_.
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), screen + "_playlist.json");
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            assertTrue(new JSONObject(json).getString("id").startsWith(screen + "/playlist_"));
            // a title only the file has shows that the second start read it rather than the feed
            Files.write(file.toPath(), json.replace(titles[0], "From the file").getBytes(StandardCharsets.UTF_8));
            heard.clear();
            // This is a new activity after the first was destroyed, so a first row reading "From
            // the file" proves the load came from the edited file.
            Activity second = start(screen);
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
            assertEquals("From the file", rows(second).get(0));
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestart() throws Exception {
        for (String screen : SCREENS) {
            ActivityController<? extends Activity> c = controller(screen);
            Activity a = c.get();
            // Both modes are forced off through the menu first, so the clicks below start from a
            // known state whatever was saved before.
            menu(a).performIdentifierAction(R.id.shuffle_mode_off, 0);
            menu(a).performIdentifierAction(R.id.repeat_mode_off, 0);
            assertEquals("SEQUENTIAL OFF", modes(a));
            // Each indicator click moves one step: shuffle from SEQUENTIAL to SHUFFLE and repeat
            // from OFF to ONE_TRACK. The menu then picks ALL_TRACKS directly.
            a.findViewById(R.id.indicator_shuffle).performClick();
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals("SHUFFLE ONE_TRACK", modes(a));
            menu(a).performIdentifierAction(R.id.repeat_mode_all, 0);
            assertEquals("SHUFFLE ALL_TRACKS", modes(a));
            // After destroy, a fresh start must restore both modes and check the matching menu
            // items.
            c.pause().stop().destroy();
            Host.settle();
            Activity again = start(screen);
            assertEquals("SHUFFLE ALL_TRACKS", modes(again));
            assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
        }
    }

    @Test
    public void tappedRowPlaysThatTrackAndGoToCurrentTrackScrollsToIt() throws Exception {
        for (String screen : SCREENS) {
            Activity a = start(screen);
            RecyclerView list = a.findViewById(R.id.recycler);
            // Before any tap there is no current track, so go-to-current-track only shows a toast.
            menu(a).performIdentifierAction(R.id.goto_current_track, 0);
            assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            // A 480 by 2000 layout gives row 3 a view to click; without a layout pass,
            // findViewByPosition returns null.
            layout(list, 2000);
            list.getLayoutManager().findViewByPosition(3).performClick();
            Host.settle();
            // The tap must reach AudioService, fetched through Host.service, as well as the
            // playlist's current index.
            assertEquals(rows(a).get(3), Host.service(AudioService.class).getCurrentItem().title);
            assertEquals(3, playlist(a).getCurrentIndex());
            // Laid out again so the rebound row shows its activated state.
            layout(list, 2000);
            assertTrue(list.getLayoutManager().findViewByPosition(3).isActivated());

            // one row high, at the top: the current row is out of sight until go-to-current-track
            list.scrollToPosition(0);
            // At 1 pixel high only the top row is placed, so row 3 has no view until the menu
            // action scrolls to it and the next layout places it.
            layout(list, 1);
            assertNull(list.getLayoutManager().findViewByPosition(3));
            menu(a).performIdentifierAction(R.id.goto_current_track, 0);
            layout(list, 1);
            assertNotNull(list.getLayoutManager().findViewByPosition(3));
        }
    }

    @Test
    public void shareFromTheOptionsMenuSendsThePlayingTrackWithARemoteOnesUrl() throws Exception {
        Activity a = start("Audio374970");
        RecyclerView list = a.findViewById(R.id.recycler);
        String[] titles = a.getResources().getStringArray(R.array.Audio374970_track_titles);
        String[] files = a.getResources().getStringArray(R.array.Audio374970_track_files);
        // nothing played yet, then the remote row playing, then the bundled one
        int[] playing = {-1, 1, 0};
        // Expected share text for each step: with nothing played the app name is shared, the
        // remote row adds files[1] after its listening_to text, and the bundled row gives the
        // title text alone.
        String[] expected = {a.getString(R.string.listening_to, a.getString(R.string.app_name)),
                a.getString(R.string.listening_to, titles[1]) + " " + files[1],
                a.getString(R.string.listening_to, titles[0])};
        for (int i = 0; i < playing.length; i++) {
            if (playing[i] >= 0) {
                layout(list, 2000);
                list.getLayoutManager().findViewByPosition(playing[i]).performClick();
                Host.settle();
            }
            menu(a).performIdentifierAction(R.id.share, 0);
            // The started intent is consumed here, so the next step cannot read it again.
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            assertEquals(expected[i], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void shareFromARowsContextMenuSendsThatRowWhicheverPlays() throws Exception {
        Activity a = start("Audio374970");
        RecyclerView list = a.findViewById(R.id.recycler);
        String[] titles = a.getResources().getStringArray(R.array.Audio374970_track_titles);
        String[] files = a.getResources().getStringArray(R.array.Audio374970_track_files);
        layout(list, 2000);
        // Row 1 is played first, so the loop shows that the context menu shares the row it was
        // opened on, including row 0, which is not playing.
        list.getLayoutManager().findViewByPosition(1).performClick();
        Host.settle();
        String[] expected = {a.getString(R.string.listening_to, titles[0]),
                a.getString(R.string.listening_to, titles[1]) + " " + files[1]};
        for (int row = 0; row < expected.length; row++) {
            // Group 4 in the row's context menu is the share entry.
            RingtoneTest.choose(a, row, 4);
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            assertEquals(expected[row], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    private ActivityController<? extends Activity> controller(String screen) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(name(screen)).asSubclass(Activity.class)).setup();
        // Recording the controller in open lets tearDown destroy it if the test does not.
        open.add(c);
        Host.settle();
        return c;
    }

    private AppCompatActivity start(String screen) throws Exception {
        return (AppCompatActivity) controller(screen).get();
    }

    private void listen(String screen) {
        heard.clear();
        open.add(listen(screen, heard));
    }

    /** Records the manager's broadcasts to the screen, each as its name and its status if any. */
    static BroadcastReceiver listen(String screen, List<String> heard) {
        // Actions are the manager's broadcast prefix plus one of five suffixes, and only the
        // suffix is recorded.
        String prefix = "com.teldeto.deutschrap." + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        // Every category an intent carries must be in the filter, so adding CATEGORY_DEFAULT lets
        // intents that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.teldeto.deutschrap.PlaylistManager.extra.STATUS");
                // The suffix, followed by ':' and the status when the STATUS extra is present,
                // e.g. PLAYLIST_NOT_LOADED:NOT_FOUND.
                heard.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    private static String name(String screen) {
        // Qualified in the test's own package, e.g. com.teldeto.deutschrap.Audio374911.
        return ScreenTest.class.getPackage().getName() + "." + screen;
    }

    private static int res(Activity a, String name, String type) {
        // Returns 0 when no resource of that name and type exists.
        return a.getResources().getIdentifier(name, type, a.getPackageName());
    }

    private static Menu menu(Activity a) {
        // Options items are found in the menu of the toolbar with id action_bar.
        return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    }

    private static Playlist playlist(Activity a) throws Exception {
        // getDeclaredField looks only at the activity's own runtime class, not its superclasses.
        Field field = a.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(a);
    }

    private static String modes(Activity a) throws Exception {
        // The two modes joined by a space, e.g. SHUFFLE ALL_TRACKS.
        return playlist(a).playbackOrder + " " + playlist(a).repeatMode;
    }

    /** The titles the rows show. */
    private static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A throwaway holder is created and bound for each position, so every title is read
            // whether or not its row is laid out.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static void layout(View view, int height) {
        // An exact 480-pixel width and the given height, then a layout at the origin, so the
        // layout manager places only the rows that fit.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }
}
