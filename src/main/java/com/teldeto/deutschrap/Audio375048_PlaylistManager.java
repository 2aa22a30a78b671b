/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, dispatching on the
 * Intent's action in onHandleIntent and reporting each outcome as a local broadcast carrying
 * filename, playlist id or status extras. The static loadedPlaylist holds the result of a
 * successful load or expansion, and the expand and save actions work on whatever it holds, so a
 * load or setLoadedPlaylist call must come first. Each step's PlaylistStatus goes through
 * setStatus into both a field and SharedPreferences, and the static readStatus, isLoading,
 * isSaving and isExpanding helpers read it back from preferences. Cancellation arrives through
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after
 * loading or expanding.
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
 * Queued intents are handled one at a time on one worker thread, while onStartCommand and
 * onDestroy run on the main thread, which is why the fields they share are volatile.
 */
public class Audio375048_PlaylistManager extends IntentService
{
    // IntentService can perform the following actions:
    public static final String ACTION_LOAD = 
    		"com.teldeto.deutschrap.Audio375048.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = 
    		"com.teldeto.deutschrap.Audio375048.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = 
    		"com.teldeto.deutschrap.Audio375048.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
    		"com.teldeto.deutschrap.Audio375048.PlaylistManager.action.CANCEL";

    // Broadcast Intents sent on completion of an action:
    public static final String BROADCAST_PLAYLIST_WAS_SAVED =
		"com.teldeto.deutschrap.Audio375048.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_WAS_LOADED = 
    		"com.teldeto.deutschrap.Audio375048.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_WAS_NOT_LOADED = 
    		"com.teldeto.deutschrap.Audio375048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_WAS_EXPANDED =
    		"com.teldeto.deutschrap.Audio375048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = 
    		"com.teldeto.deutschrap.Audio375048.PlaylistManager.broadcast.ERROR";

