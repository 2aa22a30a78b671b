/*
 * Drives one playlist screen through its lifecycle. onCreate either asks
 * Audio375048_PlaylistManager for the stored playlist or builds one from resource arrays, and
 * PlaylistManagerReceiver picks up the manager's results from its static loaded-playlist slot.
 * onStart binds AudioService and registers two local receivers, onStop saves the playlist, unbinds
 * and unregisters them, and PlayerConnection reconciles the service's playlist with this screen's.
 * The seek bar, times, title and buttons follow the service through one-second polling and
 * AudioServiceReceiver broadcasts, but only while isPlayingCurrentPlaylist holds. Track info uses
 * managed dialogs 3 (fetching) and 2 (showing), whose fields survive recreation through
 * onSaveInstanceState and onCreate.
 */
package com.teldeto.deutschrap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The third playlist screen: lists its tracks (a bundled jingle, the live stream and the podcast
 * episodes its manager expands), plays them through the bound AudioService and shows a track's
 * info. It follows Audio374970, and so do its track-info callbacks, Audio375048MetadataListener,
 * Audio375048TrackInfoCallback, Audio375048ShowFallbackRunnable and Audio375048ErrorToastRunnable.
 */
public class Audio375048 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; isParentReachable asks it whether any class listed in
     * activity_000_classes is present.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Managed-dialog ids used by showDialog and removeDialog and dispatched in onCreateDialog and
     * onPrepareDialog: 3 is the progress dialog that starts a lookup, and 2 shows the result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Instance id of this screen's playlist; both places that build a playlist set it.
     */
    private static final String PLAYLIST_ID = "Audio375048/playlist_843024_702461_375048";
    /**
     * File name that the manager loads from and saves to; the load, expand and save intents all
     * carry it.
     */
    private static final String PLAYLIST_FILE = "Audio375048_playlist.json";
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back on recreation.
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
    private static final String EXTRA_TRACK_INDEX = "com.teldeto.deutschrap.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.teldeto.deutschrap.extra.PLAYER_TYPE";

    /**
     * Last text written to the title view. It is saved as StatusText and compared with no_track to
     * tell "no track" apart from a track name, an empty title or an error message.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first connection,
     * so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2. It is read from the live view when state is saved and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in dialog 2. fillTrackInfo or the track-info callbacks fill it, and it is saved
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item that dialog 3 should look up. It is saved as a Parcelable, so after recreation
     * onPrepareDialog(3) starts the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, if any. The progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoLoadTask trackInfoTask;
    /**
     * The last stream URL whose status lookup failed; Audio375048MetadataListener writes it. Saved
     * across recreation.
     */
    volatile String lastBadUrl;
    /**
     * True while dialog 2 is open. Its OK button and its cancel clear it, and onCreate uses it to
     * tell that an info dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * Whether the resource arrays contain entries the manager must expand. It decides whether
     * onStop saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Action item that carries the spinner. It is null until onCreateOptionsMenu finds it, and
     * stays null when that method removes the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; it is set whenever the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * This screen's playlist. A manager broadcast replaces it, and so does the service's own
     * object when the two match.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Label resource id of the application, read in onCreate; share uses it for the fallback text.
     */
    private int appNameId = -1;
    private Toast toast = null;
    /**
     * Starting tint, used until applyToolbarColors replaces both colours at the end of onCreate.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound and bindRequested together keep onStart from binding twice; onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested but the connection has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Visibility that the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so its posts run on the main thread's
     * queue; the dialog work is posted through it rather than run inside the caller.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection playerConnection = new PlayerConnection();

    // Toggles the current-time view on and off while playback is paused.
    private final BlinkTimer blinkTimer = new BlinkTimer(() -> {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
    });

    /**
     * A single Runnable instance, so removeCallbacks in updatePlaybackControls and onStop can
     * cancel earlier posts of it.
     */
    private final Runnable progressUpdater = this::updateProgress;

    /**
     * Takes the service's playlist when it is this screen's, or hands this screen's to a service
     * that has none.
     */
    private final class PlayerConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The checks below still allow audioService to be null after this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlists are reconciled, so the seek bar and
            // title show the service's state straight away.
            updatePlaybackControls();
            // A service already paused on this playlist starts the blinking time at once, because
            // that pause happened before this screen was connected.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // If the service holds a non-empty list that matches this one, the screen adopts
                // the service's object so both share one current index and order. A non-empty list
                // that does not match is left alone, and this screen keeps its own list.
                if (current != null && current.size() != 0) {
                    if (playlist.matches(current)) {
                        playlist = current;
                        // The resume position is cleared and auto-resume turned off whether the
                        // list is adopted here or handed over below.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // A service with no list, or with an empty one, receives this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
            }
            // The indicators are read from preferences, so they show the stored modes whichever
            // list the service holds.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    }

    /**
     * A drag from the user seeks when this playlist is the one playing; the time text follows the
     * thumb.
     */
    private final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only drags by the user are handled; this class's own setProgress calls arrive with
            // fromUser false and are ignored here.
            if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // While another playlist is playing, the thumb and time text still move but
                    // nothing seeks.
                    audioService.seekTo(progress);
                }
                // The progress uses the same units as the duration, since updatePlaybackControls
                // passes getDuration to setMax.
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }

    /**
     * Moves the seek bar and time text, again once a second while playing.
     */
    private void updateProgress() {
        if (audioService != null) {
            // The service returns -1 when it has no position; the time text then shows 0:00.
            int position = audioService.getCurrentPosition();
            seekBar.setProgress(position);
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            // The poll reschedules itself only while playing, so the chain ends by itself after a
            // pause or stop; onStop also removes any pending post.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    }

    /**
     * Builds the share line for one item: "title (artist, album, year)" with what is known, plus
     * the URL of a remote item, wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        // Example: title Song, artist A, empty album and year 1999 give Song (A, 1999), and a
        // remote item adds a space and its URL. An item with no title uses its URL alone, and a
        // null item passes empty text into listening_to.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String details = "";
                // Null or empty parts are skipped, and the rest are joined with a comma and a
                // space.
                for (String part : new String[]{item.artist, item.album, item.year}) {
                    if (part != null && part.length() > 0) {
                        details += (details.length() > 0 ? ", " : "") + part;
                    }
                }
                if (details.length() > 0) {
                    title = title + " (" + details + ")";
                }
                s = item.isRemote() ? title + " " + item.url : title;
            } else if (item.url != null) {
                s = item.url;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Asks the playlist manager to load the stored playlist file no older than maxAge ms.
     */
    private void refreshPlaylist(long maxAge) {
        // The answer arrives as a WAS_LOADED or WAS_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles; a not-loaded answer leads on to expandPlaylist.
        Intent intent = new Intent(Audio375048_PlaylistManager.ACTION_LOAD, null, this,
                Audio375048_PlaylistManager.class);
        intent.putExtra(Audio375048_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio375048_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream from its status line, or with the item's own
     * title and description when there is none.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // StreamMetadata.empty() is compared by identity: that object counts as "no metadata".
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // Example: with the song title X, the dialog title is the item title, two line
            // separators, then X. An empty song title leaves only the item title.
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Any non-zero status reads as online. The status block then lists current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no tags, so artist, album and year are blanked, which hides their sections
        // in dialog 2.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by Audio375048MetadataListener with a live stream's status line (null when the lookup
     * failed). The dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The task is cleared in the caller straight away; only the dialog swap is posted to the
        // handler.
        prepareTrackInfo();
        handler.post(() -> {
            // The fields are filled and showingTrackInfo is set before showDialog, because
            // onPrepareDialog(2) copies the fields into the views only while that flag is true.
            removeDialog(GET_TRACK_INFO_DIALOG);
            fillTrackInfo(item, metadata);
            refreshTrackInfoViews();
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
        });
    }

    /**
     * The lookup has ended: the task and pending item are cleared, so onSaveInstanceState no
     * longer saves it.
     */
    void prepareTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info is shown from its top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SRC_IN replaces the icon's own colour with the tint and keeps only its shape.
            button.setColorFilter(order == Playlist.PlaybackOrder.SHUFFLE ? accentColor : inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to this screen's and the service's playlist, updates the indicator and
     * stores the order; message is shown as a toast when not empty.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
        if (playlist != null) {
            // Shuffle runs on every switch to SHUFFLE, so choosing shuffle again draws a new
            // order.
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list takes the same order even when it is a different playlist from this
        // screen's.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            // When both hold the same object the shuffle above already covered it.
            if (order == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameShuffle(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        // commit writes synchronously. The stored name is what getShuffleMode, the indicators and
        // future playlist builds read back.
        getAudioPreferences().edit().putString("PLAYLIST_MODE", order.name()).commit();
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK gets the repeat-one icon. OFF keeps the plain repeat icon, drawn in the
            // inactive colour.
            view.setImageDrawable(getResources().getDrawable(mode == Playlist.RepeatMode.ONE_TRACK
                    ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(mode == Playlist.RepeatMode.OFF ? inactiveColor : accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service receives the mode through its setter, while this screen's playlist field is
        // written directly.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        getAudioPreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is shown only while this screen's playlist is playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing is true, but the service plays another playlist, so showPause is false
        // and play stays visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * A stream URL counts as new unless it is the last one whose lookup failed.
     */
    private boolean isUrlNew(String url) {
        // A null URL never counts as new, so a stream without a URL goes straight to the fallback
        // dialog.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Hands a loaded or expanded playlist to the service, keeping the service's current track
     * selected, when the service plays this playlist or none.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.resetComparison();
                // When the service's list is not exactly this screen's, the new list is accepted
                // only if it matches the service's. The current track is then carried over: the
                // service's index if that index still holds the playing item, otherwise the
                // playing item's position in the new list, looked up first by item and then by
                // URL.
                if (!current.matchesExactly(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        // A service playing some other list is left untouched.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    AudioItem playing = audioService.getCurrentItem();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), playing)) {
                        index = playing == null ? -1 : newPlaylist.indexOf(playing);
                        if (playing != null && index == -1) {
                            index = newPlaylist.indexOf(playing.url);
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (toast == null) {
            // One Toast is reused, so quick messages replace each other.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Tints the controls: -1 takes the toolbar theme's primary text colour as accent; the
     * inactive colour (shuffle and repeat when off) is the theme's contrast colour.
     */
    private void applyToolbarColors(int color) {
        // When themeId is 0 and color is -1, accentColor keeps its previous value and
        // inactiveColor becomes equal to it, so the indicators cannot show on and off by colour.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (color != -1) {
            accentColor = color;
        } else if (themeId != 0) {
            accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
        }
        inactiveColor = themeId != 0
                ? ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this, themeId), accentColor) : accentColor;
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageView view = (ImageView) findViewById(id);
            if (view != null) {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView view = (TextView) findViewById(id);
            if (view != null) {
                view.setTextColor(accentColor);
            }
        }
        // Redraws the shuffle and repeat indicators with the new colours.
        updateModeIndicators();
    }

    private void setTotalTimeText(String text) {
        ((TextView) findViewById(R.id.time_total)).setText(text);
    }

    /**
     * Makes index current and asks the service to play it, binding first when unbound.
     */
    private void playTrack(int index) {
        // The selection moves even when the checks below fail and nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup guards against an index the list does not hold.
        if (adapter != null && adapter.getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            // The action name comes from the service object, the class is addressed explicitly,
            // and the index travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // When unbound, the bind is requested here and the controls catch up in
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    private void setCurrentTimeText(String text) {
        currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // Setting the title also records it in statusText, which later checks compare with
        // no_track.
        statusText = text;
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager, which expands the
     * podcast and saves the result. The empty shell is published first, because the manager reads
     * it from there.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio375048_PlaylistManager.ACTION_EXPAND_PLAYLIST, null,
                getApplicationContext(), Audio375048_PlaylistManager.class);
        // The built playlist has no tracks; only its id, modes and owner reach the manager through
        // the static slot.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.instanceId = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio375048_PlaylistManager.setLoadedPlaylist(builder.build());
        // The manager rebuilds the tracks from these four array resources.
        intent.putExtra(Audio375048_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio375048_track_files);
        intent.putExtra(Audio375048_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio375048_track_titles);
        intent.putExtra(Audio375048_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio375048_track_descriptions);
        intent.putExtra(Audio375048_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio375048_track_types);
        intent.putExtra(Audio375048_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // With this flag the manager saves the expanded result itself, which is why
        // PlaylistManagerReceiver saves only after a plain load.
        intent.putExtra(Audio375048_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
        updateRefreshState();
    }

    /**
     * Shows the playlist in the list and scrolls to the stored row.
     */
    private void updateAdapter() {
        // The adapter is created once; after that it only receives the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio375048));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // The row comes from this activity's own preferences as stored by savePlaybackState, or 0
        // when nothing is stored.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preferences file that holds the shuffle and repeat choices under PLAYLIST_MODE
        // and REPEAT_MODE.
        return getSharedPreferences("com.teldeto.deutschrap.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // A missing key gives OFF; otherwise the value is an enum name written by setRepeatMode.
        return Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        return Playlist.PlaybackOrder.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
                Playlist.PlaybackOrder.SEQUENTIAL.name()));
    }

    /**
     * Stores the first fully visible row, which updateAdapter scrolls back to.
     */
    private void savePlaybackState() {
        // A result of -1, meaning no row is fully visible, is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", position == -1 ? 0 : position).commit();
    }

    /**
     * True only when the service is bound and plays this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts the refresh spinner, or remembers to start it once the menu exists.
     */
    private void updateRefreshState() {
        if (refreshMenuItem != null) {
            // Expanding the action view shows the spinner, and the pending flag is then cleared
            // because the request has been carried out.
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service, or resets
     * them when the service is not on this playlist.
     */
    private void updatePlaybackControls() {
        if (isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // Until the service is prepared, only the progress is reset; the duration and times
            // keep their previous values.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // An error message set earlier stays.
                if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.removeCallbacks(progressUpdater);
                    // Removing any pending post first keeps a single polling chain, however often
                    // this is called.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // When the service is not on this playlist, everything is reset, the blink stops and the
        // rows redraw against the new state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        notifyRowsChanged();
    }

    private void notifyRowsChanged() {
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The manager saves the playlist from its static slot, so it is set before the SAVE intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(Audio375048_PlaylistManager.ACTION_SAVE, null, this,
                Audio375048_PlaylistManager.class);
        intent.putExtra(Audio375048_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        Audio375048_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        blinkTimer.start();
    }

    private void stopTitleBlink() {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A tapped row starts playing that track.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The group id names the action (6 track info, 4 share) and the item id carries the row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Rows outside the list get no menu. A row whose item is null still offers Share, which
        // then shows an error toast.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 goes to the base class; any other id is used as the playlist index
        // given in onCreateContextMenu.
        if (itemId == -1 || playlist == null) {
            return super.onContextItemSelected(item);
        }
        AudioItem selected = playlist.getItem(itemId);
        if (item.getGroupId() == 6) {
            if (selected != null) {
                // onPrepareDialog(3) reads the pending item, so it is set before showDialog.
                pendingTrackItem = selected;
                showDialog(GET_TRACK_INFO_DIALOG);
            }
            return true;
        }
        if (item.getGroupId() == 4) {
            if (selected != null) {
                share(describeTrack(selected));
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Empty text falls back to listening_to with the app's name.
        intent.putExtra(Intent.EXTRA_TEXT, text.length() == 0
                ? getString(R.string.listening_to, AppIdentity.getAppName(this, appNameId)) : text);
        startActivity(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio375048_activity_title);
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
        // The parent classes come from a string-array resource, and ParentChecker tries them in
        // order.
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
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this screen's list to the service and plays its current index; with no
            // playlist, index 0 is sent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause is sent whatever playlist the service is on.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service is not on this playlist, only the local selection moves.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // Only the local selection changes, and the rows are redrawn so it shows.
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceCause.MANUAL);
                }
                notifyRowsChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The stored mode, not the playlist's own field, decides which way the toggle goes.
            if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            if (mode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * Sets up controls and list, restores the track-info and refresh state, then asks the manager
     * for the stored playlist or builds it from the resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate runs setContentView and the Up setup, so views can be looked up from here
        // on.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio375048_activity_title);
        // The controls sit in audio_main as a stub and are inflated here once with the
        // music_controls layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep their own id, which onToolbarSwatchReady looks up.
            viewStub.setInflatedId(View.NO_ID);
            viewStub.inflate();
        }
        // Every control is routed to onClick, which switches on the view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        appNameId = AppIdentity.getAppNameId(this);
        boolean restoringInfo = false;
        // The bundle is non-null only on recreation, and all saved state is read back before the
        // load below decides anything.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(STATE_INFO_DIALOG);
            lastBadUrl = bundle.getString(STATE_LAST_BAD_URL);
            pendingTrackItem = bundle.getParcelable(STATE_INFO_GETTING);
            // restoringInfo is true when dialog 2 was open or dialog 3 still had an item pending.
            restoringInfo = showingTrackInfo || pendingTrackItem != null;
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
        }
        // If the manager is already loading, this screen sends no new request and waits for its
        // broadcast.
        if (!Audio375048_PlaylistManager.isLoading(this)) {
            // An expandable list is requested from the manager through its saved file; a plain one
            // is built here from the arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio375048_track_types,
                    R.array.Audio375048_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A one-day maximum age, or any age while the info dialog is open or restored.
                refreshPlaylist(!restoringInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.instanceId = PLAYLIST_ID;
                builder = builder.fromResources(this, R.array.Audio375048_track_files, R.array.Audio375048_track_titles,
                        R.array.Audio375048_track_descriptions, R.array.Audio375048_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here; on
            // recreation they came from the bundle.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio375048_track_types,
                        R.array.Audio375048_track_files);
            }
            // A running expansion restores the spinner, possibly before the menu exists, in which
            // case the request is remembered.
            if (Audio375048_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }
        // While this screen is in front, the volume keys act on the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColors take the toolbar theme's text colour as the accent;
        // onToolbarSwatchReady later passes the action bar's colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is no longer saved as
                // showing.
                return new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                        .setOnCancelListener(dialog -> showingTrackInfo = false).create();
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the lookup and forgets the pending item.
                progressDialog.setOnCancelListener(dialog -> {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        prepareTrackInfo();
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // creates a new one through onCreateDialog.
                        removeDialog(GET_TRACK_INFO_DIALOG);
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
        // Share is forced onto the bar with its own icon.
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // The refresh item is there only for an expandable playlist.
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
        // The ad goes into contentAdLayout, after onPostCreate has passed on the toolbar colours.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled so its callback does not open a dialog on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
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
        int id = item.getItemId();
        // Scrolls to the current track without playing it.
        if (id == R.id.goto_current_track) {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.refresh) {
            // The visible row is stored first, so updateAdapter scrolls back to it when the
            // expanded playlist arrives.
            savePlaybackState();
            expandPlaylist();
        } else if (id == R.id.repeat_mode_all || id == R.id.repeat_mode_off || id == R.id.repeat_mode_single) {
            // Repeat choices from the menu need a playlist; the repeat button does not.
            if (playlist == null) {
                return super.onOptionsItemSelected(item);
            }
            setRepeatMode(id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
                    : id == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF : Playlist.RepeatMode.ONE_TRACK, null);
        } else if (id == R.id.share) {
            // While the service has a track, share its now-playing text plus a remote URL;
            // otherwise the playlist's current item.
            String s = "";
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    // Example: now-playing text X on a remote item gives listening_to with X, a
                    // space, then the URL. When there is no usable text, only the URL is shared.
                    s = (s.length() > 0 ? s + " " : s) + currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                s = describeTrack(playlist.getCurrentItem());
            }
            share(s);
        } else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
            // Menu choices set the mode without a toast, unlike the shuffle button.
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.PlaybackOrder.SHUFFLE
                    : Playlist.PlaybackOrder.SEQUENTIAL, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop is sent to the service whatever it is playing.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so updateAdapter can scroll back to it.
        savePlaybackState();
    }

    /**
     * Shows a section of dialog 2 (its heading, line and text) only when its text is not empty.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Null and empty text both hide all three views of a section.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (textView != null) {
            textView.setText(text);
            textView.setVisibility(visibility);
        }
    }

    /**
     * Dialog 2 is filled from the track-info fields. Dialog 3 starts the lookup for the pending
     * item: a live stream's status line (Audio375048MetadataListener), or a bundled or remote file's
     * tags (Audio375048TrackInfoCallback); a stream that failed before shows its own title and
     * description at once (Audio375048ShowFallbackRunnable), and a bundled file that cannot be
     * opened ends in a toast (Audio375048ErrorToastRunnable).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The fields are copied into the views only while showingTrackInfo is set; otherwise
            // the dialog keeps what it showed before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription);
                // The scroll is restored once the text is laid out.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(() -> scrollView.scrollTo(0, trackInfoScrollY));
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Read once into a final local, because the lambda and the callbacks below keep the
            // item.
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                // After a restore without a lookup the progress dialog is removed.
                handler.post(() -> removeDialog(GET_TRACK_INFO_DIALOG));
            } else if (item.trackType.isLiveStream()) {
                // A URL whose lookup failed last time skips the network and shows the stream's own
                // title and description.
                if (isUrlNew(item.url)) {
                    LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio375048MetadataListener(this, item));
                    trackInfoTask = task;
                    // Each preparation of dialog 3 starts a fresh task, and trackInfoTask points
                    // at it so cancelling can reach it.
                    task.execute(new String[]{item.url});
                } else {
                    handler.post(new Audio375048ShowFallbackRunnable(this, item));
                }
            } else if (item.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(new Audio375048TrackInfoCallback(this, item));
                trackInfoTask = task;
                try {
                    // after a restore the lookup starts before the playlist is loaded
                    String folder = playlist != null ? playlist.folder : null;
                    // Example: folder music and url a.mp3 open music/a.mp3; a null or empty folder
                    // opens a.mp3 as it is.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    e.printStackTrace();
                    // When the asset cannot be opened, the lookup is cleared and an error toast is
                    // posted through the handler.
                    prepareTrackInfo();
                    handler.post(new Audio375048ErrorToastRunnable(this));
                }
            } else {
                // Anything that is neither a live stream nor an asset is looked up by its URL
                // through RemoteMetadataTask.
                RemoteMetadataTask task = new RemoteMetadataTask(new Audio375048TrackInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(new String[]{item.url});
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle order and repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu = shuffleItem != null ? shuffleItem.getSubMenu() : null;
        if (shuffleMenu != null) {
            // SEQUENTIAL checks shuffle off; any other order checks shuffle on.
            MenuItem checked = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checked != null) {
                checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu = repeatItem != null ? repeatItem.getSubMenu() : null;
        if (repeatMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            MenuItem checked = repeatMenu.findItem(mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                    : mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
            if (checked != null) {
                checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to the screen, an expanded playlist is expanded again and a saved one reloaded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts here; a plain one built in onCreate stays as it is.
        if (playlistExpandable) {
            // The manager's stored status picks the action: EXPANDED re-expands, SAVED reloads
            // with a one-day limit, and any other status leaves the list alone.
            PlaylistStatus status = Audio375048_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a lookup is outstanding, so that a restore restarts
        // it in onPrepareDialog(3).
        if (pendingTrackItem != null) {
            bundle.putParcelable(STATE_INFO_GETTING, pendingTrackItem);
        }
        bundle.putString(STATE_LAST_BAD_URL, lastBadUrl);
        bundle.putBoolean(STATE_INFO_DIALOG, showingTrackInfo);
        // The scroll position is read from the live view.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The field is updated too, so it matches the value that was saved.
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
        // The bind uses the START action with BIND_AUTO_CREATE, which creates the service if it is
        // not running; the controls catch up in onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.teldeto.deutschrap.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered with the local broadcast manager only when it is absent;
        // onStop unregisters it and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldeto.deutschrap.broadcast.STATE_CHANGED");
            filter.addAction("com.teldeto.deutschrap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldeto.deutschrap.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldeto.deutschrap.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldeto.deutschrap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio375048_PlaylistManager.BROADCAST_PLAYLIST_WAS_LOADED);
            filter.addAction(Audio375048_PlaylistManager.BROADCAST_PLAYLIST_WAS_NOT_LOADED);
            filter.addAction(Audio375048_PlaylistManager.BROADCAST_PLAYLIST_WAS_SAVED);
            filter.addAction(Audio375048_PlaylistManager.BROADCAST_PLAYLIST_WAS_EXPANDED);
            filter.addAction(Audio375048_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // The controls are brought in line now and catch up again once the service connects.
        updatePlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop, unless the manager is already saving.
        if (playlistExpandable && !Audio375048_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (serviceBound) {
            // The connection is dropped on every stop and made again on the next start.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Pending progress polls, the spinner and the blink all stop while the screen is hidden.
        seekBar.removeCallbacks(progressUpdater);
        stopRefreshAnimation();
        stopTitleBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour; the controls keep theirs.
        if (backgroundColor != -1) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        // The foreground colour becomes the accent; a value of -1 falls back to the toolbar
        // theme's text colour inside applyToolbarColors.
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        // onCreate uses the seek bar and recycler view it finds after this call without null
        // checks, so the inflated layouts must contain them.
        setContentView(R.layout.audio_main);
    }

    /**
     * Takes playlists from the manager as they are loaded or expanded (the stored shuffle and
     * repeat choices win over the file's), and ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = Audio375048_PlaylistManager.BROADCAST_PLAYLIST_WAS_LOADED.equals(action);
            if (loaded || Audio375048_PlaylistManager.BROADCAST_PLAYLIST_WAS_EXPANDED.equals(action)) {
                // Decided before the swap: the service plays the list this screen held, or none.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder order = getShuffleMode();
                // The playlist comes from the manager's static slot, not from the intent.
                Playlist newPlaylist = Audio375048_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored repeat and shuffle choices override whatever the loaded file
                    // held.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    // syncServicePlaylist may already hand the list over; the block below hands it
                    // over again when the service was on the old list or had none.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (loaded) {
                        // Writes the modes back to the file; an expansion saves by itself.
                        savePlaylist();
                    }
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    if (loaded) {
                        updatePlaybackControls();
                        // After a load, a service paused on this list starts the blinking time.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
                // A load leaves the spinner alone, since only an expansion starts it.
                if (!loaded) {
                    stopRefreshAnimation();
                }
            } else if (Audio375048_PlaylistManager.BROADCAST_PLAYLIST_WAS_NOT_LOADED.equals(action)) {
                // No stored playlist could be read, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (Audio375048_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                String status = intent.getStringExtra(Audio375048_PlaylistManager.EXTRA_STATUS);
                // The extra must hold a PlaylistStatus name; any error other than ERROR_EXPANDING
                // leaves the spinner running.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * Mirrors the service's broadcasts in the controls while it plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.teldeto.deutschrap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.teldeto.deutschrap.extra.STATE");
                // Each state sets the controls directly, except Playing, which pulls a full update
                // from the service first.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                notifyRowsChanged();
            } else if ("com.teldeto.deutschrap.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position reads as 0.
                int position = intent.getIntExtra("com.teldeto.deutschrap.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.teldeto.deutschrap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teldeto.deutschrap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, other text is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.teldeto.deutschrap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.teldeto.deutschrap.extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message stays in the title, because updatePlaybackControls
                    // overwrites only a null or no_track title; a Preparing state or new
                    // now-playing text replaces it.
                    setTrackTitle(message);
                }
            }
        }
    }
}
