/*
 * Plays one playlist at a time through a single MediaPlayer and reports each change as a local
 * broadcast. Start intents carry the play, pause, stop, previous and next commands. play resumes
 * the paused current item or calls prepare, which releases the old player, picks a data source and
 * prepares asynchronously. onPrepared starts playback, onCompletion asks the playlist for the next
 * item, and source errors end in fail. setState is the one place that changes the state, mirrors
 * it into the playlist, moves the service in and out of the foreground and broadcasts it.
 */
package com.teldeto.deutschrap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays the items of the playlist the screens hand it, with a
 * MediaPlayer, and reports its state, position and now-playing text as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Paused is entered only from Playing, through the pause action; Preparing lasts from prepare
     * until onPrepared or an error.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.teldeto.deutschrap.audio.action.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the playlist managers' static hooks.
     */
    private static volatile AudioService runningService;

    /**
     * Position in milliseconds the next prepared track starts from.
     */
    int resumePosition;
    private boolean autoResume;

    /**
     * Tied to the main looper, so work posted from other threads runs on the main thread, where
     * onStartCommand and prepare also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. Position, duration and seek check
     * it because outside that span the player is null or not ready.
     */
    private boolean prepared;
    /**
     * True only when prepare falls back to the url itself, using neither an asset nor a cached
     * copy.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    // an autoplay request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    private int pendingIndex;

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public int getCurrentPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public void seekTo(int position) {
        // A seek before the track is prepared is dropped. The broadcast carries the requested
        // position, not one read back from the player.
        if (this.prepared) {
            this.player.seekTo(position);
            Intent intent = new Intent("com.teldeto.deutschrap.broadcast.POSITION_CHANGED");
            intent.putExtra("com.teldeto.deutschrap.extra.SEEK_POSITION", position);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Repeat mode lives on the playlist, so it goes with the list; with no list the call does
        // nothing and getRepeatMode reports OFF.
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return this.playlist != null ? this.playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Called by the playlist managers on their worker thread after a list was loaded. A waiting
     * autoplay request for that list is played on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, so a concurrent onDestroy clearing the field cannot turn the
        // check into a null dereference.
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The id check drops lists nobody waits for, and waits that were replaced or
                    // cancelled. Clearing the id first means a second delivery of the same list
                    // plays nothing.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers with the expanded list. The screens hand the expanded list
     * over themselves, so nothing is done here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // setState and the other broadcasts use this, so it must be set before any command
        // arrives.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public void onDestroy() {
        runningService = null;
        // Drops hook runnables still queued, so none of them plays on the destroyed service.
        this.handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up.
        String action = (intent != null ? intent.getAction() : null);
        if (getPlayAction().equals(action)) {
            // TRACK_INDEX defaults to 0.
            int index = intent.getIntExtra("com.teldeto.deutschrap.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.teldeto.deutschrap.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.teldeto.deutschrap.extra.PLAYLIST_LOAD_INTENT");
            // An autoplay request for a list the service does not hold loads it first.
            if (loadIntent != null && (this.playlist == null || !this.playlist.id.equals(playlistId))) {
                // The index and list id are kept until onPlaylistLoaded delivers the matching
                // list; meanwhile the title, when given, becomes the now-playing text.
                this.pendingPlaylistId = playlistId;
                this.pendingIndex = index;
                String title = intent.getStringExtra("com.teldeto.deutschrap.extra.TITLE");
                if (title != null) {
                    this.nowPlayingText = title;
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means the list will not arrive, so the wait is
                    // dropped.
                    this.pendingPlaylistId = null;
                }
            } else {
                // Without a load intent, or for the list already held, the index is played
                // directly.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing; during Preparing the request is ignored.
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        } else if (getPreviousAction().equals(action)) {
            // When previous() or next() returns false, nothing changes and the current track goes
            // on.
            if (this.playlist != null && this.playlist.previous()) {
                prepare(this.playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceCause.MANUAL)) {
                prepare(this.playlist.getCurrentItem());
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until a new start request arrives.
        return START_NOT_STICKY;
    }

    // plays that item of the playlist, or resumes it when it is the paused current item
    private void play(int index) {
        // No list, or a null item for that index, ignores the request.
        AudioItem item = (this.playlist != null ? this.playlist.getItem(index) : null);
        if (item == null) {
            return;
        }
        // The list's index moves first, even when the paused track is only resumed.
        this.playlist.setCurrentIndex(index);
        // Resuming needs the same url, type and title as the current item; anything else is
        // prepared from the start.
        if (this.state == PlaybackState.Paused && item.isSameAs(this.currentItem)) {
            this.player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(item);
        }
    }

    private void prepare(AudioItem item) {
        // Releasing first clears prepared and drops the old player with its listeners before the
        // new one is set up.
        releasePlayer();
        this.currentItem = item;
        // A null or empty title falls back to the url, which fail and the notification then show.
        this.nowPlayingText = (item.title != null && item.title.length() > 0 ? item.title : item.url);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // bundled assets, then a cached copy, then the url itself
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        this.streaming = false;
        try {
            if (item.isAsset()) {
                // Assets come from the list's folder: folder songs and url a.mp3 open songs/a.mp3,
                // and without a folder the url alone is the asset path.
                String folder = this.playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cache != null && cache.isCached(item.url)) {
                // Only a URL the index marks as cached plays from its stored file path.
                this.player.setDataSource(cache.getFilePath(item.url));
            } else {
                this.streaming = true;
                this.player.setDataSource(item.url);
            }
        } catch (IOException e) {
            fail();
            return;
        }
        // The state and text broadcasts go out before prepareAsync, so receivers see Preparing and
        // the new track at once.
        setState(PlaybackState.Preparing);
        this.broadcastManager.sendBroadcast(new Intent("com.teldeto.deutschrap.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.teldeto.deutschrap.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.teldeto.deutschrap.extra.NOW_PLAYING_TEXT", this.nowPlayingText);
        this.broadcastManager.sendBroadcast(textIntent);
        this.player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        // The resume position applies to this one track only, since it is reset after the seek; 0
        // or less starts from the beginning.
        if (this.resumePosition > 0) {
            mp.seekTo(this.resumePosition);
            this.resumePosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // the list's repeat mode and order decide what follows
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceCause.COMPLETED)) {
            prepare(this.playlist.getCurrentItem());
        } else {
            // At the end of the list the player is released and, through setState, the service
            // leaves the foreground.
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    // stops after a track could not be played and reports it
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent("com.teldeto.deutschrap.broadcast.ERROR");
        intent.putExtra("com.teldeto.deutschrap.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, this.nowPlayingText));
        this.broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            // Mirrored into the playlist, so whoever holds the list can read the player's state.
            this.playlist.playerState = state;
        }
        if (state == PlaybackState.Playing) {
            // Only Playing keeps the service in the foreground with its notification; every other
            // state removes the notification.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = new Intent("com.teldeto.deutschrap.broadcast.STATE_CHANGED");
        intent.putExtra("com.teldeto.deutschrap.extra.STATE", state.name());
        this.broadcastManager.sendBroadcast(intent);
    }

    // what plays; a tap opens the screen that owns the list
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.listening_to, this.nowPlayingText))
                .setOngoing(true)
                .setShowWhen(false);
        if (this.playlist != null && this.playlist.ownerClassName != null) {
            try {
                // The owning screen is found by class name at runtime; the fromNotification extra
                // tells it how it was opened.
                Intent intent = new Intent(this, Class.forName(this.playlist.ownerClassName));
                intent.putExtra("fromNotification", true);
                // FLAG_IMMUTABLE states the mutability that newer Android releases require of
                // every PendingIntent.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } catch (ClassNotFoundException e) {
                // An unknown class leaves the notification without a tap action.
                e.printStackTrace();
            }
        }
        return builder.build();
    }
}