    // Extras carried by the Intents above:
    public static final String EXTRA_FILENAME =
    		"com.teldeto.deutschrap.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a loaded file; zero or less turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.teldeto.deutschrap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
    		"com.teldeto.deutschrap.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
    		"com.teldeto.deutschrap.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays read with Resources.getStringArray during expansion and passed
     * together to addItems.
     */
    public static final String EXTRA_FILES_RES_ID =
    		"com.teldeto.deutschrap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
    		"com.teldeto.deutschrap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"com.teldeto.deutschrap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    		"com.teldeto.deutschrap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion is skipped when the filename extra is the empty string; a missing
     * filename still reaches savePlaylist, which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"com.teldeto.deutschrap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Shared Preferences file name.
    public static final String PREFERENCES_FILENAME = 
    		"com.teldeto.deutschrap.Audio375048.PlaylistManager";
    /**
     * Preferences key under which setStatus stores the enum constant's name.
     */
    public static final String STATUS = "STATUS";

    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Created only during expansion and kept afterwards, so its isCancelled result is also checked
     * after a later load.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    // Use the local broadcast manager for in-process communication
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a recreated service within the same process; written by a successful
     * load, a successful expansion and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio375048_PlaylistManager() {
        super("Audio375048_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check, so any file that loads without failing or being
     * cancelled counts as FRESH. The caller still has to pass the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio375048_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
    // Load a playlist from a file
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the load neither failed nor was cancelled and the file is
        // within maxAgeMillis; otherwise it returns null, and the status says why, except after a
        // cancelled load, which leaves it at LOADING.
        playlistFile = new Playlist.PlaylistFile();
    	Playlist playlist = null;
        if (null != playlistFile) {
	        try {
		        // Taken before loading, so age is measured from the moment the load started.
		        long time = System.currentTimeMillis();
        		playlistFile.load(this, filename);
		        if (playlistFile.hasFailed()) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		        } else if (!playlistFile.isCancelled()) {
				    // Age is start time minus lastModified: a start of 10,000 and lastModified of
				    // 4,000 give 6,000, fresh when maxAgeMillis is at least 6,000. A negative age
				    // counts as stale unless the check is disabled.
				    time -= playlistFile.lastModified;
			        // A max age of zero or less means the file never goes stale.
			        if (maxAgeMillis <= 0L || (time >= 0L && time <= maxAgeMillis)) {
				        playlist = playlistFile.getPlaylist(this);
			            setStatus(PlaylistStatus.FRESH);
	                    // AudioService hears of the playlist here, before onHandleIntent sends the
	                    // loaded broadcast.
	                    AudioService.onPlaylistLoaded(playlist);
				    } else {
				        setStatus(PlaylistStatus.STALE);
				    }
				}
	        } catch (FileNotFoundException ex) {
		        // The file isn't present. This isn't exactly an error - at least, not until
	            // we try and save it. So just set a "not found" status rather than "load error".
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ex) {
		        ex.printStackTrace();
	            // Any read error other than a missing file ends up here, so NOT_FOUND and
	            // ERROR_LOADING stay distinct for callers.
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
    	return playlist;
    }
    
    /**
     * Reads the status that setStatus persisted; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The service may have been recreated, so the status is persisted
        // and read back out of Shared Preferences.

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME,
            Context.MODE_PRIVATE
        );
        if (null != prefs) {
            if (prefs.contains(STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * For example, ACTION_LOAD is this prefix followed by "action.LOAD"; the EXTRA_* keys do not
     * share it.
     */
    public static String getActionPrefix() {
        return PREFERENCES_FILENAME + ".";
    }
    
    /**
     * Lets other code set the playlist that later expand and save actions use, without any status
     * change or broadcast.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename){
    	// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast,
    	// whose filename extra is left out when the filename is null.
    	if (null == playlist || null == filename || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before writing so that onDestroy leaves this file operation alone.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (null != playlistFile) {
        	try {
				playlistFile.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
			    // We should convert the following lines into a new method broadcastPlaylistWasSaved()
			    // instead re-inventing the wheel here for the Nth time...
		        Intent broadcast = new Intent();
		        broadcast.setAction(BROADCAST_PLAYLIST_WAS_SAVED);
		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcast.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcast);
			} catch (IOException ex) {
				ex.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_SAVING);
		        broadcastError(filename, null);
			}
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // We always write out the status to SharedPreferences, so that it can be
        // read back on demand regardless of the state of this service or its callers.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME,
            Context.MODE_PRIVATE
        );
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and, in isSaving, as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        // Create the service.
        super.onCreate();
        // Every broadcast goes through this instance, so nothing can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Unless a save is under way, a file operation still loading or saving is marked
    	// CANCELLED.
    	if (status != PlaylistStatus.SAVING) {
    		// A save in progress is allowed to complete.
        	if (null != playlistFile) {
        		if (playlistFile.isLoading() || playlistFile.isSaving()) {
        			// Cancel the file operation
	                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	            }
        	}
        }
        if (null != expander) {
            // An expansion that is running or pending is cancelled whatever the status.
            if (expander.isInProgress() || expander.isPending()) {
            	expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Tracks the field's value in step with each setStatus call in this method.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This method is called whenever we receive an Intent. To disambiguate between multiple
        // actions that this Service can receive/process, we check the ACTION_* string of the Intent:
        if (null != intent ) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                status = PlaylistStatus.LOADING;
                setStatus(status);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always sets
                // it to 0.
                final long maxAgeMillis = 
                	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
                if (null != filename && !"".equals(filename)) {
	                // After the load, cancellation is checked from three sources: the cancel flag,
	                // the file operation and a leftover expander.
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Loading may have been cancelled in the meantime.
		            if (cancelled || (null != playlistFile && playlistFile.isCancelled())
	                || (null != expander && expander.isCancelled())) {
		                // Cancellation wins even when a playlist came back.
		                status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
	                    broadcastError(filename, null);
		            } else if (null != playlist) {
	                    // We should convert the following lines into a new method broadcastPlaylistWasLoaded()
	                    // instead re-inventing the wheel here for the Nth time...
	                    if (null != playlist) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(BROADCAST_PLAYLIST_WAS_LOADED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // loadedPlaylist is replaced only after a successful, uncancelled
	                        // load.
	                        loadedPlaylist = playlist;
	                        broadcast.putExtra(EXTRA_FILENAME, filename);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(broadcast);
	                    }
	                } else {
	                	// Status code will have been changed by loadPlaylist() to something that
                        // says why the load failed.
	                    Intent broadcast = new Intent();
	                    broadcast.setAction(BROADCAST_PLAYLIST_WAS_NOT_LOADED);
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // this.status holds what loadPlaylist set, such as NOT_FOUND, STALE or
	                    // ERROR_LOADING.
	                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
	                    broadcast.putExtra(EXTRA_FILENAME, filename);
	                    broadcastManager.sendBroadcast(broadcast);
	                }
	            } else {
	                // A null or empty filename fails at once without touching the file system.
	                status = PlaylistStatus.ERROR_LOADING;
	                setStatus(status);
	                broadcastError(filename, null);
	            }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	            status = PlaylistStatus.EXPANDING;
	            setStatus(status);
            	// Expansion builds a new playlist from the loaded one's fields plus the items
            	// named in the resource arrays.
            	Playlist playlist = loadedPlaylist;
            	String playlistId = null;
            	boolean expansionWasSuccessful = false;
            	if (null != playlist) {
            		playlistId = playlist.id;
            		// Each id defaults to 0, and getStringArray throws Resources.NotFoundException
            		// for an id it cannot resolve, so all four extras are needed.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                boolean saveAfterExpanding = !"".equals(filename) && intent
	                	.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                // An earlier cancel ends the job here, before any resources are read.
	                if (cancelled) {
		                status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
	                    broadcastError(null, playlist.id);
	                    return;
	                } else if (null != playlist) {
	                	Resources res = getResources();
	                	if (null != res) {
		                	// The fields below are not taken by the constructor, so they are
		                	// copied from the loaded playlist one by one.
		                	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	                		if (null != expander) {
				                String[] filenames = res.getStringArray(filesResId);
			                	String[] titles = res.getStringArray(titlesResId);
				                String[] descriptions = res.getStringArray(descriptionsResId);
			                	String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
			                	expander.description = playlist.description;
			                	expander.link = playlist.link;
                                expander.imageUrl = playlist.imageUrl;
                                expander.expandMode = playlist.expandMode;
                                expander.playbackOrder = playlist.playbackOrder;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;
			                	// expansionWasSuccessful stays false if build returns null.
			                	playlist = expander.addItems(filenames, titles, descriptions, trackTypes).build();
			                	expansionWasSuccessful = null != playlist;
	                		}
	                	}
	                }
	                // A cancelled expander overrides a successful build, and the new playlist is
	                // then dropped.
	                if (null != expander && expander.isCancelled()) {
		                status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
	                    broadcastError(null, playlistId);
	                } else if (expansionWasSuccessful) {
	                    status = PlaylistStatus.EXPANDED;
                        setStatus(status);
                        // AudioService is told before loadedPlaylist is replaced and before the
                        // broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
	                        // We should convert the following lines into a new method broadcastPlaylistWasExpanded()
	                        // instead re-inventing the wheel here for the Nth time...
		                    Intent broadcast = new Intent();
		                    broadcast.setAction(BROADCAST_PLAYLIST_WAS_EXPANDED);
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    loadedPlaylist = playlist;
		                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcast);
	                    }
	                    // The save runs on the same worker thread after the expanded broadcast,
	                    // moving the status on to SAVING, then SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                		savePlaylist(playlist, filename);
	                    }
	                } else {
	                    status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
	                    broadcastError(null, playlistId);
	                }
				} else {
                    // No playlist has been loaded.
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when loadedPlaylist is null or
                // the filename is null or empty.
                status = PlaylistStatus.SAVING;
                setStatus(status);
            	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // Cancel acts here on the main thread rather than waiting behind queued work; the
            // intent still reaches onHandleIntent, which does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
	        	if (null != playlistFile) {
	        		playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	            }
	        	if (null != expander) {
	            	expander.cancel();
	            }
	            // stopSelf lets onDestroy run its own cancellation once the service is stopped.
	            stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
