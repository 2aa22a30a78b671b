/*
 * An Android activity that lists the tracks of one playlist in a RecyclerView above a control bar,
 * and plays them by sending intents to a bound AudioService. onStart binds the player and cache
 * services and registers three local broadcast receivers. Player broadcasts update the seek bar,
 * time labels, title and play/pause buttons, but only while the service plays a playlist matching
 * this screen's. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by a playlist manager service whose broadcasts replace it and hand it
 * to the player. Row context menus set sounds (after permission steps), share, cache, rewind or
 * show track info through a progress dialog and a metadata task, while shuffle and repeat live in
 * shared preferences and are read back through getShuffleMode and getRepeatMode.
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

/**
 * Implements the adapter's row-click and row context-menu callbacks as well as
 * View.OnClickListener, so the PlaylistAdapter built in refreshPlaylistView sends taps to
 * onItemClick and long-press menus to onCreateContextMenu, while the control bar buttons wired in
 * onCreate all arrive at onClick and are told apart by view id.
 */
public class Audio374911 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * The list this screen shows. For an expandable list it stays null until the playlist manager
     * broadcasts a loaded or expanded list, and it may be swapped for the service's own instance
     * when that one matches, which is why the methods here test it for null before use.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioCache cacheLink;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * -1 means not yet resolved; onCreate fills it from AppIdentity once, and both share fallbacks
     * pass it to AppIdentity.getAppName.
     */
    int appNameId = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and row index of a set-as-sound request that
     * waits on a permission dialog or the system write-settings screen. Both are -1 when nothing
     * is pending, and each grant, denial, cancel or completed dispatch puts them back to -1. They
     * are not written to the saved state, so a recreated activity finds nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    /**
     * Both tints start with the same value and are overwritten by applyToolbarTheme, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the toolbar's primary text
     * colour; indicators use activeTint when a mode is on and inactiveTint when it is off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Last toolbar swatch other than -1; it is also applied as the background of the music control
     * bar.
     */
    private int swatchColor;

    // service connections
    private boolean cacheBound;

    // services
    private AudioCacheService cacheService;

    /**
     * Guard pair for the player binding: serviceBinding is set before bindService so a second
     * onStart does not request another bind while one is pending, serviceBound is set once
     * onServiceConnected runs, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Bound player service, taken from the binder in playbackConnection. Controls send it intents
     * for play, pause, stop, next and previous, and call its methods directly to hand over
     * playlists, seek and set the repeat mode.
     */
    private AudioService audioService;

    // receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Null means not registered. onStart creates and registers each receiver only when its field
     * is null, and onStop unregisters and nulls it, so each registration is paired with exactly
     * one unregister.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // context menu flags
    private boolean ringtoneMenuEnabled = true;

    /**
     * These flags gate both the items added in onCreateContextMenu and the handling of groups 1 to
     * 4 in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    // refresh item for playlist refresh
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu then starts the spinner. It is saved in the instance state, so a spinner
     * running before a rotation restarts afterwards.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needsRefresh;
    /**
     * True when the track arrays describe a playlist that the playlist manager must expand, load
     * and save; it selects the manager path in onCreate and enables the status check in onRestart
     * and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service exist; refreshPlaylistView
     * and playbackConnection check it and clear it after use, and onCreate resets it to false.
     */
    private boolean playFirstPending;

    /**
     * Created on the main thread along with the activity, so runnables posted from metadata
     * callbacks change dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * Set when the activity hands over a retained instance for a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row that is being removed,
        // are ignored; any other position is passed to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back with getGroupId and getItemId. The menu is built only
        // for a valid row of a loaded playlist; the track-info item (group 6) is added only when
        // the row has an item, and the ringtone item also needs a cellular radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // hasCellularRadio answers true when no TelephonyManager is available, so the ringtone
            // item stays in that case as well.
            if (ringtoneMenuEnabled && hasCellularRadio()) {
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
        return this.getString(R.string.Audio374911_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
        // Check which request we're responding to
        switch (requestCode) {
            // Request code 50 is the write-settings screen started by requestWriteSettings. The
            // result code is not read; the grant is checked again with canWriteSettings, and on
            // success the stored request continues through setAsAudioWithPermission, which may
            // still ask for storage permission before dispatching.
            case 50:
                // write settings screen; continue if the permission is now granted
                if (canWriteSettings()) {
                    // Both values must still be set; they are lost when the activity is recreated
                    // while the settings screen is open, and then nothing is resumed.
                    if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                        this.setAsAudioWithPermission(this.pendingRequestCode, this.pendingItemId);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Controller Helpers

    @Override
    public void onClick(View view) {
        // A null view does nothing; otherwise the view id picks the control, and buttons that need
        // the player do nothing while it is unbound.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // user pressed Play
                if (this.audioService != null) {
                    // Play hands the service this screen's playlist before sending the play
                    // intent, replacing whatever list it held, and clears resumePosition first.
                    // With no bound service the button does nothing.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    // pass intent to the service
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current playlist index is sent as the track to play, or 0 when there is
                    // no playlist; the player type extra is fixed at 0.
                    intent.putExtra("com.teldeto.deutschrap.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.teldeto.deutschrap.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // user pressed Pause
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                // user pressed Stop
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // user pressed Previous
                if (this.isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist is true only with a bound service whose playlist
                    // matches ours, so the service call here always has a service. When the
                    // service plays something else, Previous and Next only move this list's cursor
                    // and redraw the rows, without starting playback.
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // user pressed Next
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // user pressed Shuffle
                Playlist.PlaybackOrder mode = this.getShuffleMode();
                // Shuffle toggles between two states read from preferences through getShuffleMode,
                // so any order other than SEQUENTIAL turns shuffle off.
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.applyShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // user pressed Repeat
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode each time.
                switch (mode) {
                    case OFF:
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // which list item is this from?
        int index = item.getItemId();
        // The item id is the row position set in onCreateContextMenu; -1 marks an item that did
        // not come from a row and is left to the base class. Every recognised group returns true,
        // even when its flag is off or nothing could be done, so the base class never sees those
        // items.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // what was selected?
        AudioItem audioItem;
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set the row as ringtone, notification or alarm. Where system settings
            // cannot be written yet (Android M and later without the grant), requestWriteSettings
            // prompts first and onActivityResult resumes with the stored group and row; otherwise
            // setAsAudioWithPermission handles the storage permission and the dispatch.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Ring Tone
                    if (this.canWriteSettings()) {
                        this.setAsAudioWithPermission(1, index);
                    } else {
                        this.requestWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    // Notification Sound
                    if (this.canWriteSettings()) {
                        this.setAsAudioWithPermission(2, index);
                    } else {
                        this.requestWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    // Alarm Sound
                    if (this.canWriteSettings()) {
                        this.setAsAudioWithPermission(3, index);
                    } else {
                        this.requestWriteSettings(3, index);
                    }
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    // Share with Other Apps
                    intent = null;
                    // Sharing a row builds the same text as the options-menu share, falling back
                    // to the app name when the built text is empty; a missing playlist or item
                    // shows an error toast and starts no chooser.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String share = this.buildNowPlayingText(audioItem);
                            if (share.length() == 0) {
                                share = this.getString(R.string.listening_to, AppIdentity.getAppName(this, this.appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            case 6:
                // menu item selected to view Track info
                if (this.playlist != null) {
                    // Track info: the item is remembered in pendingItem and dialog 3 is shown;
                    // onPrepareDialog for id 3 then reads pendingItem and starts the matching
                    // metadata lookup.
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            case 11:
                // menu item selected to download and play a track
                if (this.playlist != null) {
                    // Download-and-play accepts only cacheable items that are not live streams.
                    // The play intent is wrapped in a PendingIntent for the cache service and
                    // carries the row index, this playlist's id, the manager's action prefix, the
                    // title and a second PendingIntent that loads this screen's saved playlist
                    // file.
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code per call keeps each PendingIntent distinct;
                        // PendingIntent matching ignores extras, so with a repeated code and flags
                        // 0 a later download would reuse an earlier intent's track index.
                        int requestId = IdGenerator.next();
                        Playlist autoPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.teldeto.deutschrap.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.teldeto.deutschrap.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.teldeto.deutschrap.extra.PLAYER_TYPE", 0);
                        if (autoPlaylist != null) {
                            autoPlayIntent.putExtra("com.teldeto.deutschrap.extra.PLAYLIST_ID", autoPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.teldeto.deutschrap.extra.PLAYLIST_MANAGER_PREFIX", Audio374911_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.teldeto.deutschrap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio374911_PlaylistManager.createLoadIntent(this, "Audio374911_playlist.json");
                        int loadRequestId = IdGenerator.next();
                        autoPlayIntent.putExtra("com.teldeto.deutschrap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestId, loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlayIntent, 0);

                        if (autoPlayPendingIntent != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with the
                            // autoplay extras, which can be sent before the binding has completed.
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.url, false, true, autoPlayPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.teldeto.deutschrap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.teldeto.deutschrap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.teldeto.deutschrap.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                // menu item selected to download
                if (this.playlist != null) {
                    // Plain download without autoplay, under the same cacheable and non-live rule;
                    // a bound service gets downloadFile, an unbound one a DOWNLOAD intent with
                    // AUTOPLAY false.
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.url);
                        } else {
                            intent = new Intent("com.teldeto.deutschrap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.teldeto.deutschrap.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // menu item selected to cancel download
                if (this.playlist != null && this.cacheService != null) {
                    // Cancelling needs a bound cache service; when it is not bound the item is
                    // consumed without effect.
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            // Groups 14 and 15 both just call playTrack, with no cache request.
            case 14:
            case 15:
                // menu item selected to just play, no downloading
                this.playTrack(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // pause
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; otherwise the item is still consumed. Auto-resume is
                    // switched off and resumePosition cleared before the intent goes out.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        // pass intent to the service
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            case 17:
                // stop
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        // pass intent to the service
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                }
                return true;
            case 18:
                // rewind the track to the start
                if (this.audioService != null && this.playlist != null) {
                    // Rewind: for the track loaded in the service this seeks to 0 and also zeroes
                    // the cached position; for any other row only the cached position is zeroed,
                    // which needs a bound cache service. The rows are redrawn when something
                    // changed so positions shown in them update.
                    boolean didIt = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUrl(index), 0);
                        }
                        didIt = true;
                    } else {
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUrl(index), 0);
                            didIt = true;
                        }
                    }
                    if (didIt) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // menu item selected to delete file
                if (this.playlist != null) {
                    // The cached copy is deleted through the bound service, or by a DELETE intent
                    // when the service is unbound.
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            intent = new Intent("com.teldeto.deutschrap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldeto.deutschrap.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                        }
                        return true;
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        this.setToolbarTitle(R.string.Audio374911_activity_title);

        // inflate the music control panel
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The control bar layout is inflated into the stub before the buttons are looked up,
            // because the play, pause, previous, next, shuffle and repeat views live in it. NO_ID
            // leaves the inflated root's own id in place instead of replacing it.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControlsStub.inflate();
            if (musicControlsInflated == null) {
                // we don't have music control panel
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // get references to the play and pause buttons
        if (this.playButton == null) {
            // Play and pause keep references because updatePlayPauseButtons switches their
            // visibility; the other buttons only need this activity as their listener.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Controller Buttons
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // hookup the adapter
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true); // if you know that changes in content won't change the layout size of the RecyclerView
        // No adapter is set here; refreshPlaylistView attaches one once there is a playlist to
        // show.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppIdentity.getAppNameId(this);
        }

        // track info state
        boolean showingTrackInfo;
        // On recreation the track-info state, the shown title and the refresh flags come back from
        // the bundle. A restored pendingItem means a lookup was running, so it also counts as
        // showing track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = showingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        // handle intent
        Intent intent = this.getIntent();
        // AutoPlayTrack names a row to start once the service and playlist are both ready; -1
        // means none. It is consumed by playbackConnection or refreshPlaylistView, whichever runs
        // with both present.
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;

        // create the playlist
        if (!Audio374911_PlaylistManager.isLoading(this)) {
            // the playlist manager is not loading a playlist
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio374911_track_types, R.array.Audio374911_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // load with a 24 hour maximum age, unless track info is being shown
                this.loadPlaylist((!this.trackInfoShowing && !showingTrackInfo ? 86400000L : 0L));
            } else {
                // the list is not expandable, so build it directly from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.instanceId = "Audio374911/playlist_843024_702461_374911"; // per instance ID
                // A fixed list is built right away from the four resource arrays, with shuffle and
                // repeat taken from the saved preferences, and shown at once.
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio374911_track_files, R.array.Audio374911_track_titles,
                        R.array.Audio374911_track_descriptions, R.array.Audio374911_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.playbackOrder = this.getShuffleMode();
                loadedBuilder.repeatMode = this.getRepeatMode();
                loadedBuilder.ownerClassName = this.getClass().getName();
                this.playlist = loadedBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // the playlist manager is already loading; restart the refresh icon if it's expanding
            if (savedInstanceState == null) {
                // A load or expansion already in progress will broadcast its result to the
                // receiver registered in onStart, so nothing new is requested; the flags are
                // recomputed only on a fresh start, since a recreated activity restored them, and
                // the spinner restarts if an expansion is running.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio374911_track_types, R.array.Audio374911_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio374911_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // setup the ad layout
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // get initial display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // apply the toolbar theme
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows track info and id 3 a spinner while it is fetched. Dialog 2
        // is built once and refilled by onPrepareDialog each time it is shown.
        switch (id) {
            case 2:
                // Track Info
                LayoutInflater inflateHelper = LayoutInflater.from(this);
                this.trackInfoView = inflateHelper.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear trackInfoShowing, so onPrepareDialog
                                // and onSaveInstanceState treat the dialog as closed.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            case 3:
                // Getting Track Info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup, forgets the item and removes
                        // the dialog so the next request builds a fresh one. Without a running
                        // task the dialog just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // While shareAsAction is set the share item is always shown in the toolbar with its own
        // icon; otherwise it is removed.
        if (this.shareAsAction) {
            // show as an action
            android.view.MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needsRefresh is set; its reference lets the spinner
        // be started and stopped, and a spinner requested before the menu existed is started now.
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running metadata lookup and drops the item it was for; the service is unbound in
        // onStop, so only the field is cleared here.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // handled stays false for unknown items and for the two shuffle entries, so those are also
        // offered to the base class, which performs parent-child navigation.
        boolean handled = false;
        switch (item.getItemId()) {
            case (R.id.goto_current_track):
                // Scrolls to the current track only when it is a valid index; otherwise a toast
                // says there is none.
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case (R.id.refresh):
                // refresh the playlist
                this.savePlaylistState();
                // Refresh stores the scroll position and player state, then starts a new
                // expansion, which also shows the spinner.
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case (R.id.repeat_mode_all):
                // repeat all tracks
                if (this.playlist != null) {
                    // The repeat entries need a loaded playlist; without one they fall through to
                    // the base class.
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_off):
                // repeat off
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_single):
                // repeat the current track only
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case (R.id.share):
                // Share with Other Apps
                String share = "";
                Intent sendIntent;
                // With a prepared service the text is its now-playing text, unless that equals the
                // no-track string, followed by a space and the URL when the current item is
                // remote; otherwise it is the current playlist item's text. For example a remote
                // item titled Intro gives the listening-to text for Intro, a space, then its URL.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        share = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        // append the item url
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += item2.url;
                    }
                } else {
                    // nothing is playing, so just indicate the current track if available
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        share = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                }
                // When no text could be built the share names the app instead.
                if (share.length() == 0) {
                    share = this.getString(R.string.listening_to, AppIdentity.getAppName(this, this.appNameId));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                this.startActivity(sendIntent);
                handled = true;
                break;
            case (R.id.shuffle_mode_off):
                // shuffle off
                this.applyShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case (R.id.shuffle_mode_on):
                // shuffle on
                this.applyShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case (R.id.stop):
                // user pressed Stop
                if (this.audioService != null) {
                    // Stop in the options menu sends the same stop intent as the Stop button.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            default:
                // do nothing
                break;
        }
        if (!handled) {
            // perform parent-child navigation
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    // Activity Logic

    @Override
    protected void onPause() {
        // The scroll position, player state and current index are written on every pause, so
        // refreshes and later starts can return to them.
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For id 2 each section (artist, album, year, stream statistics, description) shows its
        // heading, divider and text only when its value is non-empty, and the title falls back to
        // a no-title string. Nothing is filled while trackInfoShowing is false.
        if (id == 2) {
            // Track Info
            if (this.trackInfoShowing && this.trackInfoView != null) {
                // title
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                // artist
                View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // album
                headerView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // year
                headerView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // shoutcast metadata
                headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // description
                headerView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // scroll to the previous position if any
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out; scrolling before layout would be clamped to the
                        // old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Getting Track Info
            final AudioItem item = this.pendingItem;
            // For id 3 the dialog starts the lookup for pendingItem: live streams use
            // LiveStreamInfoTask on the URL, bundled assets AssetMetadataTask on an opened file
            // descriptor, and other items RemoteMetadataTask on the URL; the listener objects
            // receive this activity and the item.
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // streaming metadata
                    if (this.isUrlNew(item.url)) {
                        // A URL equal to lastBadUrl is not fetched again; empty metadata is shown
                        // at once, which gives only the title and description.
                        this.pendingItem = item;
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(new Audio374911MetadataListener(this, item));
                        this.metadataTask = liveTask;
                        liveTask.execute(item.url);
                    } else {
                        // we already know it's bad
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // podcast metadata
                    this.pendingItem = item;
                    TrackInfoCallback responseListener = new Audio374911TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // local metadata
                        AssetMetadataTask assetTask = new AssetMetadataTask(responseListener);
                        this.metadataTask = assetTask;
                        try {
                            String fileName = item.url;
                            // after a restore the lookup starts before the playlist is loaded
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets under the playlist folder are opened by relative path; for
                            // example folder audio and url intro.mp3 open audio/intro.mp3.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(this.getAssets().openFd(fileName));
                        } catch (IOException ex) {
                            // Any IOException, such as a missing asset, clears the task and the
                            // pending item, removes the progress dialog and tells the user.
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio374911ErrorToastRunnable(this));
                            }
                        }
                    } else {
                        // remote metadata
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(responseListener);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(item.url);
                    }
                }
            } else {
                // Without an item, for example after a restore where nothing was pending, the
                // spinner is removed in a posted runnable, after the current show has finished.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio374911.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update selection for shuffle mode
        android.view.MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The radio-style submenus are set from the saved modes each time the menu opens:
        // shuffle_mode_on is checked unless the order is SEQUENTIAL, and repeat_mode_off is
        // checked unless the mode is ALL_TRACKS or ONE_TRACK.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                Playlist.PlaybackOrder shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // update selection for repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request codes are the menu types set in setAsAudioWithPermission: 1 ringtone, 2
            // notification, 3 alarm. Code 3 maps to RingtoneManager.TYPE_ALARM, while 1 and 2
            // equal TYPE_RINGTONE and TYPE_NOTIFICATION. Only the first result is read because a
            // single permission is requested.
            case (1):
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case (2):
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case (3):
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after any result, granted or not, including codes passed
        // on to the base class.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react to the manager on restart: an EXPANDED status starts a fresh
        // expansion and SAVED reloads the file with a 24-hour maximum age; other statuses leave
        // the list as it is.
        if (this.playlistExpandable) {
            AdHelper.restart();
            // act on the playlist manager's current status
            PlaylistStatus status = Audio374911_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // flag that we're retaining the instance
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here mirror those read in onCreate. The in-flight item is written only when one
        // exists, and the description's scroll offset is read from the live view only while the
        // dialog shows; otherwise the key is absent and onCreate falls back to 0.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bind to the player service
        if (!this.serviceBound && !this.serviceBinding) {
            // The player is bound once per start, with serviceBinding covering the time before
            // onServiceConnected; BIND_AUTO_CREATE creates the service if it is not running. The
            // cache service, by contrast, is bound on every start.
            this.serviceBinding = true;
            Intent audioIntent = new Intent("com.teldeto.deutschrap.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.teldeto.deutschrap.extra.PLAYER_TYPE", 0);
            this.bindService(audioIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to the cache service
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // create and register the player service receiver
        if (this.audioReceiver == null) {
            // The player receiver listens for state, now-playing text, position, track and error
            // broadcasts sent through the local broadcast manager.
            IntentFilter intentSelector = new IntentFilter("com.teldeto.deutschrap.broadcast.STATE_CHANGED");
            intentSelector.addAction("com.teldeto.deutschrap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentSelector.addAction("com.teldeto.deutschrap.broadcast.POSITION_CHANGED");
            intentSelector.addAction("com.teldeto.deutschrap.broadcast.TRACK_CHANGED");
            intentSelector.addAction("com.teldeto.deutschrap.broadcast.ERROR");
            intentSelector.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentSelector);
            }
        }
        // create and register the ringtone receiver
        if (this.ringtoneReceiver == null) {
            IntentFilter intentSelector = new IntentFilter("com.teldeto.deutschrap.SetRingtoneService.RINGTONE_SET");
            intentSelector.addAction("com.teldeto.deutschrap.SetRingtoneService.ERROR");
            intentSelector.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentSelector);
            }
        }
        // create and register the playlist manager receiver
        if (this.playlistReceiver == null) {
            IntentFilter intentSelector = new IntentFilter("com.teldeto.deutschrap.Audio374911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentSelector.addAction("com.teldeto.deutschrap.Audio374911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentSelector.addAction("com.teldeto.deutschrap.Audio374911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentSelector.addAction("com.teldeto.deutschrap.Audio374911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentSelector.addAction("com.teldeto.deutschrap.Audio374911.PlaylistManager.broadcast.ERROR");
            intentSelector.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentSelector);
            }
        }
        // The controls are refreshed now; until the service connects they show the disabled
        // no-track state.
        this.refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ensure playlist is saved
        if (this.playlistExpandable && !Audio374911_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        // cancel the cache sync
        if (this.cacheSyncTask != null) {
            // Cancelling the sync task keeps it from redrawing rows after the screen has stopped,
            // since onPostExecute checks isCancelled.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // unbind from the player service
        if (this.serviceBound) {
            // The player is unbound only if the bind completed; the cache service is unbound every
            // time, matching the bind made on every onStart.
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // unbind from the cache service
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        // unregister the player service receiver
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        // unregister the ringtone receiver
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        // unregister the playlist manager receiver
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        // The progress updater is posted on the seek bar, so removing it from that view ends the
        // one-second refresh loop; the view references are dropped so the next start looks them up
        // again.
        this.findViewById(R.id.seekbar).removeCallbacks(this.progressUpdater);
        this.seekBar = null;
        this.stopRefreshSpinner();
        this.stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int primaryTextColor) {
        // save the swatch
        if (swatch != -1) {
            // -1 means no swatch was found; the bar colour is then left unchanged and only the
            // toolbar tints are reapplied.
            this.swatchColor = swatch;
            // update the bottom control background color
            LinearLayout bottomBar = (LinearLayout) this.findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(swatchColor);
            }
        }
        // make sure toolbar items color themselves
        this.applyToolbarTheme(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // AudioService

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing the same playlist as this
            // screen, so playback started from another list does not move these controls.
            final String action = intent.getAction();
            if (!Audio374911.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.teldeto.deutschrap.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.teldeto.deutschrap.extra.STATE");
                intent.getIntExtra("com.teldeto.deutschrap.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // anything else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Playing refreshes the controls, which restarts the one-second position
                    // updates; Paused starts the blinking time label; Stopped and Preparing reset
                    // the bar and time to zero.
                    case Playing:
                        Audio374911.this.refreshPlayerControls();
                        Audio374911.this.updatePlayPauseButtons(true);
                        Audio374911.this.stopBlinking();
                        break;
                    case Paused:
                        Audio374911.this.updatePlayPauseButtons(false);
                        if (Audio374911.this.blinkTimer != null) {
                            Audio374911.this.blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (Audio374911.this.seekBar == null) {
                            Audio374911.this.seekBar = (SeekBar) Audio374911.this.findViewById(R.id.seekbar);
                        }
                        if (Audio374911.this.seekBar != null) {
                            Audio374911.this.seekBar.setProgress(0);
                        }
                        Audio374911.this.setCurrentTime("0:00");
                        Audio374911.this.updatePlayPauseButtons(false);
                        Audio374911.this.stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (Audio374911.this.statusText != null && !Audio374911.this.statusText.equals(Audio374911.this.getString(R.string.no_track))) {
                            Audio374911.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Audio374911.this.audioService != null) {
                            Audio374911.this.setTrackTitle(Audio374911.this.audioService.getNowPlayingText());
                        }
                        Audio374911.this.updatePlayPauseButtons(true);
                        Audio374911.this.stopBlinking();
                        if (Audio374911.this.seekBar != null) {
                            Audio374911.this.seekBar.setProgress(0);
                        }
                        Audio374911.this.setCurrentTime("0:00");
                        break;
                }
                // update the recyclerview for the listening state
                RecyclerView.Adapter adapter = Audio374911.this.recyclerView.getAdapter();
                // Every state change redraws all rows so the row marked as listening follows the
                // player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldeto.deutschrap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio374911.this.seekBar != null) {
                    // The SEEK_POSITION extra drives both the bar and the label; when seekBar has
                    // been cleared the update is skipped.
                    int seekPosition = intent.getIntExtra("com.teldeto.deutschrap.extra.SEEK_POSITION", 0);
                    Audio374911.this.seekBar.setProgress(seekPosition);
                    Audio374911.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.teldeto.deutschrap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // set Now Playing text
                String value = intent.getStringExtra("com.teldeto.deutschrap.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; a real text that arrives while the player
                // is stopped and a track title is shown becomes blank.
                if (value == null || value.length() == 0) {
                    value = Audio374911.this.getString(R.string.no_track);
                } else if (Audio374911.this.audioService != null) {
                    if (Audio374911.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio374911.this.statusText != null && !Audio374911.this.statusText.equals(Audio374911.this.getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }
                Audio374911.this.setTrackTitle(value);
            } else if ("com.teldeto.deutschrap.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.teldeto.deutschrap.extra.ERROR_MESSAGE");
                if (value != null) {
                    Audio374911.this.setTrackTitle(value);
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; whatever its get returns is stored,
            // and the code below tests audioService for null before using it.
            Audio374911.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio374911.this.serviceBound = true;
            // update controls
            Audio374911.this.refreshPlayerControls();
            // A paused session of this playlist resumes the blinking time label after the bind.
            if (Audio374911.this.audioService != null && Audio374911.this.isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = Audio374911.this.audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (Audio374911.this.blinkTimer != null) {
                        Audio374911.this.blinkTimer.start();
                    }
                }
            }
            // get the playlist in case we just bound to a running service and didn't create it
            if (Audio374911.this.playlist != null && Audio374911.this.audioService != null) {
                Playlist playlist = Audio374911.this.audioService.getPlaylist();
                // Playlist reconciliation: a service without tracks takes this screen's list; a
                // service whose list matches ours keeps its own instance, which this screen and
                // its adapter then adopt so both see its current index and state; a different list
                // in the service is left alone.
                if (playlist == null || playlist.size() == 0) {
                    // service has none
                    Audio374911.this.audioService.setPlaylist(Audio374911.this.playlist);
                    Audio374911.this.audioService.resumePosition = 0;
                    Audio374911.this.audioService.setAutoResume(false);
                } else {
                    // service has a playlist; use it if it matches ours
                    if (Audio374911.this.playlist.matches(playlist)) {
                        Audio374911.this.playlist = playlist;
                        Audio374911.this.audioService.resumePosition = 0;
                        Audio374911.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio374911.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // A requested row takes precedence over playFirstPending, and both are cleared
                // once used. This runs only when a playlist exists; otherwise refreshPlaylistView
                // handles them later.
                if (Audio374911.this.autoPlayTrack >= 0) {
                    Audio374911.this.playTrack(Audio374911.this.autoPlayTrack);
                    Audio374911.this.autoPlayTrack = -1;
                    Audio374911.this.playFirstPending = false;
                } else if (Audio374911.this.playFirstPending) {
                    Audio374911.this.playTrack(0);
                    Audio374911.this.playFirstPending = false;
                }
            }
            // update indicator states
            Playlist.PlaybackOrder shuffleMode = Audio374911.this.getShuffleMode();
            // The indicators are set from the saved modes once the service is connected.
            Audio374911.this.updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio374911.this.getRepeatMode();
            Audio374911.this.updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service's process goes away unexpectedly, not on unbindService; only
            // the bound flag is cleared.
            Audio374911.this.serviceBound = false;
        }
    };

    // AudioCacheService

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is pointed at its shared data file and merges this screen's own
            // cache file into it, then a sync task reconciles the rows with the files on disk.
            Audio374911.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio374911.this.cacheBound = true;
            Audio374911.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio374911.this.cacheService.loadAndMerge("Audio374911_cache.dat");
            Audio374911.this.cacheSyncTask = new CacheSyncTask();
            Audio374911.this.cacheSyncTask.activity = Audio374911.this;
            Audio374911.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio374911.this.cacheBound = false;
            Audio374911.this.cacheLink = null;
        }
    };

    // SetRingtoneService

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldeto.deutschrap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.teldeto.deutschrap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // PlaylistManagerReceiver (load and expand)

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean doSave;
            // doSave is worked out before the playlist field is replaced: true when a service is
            // bound and has either no playlist or one matching the old list, false when no service
            // is bound or it holds a different list.
            if ("com.teldeto.deutschrap.Audio374911.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // whether we update the audio service playlist with our playlist at the end
                doSave = !(Audio374911.this.audioService == null
                        || Audio374911.this.audioService.getPlaylist() != null
                        && !Audio374911.this.audioService.getPlaylist().matches(Audio374911.this.playlist));
                // create playlist using loaded settings
                Playlist.RepeatMode repeatMode = Audio374911.this.getRepeatMode();
                // The loaded list takes the saved shuffle and repeat modes, so the preferences win
                // over whatever was stored with the list.
                Playlist.PlaybackOrder shuffleMode = Audio374911.this.getShuffleMode();
                Playlist playlist = Audio374911_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio374911.this.playlist = playlist;
                    Audio374911.this.playlist.repeatMode = repeatMode;
                    Audio374911.this.playlist.playbackOrder = shuffleMode;
                    Audio374911.this.syncServicePlaylist(Audio374911.this.playlist);
                    Audio374911.this.refreshPlaylistView();
                    Audio374911.this.updateShuffleIndicator(Audio374911.this.getShuffleMode());
                    Audio374911.this.updateRepeatIndicator(Audio374911.this.getRepeatMode());
                    // A loaded list is written back at once; an expanded one is not, since
                    // expandPlaylist asked the manager to save after expanding.
                    Audio374911.this.savePlaylist();
                    if (doSave) {
                        Audio374911.this.audioService.setPlaylist(Audio374911.this.playlist);
                        Audio374911.this.audioService.resumePosition = 0;
                    }
                    Audio374911.this.refreshPlayerControls();
                    if (Audio374911.this.audioService != null && Audio374911.this.isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = Audio374911.this.audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (Audio374911.this.blinkTimer != null) {
                                Audio374911.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.teldeto.deutschrap.Audio374911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built by expansion instead.
                Audio374911.this.expandPlaylist();
            } else if ("com.teldeto.deutschrap.Audio374911.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                doSave = !(Audio374911.this.audioService == null
                        || Audio374911.this.audioService.getPlaylist() != null
                        && !Audio374911.this.audioService.getPlaylist().matches(Audio374911.this.playlist));
                Playlist.RepeatMode repeatMode = Audio374911.this.getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = Audio374911.this.getShuffleMode();
                Playlist playlist = Audio374911_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio374911.this.playlist = playlist;
                    Audio374911.this.playlist.repeatMode = repeatMode;
                    Audio374911.this.playlist.playbackOrder = shuffleMode;
                    Audio374911.this.syncServicePlaylist(Audio374911.this.playlist);
                    Audio374911.this.refreshPlaylistView();
                    Audio374911.this.updateShuffleIndicator(Audio374911.this.getShuffleMode());
                    Audio374911.this.updateRepeatIndicator(Audio374911.this.getRepeatMode());
                    if (doSave) {
                        Audio374911.this.audioService.setPlaylist(Audio374911.this.playlist);
                        Audio374911.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                Audio374911.this.stopRefreshSpinner();
            } else if ("com.teldeto.deutschrap.Audio374911.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.teldeto.deutschrap.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // STATUS must name a PlaylistStatus constant; valueOf throws otherwise.
                    PlaylistStatus result = PlaylistStatus.valueOf(value);
                    switch (result) {
                        // loading and saving errors don't get handled at all
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // expanding errors stop the spinner
                        case ERROR_EXPANDING:
                            Audio374911.this.stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // hand the playlist to the service, keeping the service's current track and state when it plays the same list
    private void syncServicePlaylist(Playlist playlist) {
        // When the service holds a list, resetComparison runs before comparing. An exact match
        // only copies the player state across. A looser match carries over the current track: the
        // service's index when its item is the one playing, otherwise the new list is searched for
        // that item, then for its URL. A list that does not match at all is not handed over. Both
        // callers pass this.playlist, so both comparisons see the same list.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                if (!servicePlaylist.matchesExactly(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // get the currently playing item index
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service points at index 5, but an expansion inserted two tracks
                    // before it; the item at 5 no longer equals the playing item, indexOf finds it
                    // at 7 and 7 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // try to derive it
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOf(audioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's state is stored on the list, which savePlaylistState later writes
                // to preferences.
                playlist.playerState = this.audioService.getState();
            }
            // A service without a playlist gets this one directly, with no index matching.
            this.audioService.setPlaylist(playlist);
            this.audioService.resumePosition = 0;
        }
    }

    // Playback Controls

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the name inside the listening-to string. With a title: the title, then any
        // non-empty performer, composer and album in parentheses separated by commas, and the URL
        // after a space for remote items; for example title Song, performer A, album B gives Song
        // (A, B). Without a title only the URL is used, and a null item gives an empty name.
        String current = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                // show the filename
                title = audioItem.url;
                if (title != null && title.length() > 0) {
                    current = audioItem.url;
                }
            } else {
                current = title;
                String performer = audioItem.performer;
                String composer = audioItem.composer;
                String album = audioItem.album;
                boolean hasPerformer = (performer != null && performer.length() > 0);
                boolean hasComposer = (composer != null && composer.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                if (hasPerformer || hasComposer || hasAlbum) {
                    current += " (";
                    if (hasPerformer) {
                        current += performer;
                        if (hasComposer) {
                            current += ", " + composer;
                        }
                        if (hasAlbum) {
                            current += ", " + album;
                        }
                    } else if (hasComposer) {
                        current += composer;
                        if (hasAlbum) {
                            current += ", " + album;
                        }
                    } else if (hasAlbum) {
                        current += album;
                    }
                    current += ")";
                }
                if (audioItem.isRemote()) {
                    // indicate a stream
                    if (current.length() > 0) {
                        current += " ";
                    }
                    current += audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, current);
    }

    // request permissions as necessary before setting the sound
    private void setAsAudioWithPermission(int ringtoneType, int index) {
        // The request is stored first because the permission dialogs answer later. Without storage
        // permission the method returns; the system result reaches onRequestPermissionsResult,
        // whose request code is the menu type, so 1, 2 and 3 map back to ringtone, notification
        // and alarm.
        this.pendingRequestCode = ringtoneType;
        this.pendingItemId = index;
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, writePermission) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises showing a rationale, the user confirms first; OK asks for
            // the permission using the stored type as request code, and Cancel or back clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
                // show an explanation to the user *asynchronously*
                String promptText = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(promptText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio374911.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // don't do anything
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // don't do anything
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // no explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{writePermission},
                        ringtoneType);
            }
            return;
        }
        // set it
        switch (ringtoneType) {
            // With permission already granted, the menu type is converted to its RingtoneManager
            // type and the sound is set now.
            case (1):
                this.startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case (2):
                this.startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case (3):
                this.startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager to load this screen's saved JSON file, passing maxAge in
     * milliseconds (86400000 from onCreate and onRestart is 24 hours). The outcome arrives as a
     * loaded, not-loaded or error broadcast in PlaylistManagerReceiver, and not-loaded triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;
        intent = new Intent("com.teldeto.deutschrap.Audio374911.PlaylistManager.action.LOAD", null,
                this, Audio374911_PlaylistManager.class);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", "Audio374911_playlist.json");
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Row to start automatically, -1 when none.
     */
    private int autoPlayTrack = -1;

    // toggles the current time label on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label between visible and invisible while paused;
            // stopBlinking stops the timer and leaves the label visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflated in onCreateDialog for id 2 and read again by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Running metadata lookup, or null. Cleared by showTrackInfo, by cancelling the progress
     * dialog, in onDestroy and when an asset cannot be opened.
     */
    InfoLoadTask metadataTask;

    /**
     * Item whose info is being fetched; it is parcelled into the saved state so a restored
     * progress dialog can start the lookup again.
     */
    AudioItem pendingItem;

    /**
     * Compared by isUrlNew: a stream URL equal to it skips the live lookup and shows empty
     * metadata. Declared volatile, so a write from any thread is seen by reads on the main thread.
     */
    volatile String lastBadUrl;

    /**
     * When true the share item is forced into the toolbar with its own icon.
     */
    private boolean shareAsAction = true;
    /**
     * Track-info dialog state: filled by showTrackInfo, copied into dialog 2 by onPrepareDialog,
     * and saved and restored across recreation.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private static String getEventName() {
        // Lowercases the fixed type name, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeLabel(int ringtoneType) {
        int resId;
        // Takes RingtoneManager type values. Anything else, including the menu code 3, throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    private void requestWriteSettings(int ringtoneType, int index) {
        // Records the request before showing the notice, since the answer arrives later through
        // the dialog or onActivityResult. OK opens the system write-settings screen for this app's
        // package with request code 50; the negative button or a cancel clears the pending values.
        this.pendingRequestCode = ringtoneType;
        this.pendingItemId = index;
        // display a notice
        String promptText = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(promptText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // request permission to change settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldeto.deutschrap"));
                        Audio374911.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // don't do anything
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // don't do anything
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Called with a lookup result. The task and pending item are cleared at once; the dialog
        // swap runs on the main thread through the handler, removing the spinner, filling the
        // fields and showing dialog 2.
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // Null metadata or the shared empty instance, compared by identity, gives only
                    // the item title and an empty statistics section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        // display the shoutcast information as shoutcast information
                        String newline = System.getProperty("line.separator");
                        // With a song title the two are separated by a blank line, for example
                        // title Radio and song X give Radio, a blank line, then X. The statistics
                        // lines give online or offline from status, then current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title);
                        shoutcastText = Audio374911.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    Audio374911.this.showDialog(2);
                    isUrlNew(item.url);
                }
            });
        }
    }

    private boolean isUrlNew(String url) {
        // A null URL counts as not new, so a live stream without a URL is never looked up.
        return (url != null && !url.equals(this.lastBadUrl));
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        // SEQUENTIAL restores the plain shuffle icon with the inactive tint; SHUFFLE keeps the
        // current icon and uses the active tint.
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // inactive, indicate shuffle is off, can be turned on
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case SHUFFLE:
                    // active, indicate shuffle is on, can be turned off
                    tint = this.activeTint;
                    break;
                default:
                    // unknown, so just plain-base the icon
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyShuffleMode(Playlist.PlaybackOrder mode, String toast) {
        // immediately apply it to the playlist
        if (this.playlist != null) {
            // The local list is reshuffled when shuffle is turned on.
            this.playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // immediately apply it to the service
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        // The service's list is reshuffled only when its order differs from ours, so two lists
        // that already agree are not shuffled separately.
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE && (this.playlist == null || !playlist.hasSameShuffle(this.playlist))) {
                playlist.shuffle();
            }
        }
        // update the indicator
        this.updateShuffleIndicator(mode);
        // save it in the preferences
        SharedPreferences prefs = this.getPlayerPreferences();
        // The mode is stored with commit, which writes before returning; getShuffleMode reads it
        // back from here.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Options-menu changes pass a null toast and stay silent.
        if (toast != null && toast.length() > 0) {
            // let the user know what happened
            this.showToast(toast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        // OFF shows the repeat icon with the inactive tint; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the repeat icon, both with the active tint.
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    // indicate repeat is off, can be turned on
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    // active, indicate repeat single is on
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.activeTint;
                    break;
                case ALL_TRACKS:
                    // active, indicate repeat all is on
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.activeTint;
                    break;
                default:
                    // unknown, so just plain-base the icon and counter-color it
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode mode, String toast) {
        // immediately apply it to the service
        if (this.audioService != null) {
            // Repeat goes to the service first, then to the local list, the indicator and the
            // preferences.
            this.audioService.setRepeatMode(mode);
        }
        // immediately apply it to the playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // update the indicator
        this.updateRepeatIndicator(mode);
        // save it in the preferences
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            // let the user know what happened
            this.showToast(toast);
        }
    }

    // Player controls

    private boolean blinkVisible = false;

    private void updatePlayPauseButtons(boolean playbackStarted) {
        // Exactly one of play and pause is visible: pause only while playback has started on this
        // screen's playlist, play otherwise.
        boolean isPlaying = (playbackStarted && this.isPlayingThisPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String timeText) {
        // The label is looked up lazily and kept; unlike the title view it is not cleared in
        // onStop.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queueing several
            // messages.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the title for the saved state and the no-track comparisons, even when
        // no title view is present.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void applyToolbarTheme(int primaryTextColor) {
        // -1 means derive the active tint from the toolbar theme attribute; if that attribute is
        // missing the tint stays as it was. The inactive tint is a contrast colour computed
        // against the active one. Playback buttons and labels get the active tint, while shuffle
        // and repeat start inactive until their indicators are updated.
        if (primaryTextColor == -1) {
            // derive it from the toolbar theme
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
            }
        } else {
            this.activeTint = primaryTextColor;
        }
        this.inactiveTint = this.activeTint;

        // get a contrasting color
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            this.inactiveTint = ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr), this.activeTint);
        }

        // apply to all relevant icons
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.activeTint);
        }
        TextView timeCurrentLabel = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentLabel != null) {
            timeCurrentLabel.setTextColor(this.activeTint);
        }
        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.activeTint);
        }
    }

    private void playTrack(int index) {
        // update the current item in the playlist
        if (this.playlist != null) {
            // The playlist's current index moves first, so it changes even when nothing can be
            // played.
            this.playlist.setCurrentIndex(index);
        }
        // get the chosen track
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            // The track comes from the adapter; without an adapter, a track or a bound service
            // nothing is sent.
            track = adapter.getItem(index);
        }
        if (track != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                this.audioService.setAutoResume(false);
                // pass intent to the service
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.teldeto.deutschrap.extra.TRACK_INDEX", index);
                this.startService(intent);
                // titleView is dropped so the next setTrackTitle looks it up again. If the service
                // is not bound yet, the same play intent is used to bind; otherwise the controls
                // are refreshed.
                this.titleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // update the player controls
                    this.refreshPlayerControls();
                }
            }
        }
    }

    // utility

    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    private void startSetRingtoneService(int index, int ringtoneType) {
        // make sure the external media state is MEDIA_MOUNTED, not anything else like MEDIA_MOUNTED_READ_ONLY
        String state = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and a ringtone also needs a cellular radio; each failure shows its own toast. The
        // service then gets the item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem track = null;
                if (this.playlist.isValidIndex(index)) {
                    track = this.playlist.getItem(index);
                }
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        // live streams can't be set as a sound
                        String rejection = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                        Toast.makeText(this, rejection, Toast.LENGTH_LONG).show();
                    } else {
                        // ok to try it
                        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // refuse to set to a ringtone if there is no ringtone capability
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldeto.deutschrap.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.teldeto.deutschrap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.teldeto.deutschrap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // attempt to write to ringtone, but media is not mounted
            String toast = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat live in this named file, separate from the activity's own
        // preferences, which hold the scroll position and current track.
        return this.getSharedPreferences("com.teldeto.deutschrap.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, becomes
            // 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // The player state is stored by name together with the current index.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // The stored name is parsed with valueOf, so an unknown name throws, and a missing key
            // gives OFF. The fallbacks to the playlist and the service run only when no
            // preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = this.getPlayerPreferences();
        Playlist.PlaybackOrder shuffleMode = null;
        if (prefs != null) {
            // Same rule as getRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getPlaybackOrder();
            } else {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service whose playlist matches this screen's; the player receiver
        // and most controls use it as their gate.
        boolean isSame = (this.audioService != null
                && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist()));
        return isSame;
    }

    private boolean isCachedFilePresent(String fileName) {
        // The file check also requires a bound cache service.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private void refreshPlaylistView() {
        // The adapter is attached the first time; afterwards it is handed the new playlist.
        if (this.recyclerView == null) {
            return;
        }
        // recycler
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, Audio374911.this, Audio374911.this,
                    this.playlist, R.layout.audio_list_row_audio374911));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // sync the list with the cache
        this.cacheSyncTask = new CacheSyncTask();
        // A new cache sync is started each time the list is shown.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();

        // scroll to the previous position
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row stored by savePlaylistState, 0 when none.
            int lastListIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(lastListIndex);
            }
        }
        // playlist
        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a paused session of this list is not restarted; autoPlayTrack is cleared whether
            // or not it played. Example: AutoPlayTrack 3 with the service paused on another list
            // plays track 3.
            if (this.autoPlayTrack >= 0) {
                boolean playlistSame = this.playlist.matches(this.audioService.getPlaylist());
                // play when stopped, or when paused on a different playlist
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistSame) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an autoplay row or a pending first-track request nothing more happens.
                if (!this.playFirstPending) {
                    return;
                }
                boolean playlistSame = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistSame) {
                    this.playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having a radio.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void expandPlaylist() {
        // start an expansion
        Intent intent = new Intent("com.teldeto.deutschrap.Audio374911.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio374911_PlaylistManager.class);
        // The manager receives an empty list through its static slot carrying the instance id,
        // modes and owner class, then fills it from the four resource arrays named in the intent
        // and saves it to the JSON file after expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.instanceId = "Audio374911/playlist_843024_702461_374911";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio374911_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio374911_track_files);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio374911_track_titles);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio374911_track_descriptions);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio374911_track_types);
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", "Audio374911_playlist.json");
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stops on the expanded broadcast or on an expansion error.
        this.startRefreshSpinner();
    }

    private void savePlaylist() {
        // start saving the playlist
        Intent intent = new Intent("com.teldeto.deutschrap.Audio374911.PlaylistManager.action.SAVE", null,
                this, Audio374911_PlaylistManager.class);
        // The list travels through the manager's static slot rather than the intent, so it is set
        // before the service is started.
        intent.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", "Audio374911_playlist.json");
        Audio374911_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner; without the menu item yet,
        // the request is remembered and onCreateOptionsMenu starts it.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            // start it once the menu item exists
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only while the service plays this list; the time
            // label follows the thumb either way.
            if (fromUser && Audio374911.this.audioService != null) {
                if (Audio374911.this.isPlayingThisPlaylist()) {
                    Audio374911.this.audioService.seekTo(progress);
                }
                Audio374911.this.setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the bar and label from the service and reposts itself every 1000 ms while
            // playing; the loop ends when playback stops, the service is gone or seekBar has been
            // cleared.
            if (Audio374911.this.audioService == null) {
                return;
            }
            SeekBar seekBar = Audio374911.this.seekBar;
            if (seekBar == null) {
                return;
            }
            int position = Audio374911.this.audioService.getCurrentPosition();
            // -1 means no position: the bar receives -1, which the progress bar clamps to its
            // minimum, and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                String timeText = TimeFormatter.format(position);
                Audio374911.this.setCurrentTime(timeText);
            } else {
                seekBar.setProgress(position);
                Audio374911.this.setCurrentTime("0:00");
            }
            if (Audio374911.this.audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private void refreshPlayerControls() {
        // seekBar is looked up on each call because onStop clears it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Without a bound service playing this list the bar is disabled and everything is reset to
        // the no-track state.
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            // show fully disabled
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            // update the recyclerview for the listening state
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                // show settings for the currently loaded file
                int duration = this.audioService.getDuration();
                this.seekBar.setMax(duration);
                // The service's title replaces the shown one only when none is shown yet or it is
                // the no-track text.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    this.setTrackTitle(nowPlayingText);
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                duration = this.audioService.getDuration();
                this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // keep updating the progress while it's playing
                boolean playing = this.audioService.isPlaying();
                if (playing) {
                    // Removing before posting keeps a single updater loop running.
                    this.seekBar.removeCallbacks(this.progressUpdater);
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // there is a service, but it hasn't loaded anything yet
                this.seekBar.setProgress(0);
            }
            // update the listener and update as necessary
            this.seekBar.setOnSeekBarChangeListener(this.seekBarChangeListener);
            boolean playing = this.audioService.isPlaying();
            this.updatePlayPauseButtons(playing);
        }
    }

    private void stopBlinking() {
        // Acts only once the time label has been looked up.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener
                                   okCancelClickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, which it tells apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelClickListener)
                .setNegativeButton(android.R.string.cancel, okCancelClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Walks the playlist off the main thread, reconciling each tracked cache entry with the files
     * on disk and with the service's playback, and returns whether anything changed; onPostExecute
     * then redraws the rows unless the task was cancelled. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio374911 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean didChange = false;
            // Needs a playlist and a bound cache service; otherwise it reports no change.
            if (playlist != null && this.activity.cacheService != null) {
                boolean isEnabled = CacheSettings.isEnabled();
                boolean stayInSync = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // keep playing state in sync with playlist
                    boolean isPlayingList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem = (isPlayingList ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = this.activity.playlist.size();
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.url;
                            boolean isSame = track.isSameAs(currentItem);
                            // are we tracking it?
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem item = this.activity.cacheService.getItem(url);
                                if (item.cached) {
                                    // A cached entry is unmarked when caching is off or its file
                                    // is gone; a DOWNLOADED entry becomes cached when its file
                                    // exists and is reset to NONE otherwise.
                                    if (!(isEnabled && this.activity.isCachedFilePresent(item.fileName))) {
                                        this.activity.cacheService.setItemCached(url, false);
                                        didChange = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // make sure the downloaded file is still available
                                    if (isEnabled && this.activity.isCachedFilePresent(item.fileName)) {
                                        this.activity.cacheService.setItemCached(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    didChange = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto download on, QUEUED entries are requested again;
                                // entries still marked PLAYING or STREAMING that are no longer
                                // current go back to STOPPED.
                                if (stayInSync && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingList || !isSame)) {
                                    // no longer playing this item, so set it back to stopped
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    didChange = true;
                                }
                            }
                            // sync track state with what's playing in the service
                            if (isPlayingList && isSame) {
                                // The current item's entry takes the service's state: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    didChange = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // no playing state; just keep track of downloaded files
                    int trackCount = this.activity.playlist.size();
                    // Without a bound player only the cache flags are reconciled, as in the branch
                    // above; untracked entries and entries needing no change are skipped.
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.url;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem item = this.activity.cacheService.getItem(url);
                                if (item.cached) {
                                    if (isEnabled && this.activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemCached(url, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isEnabled && this.activity.isCachedFilePresent(item.fileName)) {
                                        this.activity.cacheService.setItemCached(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                didChange = true;
                            }
                        }
                    }
                }
            }
            return didChange;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned above; rows are redrawn only if something
            // changed, the task was not cancelled and the list view still exists.
            Boolean didChange = (Boolean) result;
            if (!this.isCancelled() && didChange && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Latest sync task; it is replaced each time a sync starts and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
}
