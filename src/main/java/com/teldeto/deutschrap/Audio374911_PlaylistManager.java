/*
 * Background service that loads, expands and saves a single shared playlist. Each start intent
 * first reaches onStartCommand on the main thread, where a CANCEL flags the loader, the builder
 * and the cancelled field; the intent is then queued for onHandleIntent on the worker thread. The
 * playlist sits in a static field shared across instances: LOAD fills it, EXPAND rebuilds it from
 * resource string arrays, and SAVE writes it out. EXPAND and SAVE therefore depend on an earlier
 * LOAD, EXPAND or setLoadedPlaylist. AudioService is told of every fresh load and every expansion.
 */
package com.teldeto.deutschrap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Progress
 * is persisted under "STATUS" so readStatus can read it from any context. Results go out as local
 * broadcasts.
 */
public class Audio374911_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; the same field holds the file object for both loads and saves.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL start command and never reset in this class, so after it is set, every
	 * later LOAD or EXPAND handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus; broadcasts copy this field, while other contexts
	 * read the stored preference through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance and is what getLoadedPlaylist returns to other
	 * components.
	 */
	private static Playlist loadedPlaylist;
	
	public static String getActionPrefix() {
		return "com.teldeto.deutschrap.Audio374911.PlaylistManager.";
	}
	
	public Audio374911_PlaylistManager() {
		super("Audio374911_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted; without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename) {
		final Intent i = new Intent(getActionPrefix() + "action.LOAD", null, packageContext, Audio374911_PlaylistManager.class);
		i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns null on cancellation, failure, a stale file or an IO error. A cancelled load leaves
	 * the status unchanged; a failed one sets ERROR_LOADING. Example: with a max age of one day, a
	 * file modified two days ago is STALE. A modification time in the future is also stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// The clock is read before load, so the file's age is measured from the start of
				// the load.
				final long timeNowMillisec = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!this.loader.isCancelled()) {
					final long ageMillisec = timeNowMillisec - this.loader.lastModified;
					if ((maxAge <= 0) || ((ageMillisec >= 0) && (ageMillisec <= maxAge))) {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears only of an accepted, fresh playlist; loadedPlaylist
						// itself is assigned later by onHandleIntent, and only if no cancel is
						// seen.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// file is stale
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e) {
				// A missing file maps to NOT_FOUND rather than ERROR_LOADING; this catch has to
				// come before the IOException one because FileNotFoundException is its subclass.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = context.getSharedPreferences("com.teldeto.deutschrap.Audio374911.PlaylistManager", MODE_PRIVATE);
		if ((p != null) && p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast that carries the filename; SAVING is stored before the write begins.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// notify listeners that the file was saved
				final Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(i);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value; every caller runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences p = this.getSharedPreferences("com.teldeto.deutschrap.Audio374911.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor pe = p.edit();
			if (pe != null) {
				pe.putString("STATUS", status.name());
				pe.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the status first; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
		// for the whole expand.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is delivered, so every send in onHandleIntent has a manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish; otherwise a load or
		// save in progress is marked CANCELLED, and a pending or running expand is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isInProgress() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name goes LOADING
				// then ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME");
				// The default is one day, 60 * 60 * 24 * 1000 = 86,400,000 ms; createLoadIntent
				// always sends 0 instead.
				final long maxAge = intent.getLongExtra("com.teldeto.deutschrap.PlaylistManager.extra.MAX_AGE_MILLISECS", 60L * 60L * 24L * 1000L);
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result. A cancel that lands after a good load
				// still reports CANCELLED_LOADING and leaves loadedPlaylist unchanged, even though
				// AudioService was already notified. A cancelled builder left from an earlier
				// EXPAND also counts.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				else if (playlist != null) {
					if (playlist != null) {
						// The field is assigned before the broadcast, so a receiver that calls
						// getLoadedPlaylist gets the new playlist.
						loadedPlaylist = playlist;
						final Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(i);
					}
					return;
				}
				// Reached when loadPlaylist returned null without a cancel. STATUS carries the
				// reason.
				final Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.STATUS", this.status.name());
				i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(i);
				return;
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// EXPAND works only on an already loaded playlist; with none, it stops at
				// ERROR_EXPANDING and an error broadcast without a filename or id.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				final String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Missing extras read as resource id 0, which matches no resource, so
				// getStringArray throws Resources.NotFoundException.
				final int stringsResId = intent.getIntExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILES_RES_ID", 0);
				final int namesResId = intent.getIntExtra("com.teldeto.deutschrap.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsResId = intent.getIntExtra("com.teldeto.deutschrap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra("com.teldeto.deutschrap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the flag and a filename that is not empty; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.teldeto.deutschrap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				final Playlist expandedPlaylist;
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlistId, playlist.name);
						if (expander != null) {
							final String[] urls = resources.getStringArray(stringsResId);
							final String[] names = resources.getStringArray(namesResId);
							final String[] descs = resources.getStringArray(descsResId);
							final String[] types = resources.getStringArray(typesResId);
							expander.description = playlist.description;
							// The builder starts from the loaded playlist's items and settings
							// fields, and addItems then receives the four resource arrays.
							expander.items = playlist.items;
							expander.type = playlist.type;
							expander.extra = playlist.extra;
							expander.expandMode = playlist.expandMode;
							expander.playbackOrder = playlist.playbackOrder;
							expander.repeatMode = playlist.repeatMode;
							expander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = expander.addItems(urls, names, descs, types).build();
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
				}
				else {
					expandedPlaylist = null;
				}
				// As with LOAD, a cancel seen here wins over a built result, and the expanded
				// playlist is dropped.
				if ((expander != null) && expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before loadedPlaylist is replaced and the broadcast
					// goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						loadedPlaylist = expandedPlaylist;
						final Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.teldeto.deutschrap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(i);
					}
					// The save runs after the EXPANDED broadcast, so the stored status moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				return;
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.teldeto.deutschrap.PlaylistManager.extra.FILENAME");
				// Saves whatever loadedPlaylist holds at this moment; if it is null, the result is
				// ERROR_SAVING.
				this.savePlaylist(loadedPlaylist, filename);
				return;
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// The cancel work is done in onStartCommand when the intent arrives; this queued
				// copy only reaches here after earlier intents finish.
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
