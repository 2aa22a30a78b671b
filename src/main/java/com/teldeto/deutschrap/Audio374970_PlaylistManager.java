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
 * {@link IntentService} that loads, expands and saves playlists in the 
 * background, so that the UI thread is not blocked.
 * <p> 
 * Other components communicate with this service using {@link Intent}s: 
 * <ul>
 *   <li> {@link Audio374970_PlaylistManager#ACTION_LOAD} - send an Intent with this <b>action</b> to 
 *        load a playlist in the background. The playlist file name should be included as an extra.
 *   <li> {@link Audio374970_PlaylistManager#ACTION_CANCEL} - send an Intent with this <b>action</b> 
 *        to indicate that the loading or expanding of the playlist should be cancelled.
 *   <li> {@link Audio374970_PlaylistManager#ACTION_EXPAND} - send an Intent with this <b>action</b> 
 *        to expand the current playlist in the background. If requested by an extra, the 
 *        expanded playlist is saved afterwards.
 *   <li> {@link Audio374970_PlaylistManager#ACTION_SAVE} - send an Intent with this <b>action</b> 
 *        to save the current Playlist object.
 * </ul>
 */
public class Audio374970_PlaylistManager extends IntentService {

  /**
   * Intent actions and broadcast actions share the prefix returned by getActionPrefix(); the
   * extras below use a different prefix, "com.teldeto.deutschrap.PlaylistManager.".
   */
  static final String ACTION_LOAD =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager.action.CANCEL";

  static final String ACTION_BROADCAST_PLAYLIST_LOADED =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_BROADCAST_PLAYLIST_SAVED =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String ACTION_BROADCAST_ERROR =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager.broadcast.ERROR";

  static final String EXTRA_FILENAME =
      "com.teldeto.deutschrap.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.teldeto.deutschrap.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS =
      "com.teldeto.deutschrap.PlaylistManager.extra.STATUS";
  static final String EXTRA_PLAYLIST_ID =
      "com.teldeto.deutschrap.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID =
      "com.teldeto.deutschrap.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.teldeto.deutschrap.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.teldeto.deutschrap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.teldeto.deutschrap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.teldeto.deutschrap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** Default maximum age of a loaded playlist file (one day). */
  private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

  /** Name of the shared preferences file holding the status. */
  private static final String PREFS_NAME =
      "com.teldeto.deutschrap.Audio374970.PlaylistManager";

  /** 
   * Status of the current playlist operation.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

  /**
   * This object manages all reading of {@link Playlist} objects 
   * in the background without blocking the main application thread.
   */
  private volatile Playlist.PlaylistFile fileLoader ;
  
  /**
   * This object manages all building of expanded {@link Playlist} 
   * objects in the background without blocking the main application thread. 
   */
  private volatile Playlist.PlaylistBuilder expander ;

  /** 
   * Set when a request to cancel the current operation was received.
   */
  private volatile boolean cancelled ;

  /** 
   * The currently active {@linkplain Playlist} object, which is loaded by the 
   * {@link #ACTION_LOAD} intent.
   */
  private static Playlist currentPlaylist ;

  private LocalBroadcastManager broadcaster;
  
  /**
   * This is the prefix of every ACTION_ and ACTION_BROADCAST_ constant. It does not match the
   * EXTRA_ keys.
   */
  public static String getActionPrefix () {
    
    return "com.teldeto.deutschrap.Audio374970.PlaylistManager.";
  }
  
  private static final String SERVICE_NAME = "Audio374970_PlaylistManager" ;

  public Audio374970_PlaylistManager () {
    
    // The name only labels the IntentService worker thread.
    super( SERVICE_NAME ); // debug useful only
  }

  static Intent createLoadIntent ( Context context, String fileName ) {
    
    Intent out = new Intent(
        ACTION_LOAD, null, context, Audio374970_PlaylistManager.class );
    out.putExtra( EXTRA_FILENAME, fileName );
    // Zero turns off the staleness check in loadPlaylist. Loads started through this factory
    // therefore never end as STALE.
    out.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
    return out ;
  }
  
  /** 
   * Reads in the specified file and creates a {@link Playlist} object 
   * with the information.
   * <p>
   * The {@link #fileLoader} object is used for the actual loading of the file. 
   *         
   * @param fileName  name of the file to read in
   * @param maxAgeMillisecs  if positive, specifies the acceptable 
   *       time interval in ms since the last modification of the file; if the 
   *       age exceeds this value, this method returns null.
   * @return the read in {@link Playlist} object 
   */
  private Playlist loadPlaylist ( String fileName, long maxAgeMillisecs ) {
    
    Playlist out = null ;
    // Storing the loader in a field lets onStartCommand and onDestroy reach it from the main
    // thread and mark it cancelled while it loads.
    fileLoader = new Playlist.PlaylistFile();
    if( fileLoader != null ) {

      try {
        // The time is taken before loading, so age is measured from the start of the request and
        // not from when the load finished.
        long nowMillisecs = System.currentTimeMillis();
        fileLoader.load( this, fileName );
        // A cancel leaves the status as it is for onHandleIntent to report; a failure is an
        // ERROR_LOADING, so no LOADING stays stored.
        if( fileLoader.isCancelled() || fileLoader.hasFailed() ) {

          if( fileLoader.hasFailed() ) {
            setStatus( PlaylistStatus.ERROR_LOADING );
          }
          return out ;
        } else {

          // With now = 100,000,000 and lastModified = 10,000,000, the age is 90,000,000 ms, which
          // exceeds the one-day default of 86,400,000 and gives STALE. A negative age, meaning a
          // file dated in the future, is also treated as stale.
          long ageMillisecs = nowMillisecs - fileLoader.lastModified ;
          if( maxAgeMillisecs > 0L &&
              ( ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs ) ) {

            // the file is too old - the caller just needs to know this
            setStatus( PlaylistStatus.STALE );
          } else {

            out = fileLoader.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService hears about the playlist before onHandleIntent stores it in
            // currentPlaylist and sends the LOADED broadcast.
            AudioService.onPlaylistLoaded( out );
          }
        }
      } catch( FileNotFoundException fnfex ) {

        setStatus( PlaylistStatus.NOT_FOUND );
      } catch( IOException ioex ) {

        ioex.printStackTrace();            
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return out ;
  }  

  /** 
   * Fetch the value of the {@link #status} field from the shared preferences.
   *         
   * @param ctx  the context
   * @return the status of the currently executing playlist operation
   */
  static PlaylistStatus readStatus ( ContextWrapper ctx ) {
    
    PlaylistStatus out = PlaylistStatus.UNKNOWN ;
    SharedPreferences sp = ctx.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
    if( sp != null ) {
      
      if( sp.contains( "STATUS" ) ) {
        
        String name = sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
        // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
        out = PlaylistStatus.valueOf( name );
      }
    }
    return out ;
  }  

  static void setLoadedPlaylist ( Playlist p ) {

    currentPlaylist = p ;
  }
  
  /** 
   * Save the {@link #status} value to a shared preferences value.
   *         
   * @param newStatus  the status of the currently executing playlist operation
   */
  private void setStatus ( PlaylistStatus newStatus ) {

    // The field is set first because broadcastError and the NOT_LOADED broadcast read this.status
    // and not the preferences.
    this.status = newStatus ;
    SharedPreferences sp = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
    if( sp != null ) {

      SharedPreferences.Editor ed = sp.edit();
      if( ed != null ){

        ed.putString( "STATUS", newStatus.name() );
        // commit() writes synchronously on this worker thread, so the new status is stored before
        // any broadcast that follows it.
        ed.commit();
      }
    }
  }

  private void savePlaylist ( Playlist p, String fileName ) {
    
    // A null playlist, or a null or empty name, is reported as ERROR_SAVING without touching the
    // file loader.
    if( p == null || fileName == null || "".equals( fileName ) ) {

      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( fileName, null );
    } else {

      setStatus( PlaylistStatus.SAVING );            
      // This replaces any loader left from a previous load. Cancel requests then target the save
      // instead.
      fileLoader = new Playlist.PlaylistFile( p );
      if( fileLoader != null ) {

        try {
          fileLoader.save( this, fileName );

          setStatus( PlaylistStatus.SAVED );

          Intent intent = 
              new Intent( ACTION_BROADCAST_PLAYLIST_SAVED );
          intent.addCategory( Intent.CATEGORY_DEFAULT );
          intent.putExtra( EXTRA_FILENAME, fileName );
          // Only the file name is sent. Receivers find the saved playlist through
          // getLoadedPlaylist().
          broadcaster.sendBroadcast( intent );                
        } catch( IOException ioex ) {

          ioex.printStackTrace();            
          setStatus( PlaylistStatus.ERROR_SAVING );
          broadcastError( fileName, null );
        }
      }
    }
  }

  /**
   * The broadcast carries the current status, so callers must call setStatus before this. Null
   * arguments are simply left out of the extras.
   */
  private void broadcastError ( String fileName, String playlistId ) {
    
    Intent intent = new Intent( ACTION_BROADCAST_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_STATUS, status.name() );
    if( fileName != null ) {
      
      intent.putExtra( EXTRA_FILENAME, fileName );
    }
    if( playlistId != null ) {
      
      intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    }
    broadcaster.sendBroadcast( intent );
  }
  
  static Playlist getLoadedPlaylist () {
    
    return currentPlaylist ;
  }

  static boolean isExpanding ( ContextWrapper ctx ) {

    return readStatus( ctx ) == PlaylistStatus.EXPANDING ;
  }

  static boolean isLoading ( ContextWrapper ctx ) {

    PlaylistStatus st = readStatus( ctx );
    // EXPANDING counts as loading here and as saving in isSaving, because an expand may end in a
    // save.
    return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING ;
  }

  static boolean isSaving ( ContextWrapper ctx ) {

    PlaylistStatus st = readStatus( ctx );
    return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING ;
  }

  @Override
  public void onCreate () {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance( this );
  }
    
  @Override
  public void onDestroy () {

    // do not cancel the saving operation if it is near to completion
    if( status != PlaylistStatus.SAVING && 
        fileLoader != null && ( fileLoader.isLoading() || fileLoader.isSaving() ) ) {

      fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED ;
    }

    if( expander != null && ( expander.isInProgress() || expander.isPending() ) ) {

      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent ( Intent intent ) {

    if( intent != null ) {

      String action = intent.getAction();
      if( ACTION_LOAD.equals( action ) ) {

        // The status becomes LOADING before validation, so readers see activity even for a request
        // that fails at once.
        setStatus( PlaylistStatus.LOADING );
        String fileName = intent.getStringExtra( EXTRA_FILENAME );
        long maxAgeMillisecs = 
            intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT );
        if( fileName == null || "".equals( fileName ) ) {

          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( fileName, null );
        } else {

          Playlist p = loadPlaylist( fileName, maxAgeMillisecs );
          // cancelled is set by onStartCommand on the main thread and is never cleared, so every
          // load that finishes in this instance afterwards is reported as cancelled.
          if( cancelled || 
              fileLoader != null && fileLoader.isCancelled() ||
              expander != null && expander.isCancelled() ) 
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( fileName, null );
          } else if( p != null ) {
            Intent broadcastIntent = 
                new Intent( ACTION_BROADCAST_PLAYLIST_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // currentPlaylist is assigned before the broadcast so receivers calling
            // getLoadedPlaylist() see the new playlist.
            currentPlaylist = p ;
            broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, p.id );
            broadcaster.sendBroadcast( broadcastIntent );
          } else {
            Intent broadcastIntent = 
                new Intent( ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Receivers learn why nothing loaded from this extra: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
            broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
            broadcaster.sendBroadcast( broadcastIntent );
          }
        }
      } else if( ACTION_EXPAND.equals( action ) ) {

        setStatus( PlaylistStatus.EXPANDING );            
        Playlist p = currentPlaylist ;
        if( p == null ) {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        } else {
      
          String playlistId = p.id ;
          // A missing resource id defaults to 0, and getStringArray(0) throws
          // Resources.NotFoundException, so callers must supply all four ids.
          int filesResId = 
              intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
          int descriptionsResId = 
              intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
          int titlesResId = 
              intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
          int trackTypesResId = 
              intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
          String fileName = 
              intent.getStringExtra( EXTRA_FILENAME );
          // An empty name disables saving. A missing (null) name passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = 
              ! "".equals( fileName ) &&
              intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
          Playlist expanded = null ;
          if( cancelled ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );            
            broadcastError( null, p.id );
            return ;
          } else if( p != null ) {
         
            Resources resources = getResources();
            if( resources != null ) {
              
              expander = new Playlist.PlaylistBuilder( p.id, p.name );
              if( expander != null ) {
                
                String[] filesArray = 
                    resources.getStringArray( filesResId );
                String[] titlesArray = 
                    resources.getStringArray( titlesResId );
                String[] descriptionsArray = 
                    resources.getStringArray( descriptionsResId );
                String[] trackTypesArray = 
                    resources.getStringArray( trackTypesResId );
                // Metadata is copied from the loaded playlist because the builder is created only
                // from id and name.
                expander.author = p.author ;
                expander.version = p.version ;
                expander.description = p.description ;
                expander.imageUrl = p.imageUrl ;
                expander.expandMode = p.expandMode ;
                expander.playbackOrder = p.playbackOrder ;
                expander.repeatMode = p.repeatMode ;
                expander.ownerClassName = p.ownerClassName ;
                expanded = 
                    expander.addItems( 
                        filesArray, 
                        titlesArray, 
                        descriptionsArray, 
                        trackTypesArray ).build();
              }
            }
          }
          if( expander != null && expander.isCancelled() ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );            
            broadcastError( null, playlistId );
          } else if( expanded != null ) {
            setStatus( PlaylistStatus.EXPANDED );            
            AudioService.onPlaylistExpanded( expanded );
            if( expanded != null ) {
              Intent broadcastIntent = 
                  new Intent( ACTION_BROADCAST_PLAYLIST_EXPANDED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // The expanded playlist replaces the current one before the broadcast, and before
              // any save that follows.
              currentPlaylist = expanded ;
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
              broadcaster.sendBroadcast( broadcastIntent );
            }
            // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if( saveAfterExpanding ) {
              savePlaylist( expanded, fileName );
            }
          } else {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
          }
        }
      } else if( ACTION_SAVE.equals( action ) ) {

        setStatus( PlaylistStatus.SAVING );
        String fileName = intent.getStringExtra( EXTRA_FILENAME );
        savePlaylist( currentPlaylist, fileName );
      } else if( ACTION_CANCEL.equals( action ) ) {
        // handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand ( Intent intent, int flags, int startId ) {

    if( intent != null ) {

      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
      // effect while the worker thread is still busy with an earlier intent.
      if( ACTION_CANCEL.equals( action ) ) {

        cancelled = true ;
        if( fileLoader != null ) {

          fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED ;
        }
        if( expander != null ) {

          expander.cancel();
        }
        // Stopping the service runs onDestroy, which cancels remaining work, and quits the
        // IntentService queue, so intents not yet handled are dropped.
        stopSelf();
      } 
    }
    // The cancel intent is still queued. onHandleIntent ignores it.
    return super.onStartCommand( intent, flags, startId );
  }
}
