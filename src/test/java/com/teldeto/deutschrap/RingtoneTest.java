/*
 * Checks, under Robolectric, that a "set as" entry in a playlist row's context menu copies the
 * bundled track into shared storage and makes that copy the default ringtone, notification or
 * alarm sound. setUp registers MediaStoreStandIn under the media authority, so each insert becomes
 * a File kept in its list, and assertSetAs reads the newest one back. Tests drive the UI through
 * openMenu and choose, set the write-settings app op and the storage permission, then answer the
 * confirm dialogs and feed results back through the activity shadow. Every test loops over both
 * screens in SCREENS, so any state left by the first screen carries into the second unless the
 * loop resets it.
 */
package com.teldeto.deutschrap;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Set as" ringtone / notification / alarm sound from a row's context menu, through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Every test repeats its steps on each of these activities in this order, sharing one provider
     * instance and one set of permissions.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio374911.class, Audio374970.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in setUp for each test; its files list is what assertSetAs and the emptiness checks
     * read.
     */
    private MediaStoreStandIn media;

    /** The device's media provider: a registered sound is a file under shared storage's RELATIVE_PATH. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Files in insertion order, where the id in a returned Uri is the 1-based position: the
         * first insert gets id 1 and openFile subtracts 1 to find it. Tests that clear the list
         * restart the numbering at 1.
         */
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Both RELATIVE_PATH and DISPLAY_NAME are read from the values. RELATIVE_PATH is
            // resolved as a public-directory type under external storage, so
            // Environment.DIRECTORY_NOTIFICATIONS gives its notifications folder.
            File dir = Environment.getExternalStoragePublicDirectory(
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            // The folder must exist before openFile can create the file in it for writing; the
            // mkdirs result is ignored because the folder may already be there.
            dir.mkdirs();
            files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            // The id equals the list size after adding, so the second sound gets id 2. assertSetAs
            // expects the default sound Uri built the same way from media.files.size().
            return ContentUris.withAppendedId(uri, files.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps id n back to files.get(n - 1), so an id outside 1..size throws
            // IndexOutOfBoundsException. parseMode turns the caller's mode string, such as "w",
            // into open flags.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the same audio type, whatever was inserted.
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries return null, and update and delete report zero rows changed.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Registering under MediaStore.AUTHORITY sends the app's inserts and file opens for media
        // Uris to this provider; the returned instance is kept so its files can be inspected.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Shared storage reports as mounted, so any storage-state check the app makes before
        // writing sees it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The user's answer on the system screen "modify system settings" for this app. */
    private void canWrite(boolean allowed) {
        // MODE_ALLOWED grants the WRITE_SETTINGS app op for this uid and package, and MODE_ERRORED
        // refuses it. Tests set it before launching, and the dialog test flips it mid-loop to act
        // out the user's later answer.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Activity launch(Class<? extends Activity> screen) throws Exception {
        // setup() takes the activity through create, start and resume before Host.settle runs, so
        // rows can be looked up afterwards.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        Host.settle();
        return activity;
    }

    /** Long-presses the row, as a user opens its context menu, and returns the menu's dialog. */
    private static AlertDialog openMenu(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows already laid out have a holder, so the position must be on screen; a null
        // holder fails the assert with the row number.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, row);
        row.itemView.performLongClick();
        // The cast needs the framework AlertDialog as the newest dialog; a support-library dialog
        // on top would throw ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<Integer> groups(AlertDialog menu) {
        List<Integer> groups = new ArrayList<>();
        Adapter adapter = menu.getListView().getAdapter();
        // Group ids are collected in list order, so indexOf in choose turns a group into the list
        // position to click.
        for (int i = 0; i < adapter.getCount(); i++) {
            groups.add(((MenuItem) adapter.getItem(i)).getGroupId());
        }
        return groups;
    }

    /** Chooses the context menu entry of the group (1 ringtone, 2 notification, 3 alarm) on the row. */
    static void choose(Activity activity, int position, int group) throws Exception {
        AlertDialog menu = openMenu(activity, position);
        // indexOf finds the first entry of that group. If the groups read [1, 2, 3, 4], group 2
        // gives index 1; with the ringtone entry absent the same group 2 lands at index 0.
        int index = groups(menu).indexOf(group);
        assertTrue("group " + group + " in the menu", index >= 0);
        shadowOf(menu).clickOnItem(index);
        Host.settle();
    }

    private static android.support.v7.app.AlertDialog confirmDialog() {
        // Confirmation prompts are support-library dialogs, unlike the menu, so the newest dialog
        // is cast to that type.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(android.support.v7.app.AlertDialog dialog) {
        // The body text is read through the standard android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The copy in shared storage has the bundled track's bytes, and the default sound of the type is that copy. */
    private void assertSetAs(Activity activity, int type, String dir) throws Exception {
        // The newest inserted file is the copy under test; an empty list makes get(-1) throw.
        File file = media.files.get(media.files.size() - 1);
        // Every caller chooses row 0, so the expected track is the adapter's first item.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // The expected path is the public folder named by dir with the item's url as the file
        // name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(dir), item.url), file);
        try (InputStream asset = app.getAssets().open(item.url)) {
            // available() sizes the buffer and the single read must fill it, so a short read fails
            // the assert before the byte comparison.
            byte[] expected = new byte[asset.available()];
            assertEquals(expected.length, asset.read(expected));
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        }
        // The default for the given type must be the media Uri whose id is the list size, which is
        // the most recent insert under the provider's numbering.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, media.files.size()),
                RingtoneManager.getActualDefaultRingtoneUri(app, type));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains(item.title));
    }

    @Test
    public void notificationSoundIsSetFromABundledTrack() throws Exception {
        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = launch(screen);
            // Both grants are given up front, so choosing group 2, the notification entry, on row
            // 0 should set the sound with no prompt.
            choose(activity, 0, 2);
            assertSetAs(activity, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
            // Besides the track title, the toast must name the kind of sound that was set.
            assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.notification_sound)));
        }
    }

    @Test
    public void writeSettingsConfirmDialogCancelsOrGoesToTheSystemScreen() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> screen : SCREENS) {
            // Refused again at the start of each screen, because the previous iteration ends with
            // the op allowed.
            canWrite(false);
            Activity activity = launch(screen);
            ShadowActivity shadow = shadowOf(activity);
            choose(activity, 0, 2);
            android.support.v7.app.AlertDialog dialog = confirmDialog();
            assertEquals(app.getString(R.string.write_settings_permission_request), message(dialog));
            assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.settle();
            // granted later by other means, the screen's result has nothing to resume
            canWrite(true);
            // Request code 50 is the one the OK path below starts with. Delivering it after a
            // cancel must neither insert a file nor write NOTIFICATION_SOUND.
            shadow.callOnActivityResult(50, Activity.RESULT_OK, null);
            Host.settle();
            assertTrue(media.files.isEmpty());
            assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

            // OK goes to the system screen for this app, and its grant resumes the choice
            canWrite(false);
            choose(activity, 0, 2);
            confirmDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle();
            // OK must have started the manage-write-settings screen for a result, which the next
            // lines inspect.
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
            assertEquals(Uri.parse("package:com.teldeto.deutschrap"), started.intent.getData());
            assertEquals(50, started.requestCode);
            canWrite(true);
            // receiveResult matches the intent to its request code, so the activity gets result
            // code RESULT_OK for request 50, as if the user came back from the system screen.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
            Host.settle();
            assertSetAs(activity, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
            // Clearing the files, which also restarts ids at 1, and the setting lets the next
            // screen start from the same empty state the first one saw.
            media.files.clear();
            Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
        }
    }

    @Test
    public void storageRationaleDialogRequestsThePermissionThenSetsTheAlarm() throws Exception {
        canWrite(true);
        // With the rationale reported as due, the app's own explanation dialog is expected before
        // any system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        for (Class<? extends Activity> screen : SCREENS) {
            // Denied at the start of each screen, because the previous iteration ends with the
            // permission granted.
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = launch(screen);
            choose(activity, 0, 3);
            android.support.v7.app.AlertDialog dialog = confirmDialog();
            assertEquals(app.getString(R.string.file_save_permission_request), message(dialog));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(3, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The grant is applied to the app first and the result is then handed to the activity
            // by hand, so the resumed choice finds the permission granted.
            activity.onRequestPermissionsResult(3, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Host.settle();
            assertSetAs(activity, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
        }
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        canWrite(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = launch(screen);
            // Row 1's item is turned into a live stream at the content server's port before its
            // menu is opened.
            AudioItem live = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
                    .getItem(1);
            live.trackType = TrackType.LIVE;
            live.url = "http://localhost:" + ContentServer.PORT + "/radio/stream";
            choose(activity, 1, 2);
            // The refusal toast embeds the notification sound's label, and no file may be
            // inserted.
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
            assertTrue(media.files.isEmpty());
        }
    }

    @Test
    public void ringtoneEntryNeedsAPhoneRadio() throws Exception {
        // The phone type is changed after launch and between long-presses, so the test expects the
        // menu to check it each time it opens: NONE drops group 1 only, and GSM brings it back.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = launch(screen);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            List<Integer> groups = groups(openMenu(activity, 0));
            assertFalse(groups.contains(1));
            assertTrue(groups.contains(2) && groups.contains(3));
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            assertTrue(groups(openMenu(activity, 0)).contains(1));
        }
    }
}
