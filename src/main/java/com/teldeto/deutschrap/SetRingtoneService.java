/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * its asset folder and the sound type from prefixed extras, and saveAudio copies and registers the
 * audio. Only a non-null uri leads to setting the default. The toast is posted to the main looper,
 * and the result broadcast goes out whatever happened.
 */
package com.teldeto.deutschrap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * its audio (a bundled asset, the cached copy of a remote file, or the remote file itself) into the
 * shared folder for that kind of sound, registers the copy with the media store, makes it the
 * default, tells the user and broadcasts RINGTONE_SET, or ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of the extra names and of both broadcast actions, so the item travels as PREFIX +
     * "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.teldeto.deutschrap.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the type defaults to a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and is switched only after the default is set, so a null uri and an
        // IOException both end in an ERROR broadcast.
        String action = PREFIX + "ERROR";
        try {
            Uri uri = saveAudio(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                final String text = item.title + ": " + getString(getLabelId(type));
                // A Toast needs a looper thread; this method runs on the worker thread, so the
                // toast is posted to the main one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_LONG).show();
                    }
                });
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException e) {
            // action stays ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Any type other than ringtone or notification, for example TYPE_ALL (7), gets the alarm
     * label.
     */
    private static int getLabelId(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return R.string.ringtone;
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            default:
                return R.string.alarm_sound;
        }
    }

    /**
     * Uses the same fallback as getLabelId, so an unknown type is saved among the alarms.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            default:
                return Environment.DIRECTORY_ALARMS;
        }
    }

    /**
     * Saves the item's audio in the shared folder for the type, registered with the media store
     * as a sound of that type, and returns its content uri.
     */
    private Uri saveAudio(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // An asset is opened under the folder when one is given: folder "sounds" and url "a.mp3"
        // open "sounds/a.mp3", while a null or empty folder opens the url alone. A remote track is
        // read from its cached copy when audio_cache.dat's map has one, and is downloaded
        // otherwise.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (cache != null && cache.isCached(item.url)) {
                in = new FileInputStream(cache.getFilePath(item.url));
            } else {
                in = new URL(item.url).openStream();
            }
        }
        try {
            // The file keeps the url's last path segment as its name, so ".../audio/track.mp3" is
            // saved as "track.mp3", and its MIME type comes from the extension.
            String fileName = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
            // Exactly one of the three flags is true for types 1, 2 and 4; for any other type all
            // three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            // From Android 10 the media store creates the file, so the row is inserted before
            // writing. On earlier versions the file is written at a path and registered
            // afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the media store makes the file in the shared folder; it is written through the uri
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert returns null, so the caller broadcasts ERROR; the outer finally
                // still closes the input.
                if (uri == null) {
                    return null;
                }
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
                // If the folder cannot be made, the FileOutputStream below throws
                // FileNotFoundException, an IOException that the caller turns into ERROR.
                dir.mkdirs();
                File file = new File(dir, fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                uri = null;
            }
            try {
                // Copies in 8 KB chunks until read returns -1 at the end of the input.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed before the pre-Android 10 insert, so the file is complete when it is
                // registered.
                out.close();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // registered once the file is written
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            return uri;
        } finally {
            in.close();
        }
    }
}
