/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, binds to a playback service
 * and a cache service in onStart and unbinds them in onStop, and mirrors the player in a seek bar,
 * time labels, play/pause buttons and shuffle/repeat indicators. The playlist is built straight
 * from resource arrays, or, when it is expandable, comes from a playlist manager service that
 * loads, expands and saves it and answers through local broadcasts handled by
 * PlaylistManagerReceiver. The `playlist` field is matched against the service's playlist after
 * each load and handed over so the service keeps its current track. Context-menu actions set a
 * track as ringtone, notification or alarm after a write-settings and then storage permission
 * chain, share it, manage cached downloads, or fetch track metadata into a dialog.
 * PlaylistCacheTask brings cache entries in line with files on disk and the player state on a
 * background thread.
 */
package com.teldeto.deutschrap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio374970 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it, with the "material" key,
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog. TRACK_INFO_DIALOG shows the collected track fields, GET_TRACK_INFO_DIALOG
     * is the spinner shown while the metadata lookup runs.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Names handed to the cache service when it connects: the first becomes its current index and
     * the second is loaded and merged into it, in that order.
     */
    private static final String FILE_CACHE_INDEX = "audio_cache.dat";
    private static final String FILE_RECENT_INDEX = "Audio374970_cache.dat";
    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes and onCreate reads each of
     * them, so a key changed on only one side silently loses that value across rotation or process
     * death.
     */
    private static final String STATE_INFO_DIALOG = "ShowingTrackInfo";
    private static final String STATE_INFO_GETTING = "GettingTrackInfo";
    private static final String STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_SCROLL = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_URL = "LastBad7Html";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Background colour taken from the toolbar swatch and applied to the music-controls bar; -1
     * from the swatch leaves it unchanged.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every use is guarded by a null
     * check because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache service connects. Many context-menu actions use it directly when present
     * and otherwise fall back to an intent started at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation; replaced on each adapter update and cache connection,
     * cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Track-info fields filled by fillTrackInfo, read by onPrepareDialog to show or hide each row,
     * and carried through the instance-state bundle so the dialog can be rebuilt after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while the GET_TRACK_INFO_DIALOG spinner is
     * up. It is saved as a parcelable so onCreate can tell that a lookup was interrupted and
     * onPrepareDialog can start it again.
     */
    AudioItem pendingTrackItem;
    InfoLoadTask trackInfoTask;
    /**
     * Read by isUrlNew and kept across restarts through the bundle; volatile makes a write from
     * one thread visible to reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist comes from the playlist manager rather than fixed resource arrays; it
     * decides whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update starts track 0 and then clears the
     * flag; onCreate sets it false.
     */
    private boolean playFromStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null when the menu has not been built yet or refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means the refresh spinner should start as soon as the refresh action exists;
     * updateRefreshState sets it when the menu item is still missing and onCreateOptionsMenu acts
     * on it.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is up; cleared by its OK button and by cancel, and restored
     * from the bundle in onCreate.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoadTask pendingLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the application-name resource, which the share text falls back to
     * when a track gives no description.
     */
    int appNameId = -1;
    /**
     * The pending set-as request: code 1, 2 or 3 for ringtone, notification or alarm and the track
     * position. -1 in both means none; every path that ends the permission chain, granted or not,
     * resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused for every message from showToast, so a new message replaces the text of the
     * last one instead of creating another toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls; play controls and
     * time labels use the accent colour, the shuffle and repeat indicators use the inactive one
     * when off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only once onServiceConnected runs. bindRequested covers the gap
     * between bindService and that callback so onStart and playTrack do not bind twice; onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Checked when building and handling the context menu; a disabled group is not offered and a
     * selection from it is ignored.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action pinned to the toolbar or removes
     * it.
     */
    private boolean shareButtonEnabled = true;
    /**
     * Which visibility the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so runnables posted from
     * metadata callbacks run on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever
     * of onServiceConnected or updateAdapter first has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it reconciles the screen's playlist with the
     * service's and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object itself; if that reference is
            // empty, audioService stays null and the guarded steps below are skipped.
            Audio374970.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio374970.this.serviceBound = true;
            // Controls are refreshed before the pause check so the seek bar and buttons reflect
            // the service before the time label starts blinking.
            Audio374970.this.updatePlaybackControls();
            if (Audio374970.this.audioService != null && Audio374970.this.isPlayingCurrentPlaylist()
                    && Audio374970.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio374970.this.startTitleBlink();
            }
            // Three outcomes: the service holds a non-empty playlist matching ours, so the screen
            // adopts the service's instance and both share the same index and state; the service
            // holds none or an empty one, so ours is handed over; or it holds a different
            // non-empty playlist, which is left playing untouched.
            if (Audio374970.this.playlist != null && Audio374970.this.audioService != null) {
                Playlist current = Audio374970.this.audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (Audio374970.this.playlist.matches(current)) {
                        Audio374970.this.playlist = current;
                        // Clearing the resume position and auto-resume keeps the service from
                        // jumping back to an older saved position for this playlist.
                        Audio374970.this.audioService.resumePosition = 0;
                        Audio374970.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio374970.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    Audio374970.this.audioService.setPlaylist(Audio374970.this.playlist);
                    Audio374970.this.audioService.resumePosition = 0;
                    Audio374970.this.audioService.setAutoResume(false);
                }
                // An explicit auto-play track wins over playFromStart; both are cleared so
                // playback is started only once per launch.
                if (Audio374970.this.autoPlayTrack >= 0) {
                    Audio374970.this.playTrack(Audio374970.this.autoPlayTrack);
                    Audio374970.this.autoPlayTrack = -1;
                    Audio374970.this.playFromStart = false;
                } else if (Audio374970.this.playFromStart) {
                    Audio374970.this.playTrack(0);
                    Audio374970.this.playFromStart = false;
                }
            }
            // Indicators are redrawn after the playlist may have been replaced, reading the modes
            // stored in preferences.
            Audio374970.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value here.
            Audio374970.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service object is unwrapped the same way as the player.
            Audio374970.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio374970.this.cacheBound = true;
            // The current index must be set before merging the second index into it; the
            // reconciliation task is started last because doInBackground does nothing without
            // audioCacheService.
            Audio374970.this.audioCacheService.setCurrentFile(FILE_CACHE_INDEX);
            Audio374970.this.audioCacheService.loadAndMerge(FILE_RECENT_INDEX);
            Audio374970.this.cacheTask = new PlaylistCacheTask();
            Audio374970.this.cacheTask.activity = Audio374970.this;
            Audio374970.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio374970.this.cacheBound = false;
            // Drops the reference to any pending load along with the binding.
            Audio374970.this.pendingLoadTask = null;
        }
    };

    // Toggles the current-time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio374970.this.currentTimeView != null) {
                Audio374970.this.currentTimeView.setVisibility(
                        Audio374970.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible starts false, so the first tick hides the label and the next one
                // shows it again.
                Audio374970.this.blinkVisible = !Audio374970.this.blinkVisible;
            }
        }
    });

    /**
     * Reads the player position once a second while playing. It reposts itself only while
     * isPlaying is true, so the chain ends on its own at pause or stop; updatePlaybackControls
     * restarts it and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio374970.this.audioService != null) {
                if (Audio374970.this.seekBar != null) {
                    int position = Audio374970.this.audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00
                    // instead of a formatted negative time.
                    if (position != -1) {
                        Audio374970.this.seekBar.setProgress(position);
                        Audio374970.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio374970.this.seekBar.setProgress(position);
                        Audio374970.this.setCurrentTimeText("0:00");
                    }
                    if (Audio374970.this.audioService.isPlaying()) {
                        Audio374970.this.seekBar.postDelayed(Audio374970.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. The title gets a parenthesised suffix from whichever of
     * artist, album and year are present: title "Song", artist "A", year "2001" gives "Song (A,
     * 2001)"; album "B" and year "2001" without artist give "Song (B, 2001)"; year alone gives
     * "Song (2001)".
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items also carry their URL. The title is non-empty at this point, so a
                // space always separates it from the URL, e.g. "Song (A) http…".
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // With no title the URL alone is used; a null item or one with neither title nor
                // URL leaves an empty argument for the format string.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    s = item.url;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of the set-as chain, after write-settings access. It stores the request so the
     * dialog callbacks and onRequestPermissionsResult can find the track later; when storage
     * access is already granted it applies the sound at once and clears the request.
     */
    private void handleStoragePermission(int requestCode, int track) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = track;
        // This branch runs only while write access is missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has turned down the request before, so the explanation dialog is
            // shown first and the system prompt follows only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button goes on to the system prompt. Every other
                            // path forgets the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio374970.this.permissionRequestCode = -1;
                                Audio374970.this.permissionRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code, 1 to 3, is used as the request code so
                                // onRequestPermissionsResult can map the answer back to a sound
                                // type.
                                ActivityCompat.requestPermissions(Audio374970.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio374970.this.permissionRequestCode);
                                return;
                            default:
                                Audio374970.this.permissionRequestCode = -1;
                                Audio374970.this.permissionRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio374970.this.permissionRequestCode = -1;
                        Audio374970.this.permissionRequestTrack = -1;
                    }
                });
                return;
            }
            // No explanation needed: the system prompt appears directly and the stored track waits
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other code
        // applies nothing.
        switch (requestCode) {
            case 1:
                setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as its age limit
     * in milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled
     * in PlaylistManagerReceiver.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("com.teldeto.deutschrap.Audio374970.PlaylistManager.action.LOAD", null, this,
                Audio374970_PlaylistManager.class);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", "Audio374970_playlist.json");
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Turns a lookup result into the dialog fields. With metadata the song title goes under the
     * item title after a blank line, e.g. "Radio X", blank line, "Hit", and a stream block lists
     * status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * cleared in every case, so those rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // A null result and the StreamMetadata.empty() instance, compared by reference, both take
        // the plain branch with no stream block.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives the finished lookup for an item. The task and pending item are cleared first so a
     * later save does not restart the lookup; the dialog work is posted to the UI-thread handler
     * because the result may come from a background callback.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed before the info dialog opens, and the scroll offset
                    // is reset so a new track's text starts at the top.
                    Audio374970.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    Audio374970.this.fillTrackInfo(item, metadata);
                    Audio374970.this.trackInfoScrollY = 0;
                    Audio374970.this.showingTrackInfo = true;
                    Audio374970.this.showDialog(TRACK_INFO_DIALOG);
                    Audio374970.this.isUrlNew(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and greys it, SHUFFLE keeps the icon and colours it with
     * the accent; any other order resets the icon, greys it and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback order everywhere it lives: the screen's playlist, which is reshuffled,
     * then the service's playlist, then the stored preference that getShuffleMode reads. A message
     * toast is shown only when one is given; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            // The service's playlist is reshuffled only when its order differs from the screen's
            // new one, so a shared or already matching order is kept; with no local playlist it is
            // always reshuffled.
            if (order == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name so getShuffleMode can rebuild it with valueOf; commit
                // writes synchronously before the method returns.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS uses the plain icon, both in the
     * accent colour; OFF and any other mode show the plain icon greyed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the screen's playlist and the REPEAT_MODE
     * preference are all updated so the next getRepeatMode returns this mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the `which` argument; the
     * cancel listener covers back and outside taps, which fire no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service is on this screen's playlist;
        // exactly one of the two buttons is visible afterwards.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            // Views are looked up lazily and cached; onStop does not clear these two, so they
            // persist for the activity's life.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False while the cache service is not connected or the name is empty. Otherwise the file's
     * presence on disk decides.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * lastBadUrl holds the last stream URL whose lookup returned no metadata. Only that one URL
     * is skipped, and a later failure on another URL replaces it. A null URL never counts as new.
     */
    private boolean isUrlNew(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step of the set-as chain on devices that gate system settings. It stores the request,
     * explains, and on the positive button opens the system write-settings screen for this package
     * with request code 50; onActivityResult continues from there. Any other answer clears the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio374970.this.permissionRequestCode = -1;
                        Audio374970.this.permissionRequestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldeto.deutschrap"));
                        Audio374970.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio374970.this.permissionRequestCode = -1;
                        Audio374970.this.permissionRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio374970.this.permissionRequestCode = -1;
                Audio374970.this.permissionRequestTrack = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service holds no
        // playlist the new one is handed over with no index changes.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.resetComparison();
                // When the service's playlist exactly matches the old one, the new playlist keeps
                // its own index; otherwise the service's track is located in it.
                if (!current.matchesExactly(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        // The service is playing some other playlist: it is left alone and the new
                        // playlist is not handed over.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only if its item is the one the service is
                    // actually playing; otherwise the playing item is searched for in the new
                    // list, first as an item and then by URL.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even on the exact-match path so the list rows show
                // the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the control bar. -1, which is also opaque white as an ARGB int, selects the toolbar
     * theme's primary text colour; if the theme attribute is missing the previous accent is kept.
     * The inactive colour is a contrast colour derived from the accent, or the accent itself
     * without a theme. Called from onCreate with -1 and from onToolbarSwatchReady.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        inactiveColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this, themeId), this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Final step of the set-as chain. Checks in order: external storage mounted, a playlist, a
     * valid item, not a live stream, and a phone radio for ringtones only; each failure shows its
     * own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and reports back through broadcasts caught by SetRingtoneReceiver.
     */
    private void setTrackAs(int track, int type) {
        // Without mounted external storage nothing is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone radio may still set notification and alarm sounds;
                    // only the ringtone type is refused.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.teldeto.deutschrap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.teldeto.deutschrap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.teldeto.deutschrap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The local index is set first so the playlist handed to the service already points at the
     * track. Playback starts only if the adapter has an item at that position and a service is
     * held; otherwise only the local selection moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldeto.deutschrap.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackControls treat the title as
            // missing and fetch the new now-playing text.
            titleView = null;
            // When not yet bound, binding with the same intent defers the control update to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event"; callers discard the result.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even if the view is missing, because onSaveInstanceState saves it
        // and other code compares it with the no-track placeholder.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
     * playlist with the instance id, stored modes and owner class is placed with the manager
     * before the service is started, the array ids go in extras, and the manager saves the result.
     * The answer is PLAYLIST_EXPANDED or an ERROR broadcast; the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldeto.deutschrap.Audio374970.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio374970_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.instanceId = "Audio374970/playlist_843024_702461_374970";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio374970_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374970_track_files);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374970_track_titles);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio374970_track_descriptions);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374970_track_types);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", "Audio374970_playlist.json");
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshState();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * after that, then starts a fresh cache reconciliation and scrolls to the row saved by
     * savePlaybackState.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio374970));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play only disturbs the service when it is stopped, or paused on another playlist.
        // With AutoPlayTrack 3 and the service paused on this same playlist nothing is played, yet
        // the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFromStart) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            playFromStart = false;
        }
    }

    /**
     * A named preferences store holding the shuffle and repeat modes, separate from the
     * per-activity store used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.teldeto.deutschrap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name. The playlist and service fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaybackOrder order;
        if (preferences != null) {
            order = Playlist.PlaybackOrder.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        } else {
            order = null;
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, which updateAdapter
     * scrolls back to, plus the player state and current track when a playlist exists. Called from
     * onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that matches counts as this
     * screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Needs a held service reference, a local playlist, and the service's playlist matching
        // it; it does not consult serviceBound.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a user grant checked at runtime; earlier versions
     * grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone action stays
     * available.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the action view is expanded now and nothing is left pending;
     * without it, refreshSpinning records that onCreateOptionsMenu must start the spinner once the
     * item exists.
     */
    private void updateRefreshState() {
        boolean spinning;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        } else {
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clearing refreshSpinning as well keeps a later menu rebuild from restarting the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar each call because onStop drops it. When the service plays this
     * screen's playlist, the bar is enabled and, once the player is prepared, filled from its
     * duration and position; otherwise every control returns to its idle state with the no-track
     * title.
     */
    private void updatePlaybackControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when the view was dropped,
                    // nothing was shown yet, or the placeholder is showing, so an error or blank
                    // title set by broadcasts is kept otherwise.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Removing before posting keeps at most one progress chain running however
                        // often this method is called.
                        this.seekBar.removeCallbacks(progressUpdater);
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the player; the once-a-second setProgress calls
                        // arrive with fromUser false, so they do not feed back into seekTo. The
                        // label follows the drag even when the service is on another playlist.
                        if (fromUser && Audio374970.this.audioService != null) {
                            if (Audio374970.this.isPlayingCurrentPlaylist()) {
                                Audio374970.this.audioService.seekTo(progress);
                            }
                            Audio374970.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // The list is redrawn so no row still shows a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the current playlist with the manager and asks it to write it to the JSON store; the
     * reply is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldeto.deutschrap.Audio374970.PlaylistManager.action.SAVE", null, this,
                Audio374970_PlaylistManager.class);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", "Audio374970_playlist.json");
        Audio374970_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTitleBlink() {
        // Stopping also forces the label visible, since the last tick may have left it hidden;
        // with no label cached nothing is stopped.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators come from the stored preferences, not from the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio374970_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a resource array for the base
        // activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen opened with code 50. If access is now granted and
        // a request is stored, the chain continues to the storage step; otherwise the request is
        // dropped. Every result still reaches the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    handleStoragePermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the screen's playlist to the service and starts at its current index,
                // or 0 without a playlist; with no service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.teldeto.deutschrap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.teldeto.deutschrap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service plays this screen's playlist, previous and next go to the
                    // service; otherwise only the local selection moves and the rows are redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // Toggles between the two orders based on the stored mode, with a toast naming
                    // the new state.
                    if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Each tap advances the repeat cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
                    // with a toast for the new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position and goes straight to the base class.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                menuSwitch:
                switch (groupId) {
                    // Groups 1 to 3 set the track as a sound. With write-settings access already
                    // present the chain skips to the storage step; otherwise it starts by
                    // requesting that access. A disabled group is consumed without action.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                handleStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = describeTrack(selected);
                                    // Falls back to a listening-to text naming the app when the
                                    // track description comes back empty.
                                    String shareText = description.length() == 0
                                            ? getString(R.string.listening_to, AppIdentity.getAppName(this, appNameId))
                                            : description;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Groups 11 to 19 are cache and playback actions. A plain break reaches the
                    // analytics calls and returns true, a break to menuSwitch leaves both switches
                    // and also returns true, and an unknown group goes to the base class.
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                                        // Download then play: a PLAY intent for the service,
                                        // carrying the track, playlist id, manager prefix, title
                                        // and a pending reload of the playlist, is wrapped in a
                                        // PendingIntent that the cache runs once the download
                                        // finishes. Fresh request codes keep these PendingIntents
                                        // from replacing one another.
                                        int requestCode = IdGenerator.next();
                                        Playlist current = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.teldeto.deutschrap.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        playIntent.putExtra("com.teldeto.deutschrap.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.teldeto.deutschrap.extra.PLAYER_TYPE", 0);
                                        if (current != null) {
                                            playIntent.putExtra("com.teldeto.deutschrap.extra.PLAYLIST_ID", current.id);
                                        }
                                        playIntent.putExtra("com.teldeto.deutschrap.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio374970_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.teldeto.deutschrap.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio374970_PlaylistManager.createLoadIntent(this,
                                                "Audio374970_playlist.json");
                                        playIntent.putExtra("com.teldeto.deutschrap.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // The bound cache service queues the download
                                            // directly; without the binding the same request goes
                                            // out as a DOWNLOAD intent with the autoplay extras.
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(selected.url, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.teldeto.deutschrap.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", selected.url);
                                            downloadIntent.putExtra("com.teldeto.deutschrap.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.teldeto.deutschrap.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when no PendingIntent could be created; the
                                        // user is told the audio service could not be started.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            case 12:
                                // Download without playback; live streams and items not marked
                                // cacheable are skipped silently.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(selected.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.teldeto.deutschrap.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", selected.url);
                                        downloadIntent.putExtra("com.teldeto.deutschrap.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            case 13:
                                // Cancelling needs the bound cache service; there is no intent
                                // fallback.
                                if (this.playlist != null && audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.url);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only when the chosen row is the service's
                                // current track in this playlist, so another row's menu cannot
                                // stop unrelated playback.
                                if (audioService != null && this.playlist != null
                                        && this.playlist.matches(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            case 17:
                                if (audioService != null && this.playlist != null
                                        && this.playlist.matches(audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break menuSwitch;
                            case 18:
                                // Restart from the beginning: the playing track seeks to 0, and in
                                // every case the cache records position 0 for that URL. Rows are
                                // redrawn when anything changed.
                                if (audioService != null && this.playlist != null) {
                                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoResume(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setPosition(this.playlist.getUrl(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setPosition(this.playlist.getUrl(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuSwitch;
                            case 19:
                                // Deletes the cached copy, through the bound service or a DELETE
                                // intent to AudioCacheService.
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(selected.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.teldeto.deutschrap.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", selected.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuSwitch;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Track info: storing the item and showing the spinner dialog is enough, because
                // onPrepareDialog for that dialog starts the lookup.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLiveStream();
                    pendingTrackItem = selected;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters: views are wired before the state is restored, and the restored title is
        // applied before any playlist work can change it.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio374970_activity_title);
        // The control bar is inflated from a stub so the layout resource can be chosen here; the
        // stub is hidden if nothing was inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppIdentity.getAppNameId(this);
        }
        boolean restoringInfo;
        if (bundle != null) {
            // restoringInfo is true when the info dialog was showing or a lookup was interrupted,
            // so the playlist load below asks for a fresh read.
            restoringInfo = bundle.getBoolean(STATE_INFO_DIALOG);
            showingTrackInfo = restoringInfo;
            lastBadUrl = bundle.getString(STATE_LAST_BAD_URL);
            pendingTrackItem = bundle.getParcelable(STATE_INFO_GETTING);
            if (pendingTrackItem != null) {
                restoringInfo = true;
            }
            trackInfoTitle = bundle.getString(STATE_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_INFO_SCROLL, 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean(STATE_REFRESH_SPINNING);
            refreshNeeded = bundle.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            restoringInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may request auto-play of one track; the value waits for the
            // playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFromStart = false;
        // If the manager is already busy with this playlist a second request is not started; its
        // broadcast will deliver the playlist.
        if (!Audio374970_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio374970_track_types,
                    R.array.Audio374970_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age passed to the manager: 86400000 ms, that is 24 hours, normally, and
                // 0 when a track-info dialog is being restored.
                refreshPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.instanceId = "Audio374970/playlist_843024_702461_374970";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio374970_track_files,
                        R.array.Audio374970_track_titles, R.array.Audio374970_track_descriptions,
                        R.array.Audio374970_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                // On a fresh start both flags are computed here; after a restart they came from
                // the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio374970_track_types,
                        R.array.Audio374970_track_files);
            }
            // An expansion already in progress gets its spinner back.
            if (Audio374970_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio374970.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio374970.this.showingTrackInfo = false;
                    }
                }).create();
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup with interruption and removes
                // the dialog so the next showDialog creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio374970.this.trackInfoTask != null) {
                            Audio374970.this.trackInfoTask.cancel(true);
                            Audio374970.this.trackInfoTask = null;
                            Audio374970.this.pendingTrackItem = null;
                            Audio374970.this.removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon when enabled, and removed from the menu
        // otherwise.
        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for playlists that can be refreshed; a spinner requested
        // before the menu existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshState();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running metadata lookup is cancelled with interruption so it does not deliver into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when the current index is valid; otherwise a toast says there is no
                // current track.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateAdapter can return to it when the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String s = "";
                // Share prefers the service's live now-playing text, skipping the placeholder, and
                // appends the URL of a remote current item; without a prepared service it
                // describes the screen's current track, and with nothing at all it names the app.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeTrack(playlist.getCurrentItem());
                }
                String shareText = s.length() == 0
                        ? getString(R.string.listening_to, AppIdentity.getAppName(this, appNameId))
                        : s;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items change the mode silently and report unhandled, so the base class also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the no-title string instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream block and description follow one rule: heading,
                // divider and text are shown only when the text is non-empty and hidden otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out; it is
                        // restored only when a description row is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio374970.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Starts the lookup suited to the pending item: stream metadata for live streams,
            // embedded tags for assets, and a remote read for everything else. Each task reports
            // back through a callback that ends in showTrackInfo or a fallback.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A stream URL that already failed is not queried again; the dialog opens at
                    // once with empty metadata.
                    if (isUrlNew(item.url)) {
                        this.pendingTrackItem = item;
                        LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(new Audio374970MetadataListener(this, item));
                        trackInfoTask = liveStreamInfoTask;
                        liveStreamInfoTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoCallback assetCallback = new Audio374970TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(assetCallback);
                    trackInfoTask = assetMetadataTask;
                    try {
                        String url = item.url;
                        // after a restore the lookup starts before the playlist is loaded
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when it is set, so
                        // folder "audio" and URL "a.mp3" open "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio374970ShowFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(assetCallback);
                trackInfoTask = remoteMetadataTask;
                remoteMetadataTask.execute(new String[]{item.url});
                return;
            }
            // No pending item, e.g. when the lookup already finished before a restore, so the
            // spinner is removed on the next loop pass.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio374970.this.removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries matching the stored modes each time the menu opens; any repeat
        // mode other than ONE_TRACK or ALL_TRACKS ticks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from handleStoragePermission. An empty result array, from an
        // interrupted request, counts as a refusal, and the stored request is cleared in every
        // case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: a manager status of EXPANDED runs the expansion again,
        // SAVED reloads with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.restart();
            PlaylistStatus status = Audio374970_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A running lookup's item is saved so onCreate can reopen the spinner and restart the
        // lookup.
        if (pendingTrackItem != null) {
            bundle.putParcelable(STATE_INFO_GETTING, pendingTrackItem);
        }
        bundle.putString(STATE_LAST_BAD_URL, lastBadUrl);
        bundle.putBoolean(STATE_INFO_DIALOG, showingTrackInfo);
        // The scroll offset is read live from the dialog at save time; when the dialog is closed
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(STATE_INFO_SCROLL, trackInfoScrollY);
            }
        }
        bundle.putString(STATE_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(STATE_REFRESH_SPINNING, refreshSpinning);
        bundle.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        bundle.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The player is bound only once across starts; START with player type 0 is the bind
        // intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.teldeto.deutschrap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldeto.deutschrap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, paired with the unconditional unbind in
        // onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.deutschrap.broadcast.STATE_CHANGED");
            filter.addAction("com.teldeto.deutschrap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldeto.deutschrap.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldeto.deutschrap.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldeto.deutschrap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.deutschrap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldeto.deutschrap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Controls are drawn from whatever service reference is held now; onServiceConnected
        // refreshes them again when the binding completes.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio374970_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The player is unbound only if the connection completed; the cache binding made in
        // onStart is always released.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and the progress chain removed from the seek bar it was posted
        // on, so nothing updates a stopped screen.
        titleView = null;
        findViewById(R.id.seekbar).removeCallbacks(progressUpdater);
        seekBar = null;
        stopRefreshAnimation();
        stopTitleBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 is ignored; the foreground always goes to applyToolbarColors, where
        // -1 selects the theme colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the results of SetRingtoneService, which setTrackAs starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.teldeto.deutschrap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.teldeto.deutschrap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED adopt the delivered playlist and
     * reapply the stored modes to it, NOT_LOADED falls back to expanding from resources, and an
     * ERROR broadcast whose status is ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = true;
            if ("com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated afterwards only
                // if it is held and either has no playlist or plays the old one. A service playing
                // some other playlist is left alone.
                if (Audio374970.this.audioService == null
                        || Audio374970.this.audioService.getPlaylist() != null
                        && !Audio374970.this.audioService.getPlaylist().matches(Audio374970.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio374970.this.getRepeatMode();
                Playlist.PlaybackOrder order = Audio374970.this.getShuffleMode();
                // The manager hands over its result through a static slot rather than the intent;
                // with nothing there the broadcast changes nothing.
                Playlist loaded = Audio374970_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio374970.this.playlist = loaded;
                    Audio374970.this.playlist.repeatMode = repeatMode;
                    Audio374970.this.playlist.playbackOrder = order;
                    Audio374970.this.syncServicePlaylist(Audio374970.this.playlist);
                    Audio374970.this.updateAdapter();
                    Audio374970.this.updateModeIndicators();
                    // A freshly loaded playlist is written back at once so the saved copy carries
                    // the reapplied modes.
                    Audio374970.this.savePlaylist();
                    if (syncService) {
                        // syncService is true only when audioService was non-null at the check
                        // above.
                        Audio374970.this.audioService.setPlaylist(Audio374970.this.playlist);
                        Audio374970.this.audioService.resumePosition = 0;
                    }
                    Audio374970.this.updatePlaybackControls();
                    // After a load while the service is paused on this playlist, the time label
                    // resumes blinking.
                    if (Audio374970.this.audioService != null && Audio374970.this.isPlayingCurrentPlaylist()
                            && Audio374970.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio374970.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio374970.this.expandPlaylist();
                return;
            }
            if ("com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio374970.this.audioService == null
                        || Audio374970.this.audioService.getPlaylist() != null
                        && !Audio374970.this.audioService.getPlaylist().matches(Audio374970.this.playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Audio374970.this.getRepeatMode();
                Playlist.PlaybackOrder order = Audio374970.this.getShuffleMode();
                Playlist loaded = Audio374970_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio374970.this.playlist = loaded;
                    Audio374970.this.playlist.repeatMode = repeatMode;
                    Audio374970.this.playlist.playbackOrder = order;
                    Audio374970.this.syncServicePlaylist(Audio374970.this.playlist);
                    Audio374970.this.updateAdapter();
                    Audio374970.this.updateModeIndicators();
                    if (syncService) {
                        Audio374970.this.audioService.setPlaylist(Audio374970.this.playlist);
                        Audio374970.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                Audio374970.this.stopRefreshAnimation();
                return;
            }
            if (!"com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.teldeto.deutschrap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio374970.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the playback service. Every broadcast is ignored unless the service is on this
     * screen's playlist, so a service playing another screen's list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio374970.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.teldeto.deutschrap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.teldeto.deutschrap.extra.STATE");
                intent.getIntExtra("com.teldeto.deutschrap.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with progress at zero;
                // Stopped resets progress and blanks the title unless the placeholder is showing;
                // Playing rebuilds all controls; Paused shows play and starts the blink. The list
                // is redrawn after each state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio374970.this.audioService != null) {
                            Audio374970.this.setTrackTitle(Audio374970.this.audioService.getNowPlayingText());
                        }
                        Audio374970.this.updatePlayPauseButtons(true);
                        Audio374970.this.stopTitleBlink();
                        if (Audio374970.this.seekBar != null) {
                            Audio374970.this.seekBar.setProgress(0);
                        }
                        Audio374970.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio374970.this.resetProgress();
                        Audio374970.this.updatePlayPauseButtons(false);
                        Audio374970.this.stopTitleBlink();
                        if (Audio374970.this.statusText != null
                                && !Audio374970.this.statusText.equals(Audio374970.this.getString(R.string.no_track))) {
                            Audio374970.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio374970.this.updatePlaybackControls();
                        Audio374970.this.updatePlayPauseButtons(true);
                        Audio374970.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio374970.this.updatePlayPauseButtons(false);
                        Audio374970.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio374970.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.teldeto.deutschrap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio374970.this.seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.teldeto.deutschrap.extra.SEEK_POSITION", 0);
                    Audio374970.this.seekBar.setProgress(position);
                    Audio374970.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.teldeto.deutschrap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teldeto.deutschrap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text arriving after a
                // stop is blanked unless the placeholder is showing, matching the Stopped
                // handling.
                if (text != null && text.length() != 0) {
                    if (Audio374970.this.audioService != null
                            && Audio374970.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio374970.this.statusText != null
                            && !Audio374970.this.statusText.equals(Audio374970.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio374970.this.getString(R.string.no_track);
                }
                Audio374970.this.setTrackTitle(text);
                return;
            }
            if (!"com.teldeto.deutschrap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.teldeto.deutschrap.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; an error without a message
                // leaves the title as it is.
                String message = intent.getStringExtra("com.teldeto.deutschrap.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio374970.this.setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground reads the activity's playlist and
         * services from the background thread.
         */
        Audio374970 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service; the result is then
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist no row counts as current, so rows
                    // here only have their stored states corrected.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only URLs the cache already tracks are examined. A cached flag is
                            // dropped when caching is off or the file is gone; a DOWNLOADED entry
                            // not yet flagged is flagged if its file exists, or reset to NONE.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading; a PLAYING or STREAMING entry that is not the
                                // service's current item is marked STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED when paused; a stopped item keeps its state.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached-flag and DOWNLOADED corrections run;
                    // playing states are left untouched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether any entry changed and the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
