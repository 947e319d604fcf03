/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts and a status kept in shared preferences. onHandleIntent dispatches on
 * the LOAD, EXPAND and SAVE actions. LOAD reads a file through a PlaylistLoader, EXPAND builds a
 * new playlist from string-array resources around the static current playlist, and SAVE writes
 * that playlist out. Each step records its progress through setStatus, which sets the volatile
 * field and also commits the status name under "STATUS", so static helpers such as
 * isLoadingOrExpanding can read progress without a service instance. A CANCEL intent is acted on
 * in onStartCommand on the main thread by flagging the live loader or expander, and onHandleIntent
 * checks those flags after its work returns.
 */
package com.mivorio.dev710560.app880775;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454235_PlaylistManager extends IntentService {

  /**
   * Serves both as the prefix of every action and broadcast name and as the SharedPreferences file
   * name used by setStatus and getStatus.
   */
  private final static String ACTION_PREFIX = "com.mivorio.dev710560.app880775.Audio454235.PlaylistManager";
  /**
   * Extra keys use a different prefix from the actions, so receivers must build extra keys from
   * this constant, not from getActionPrefix.
   */
  private final static String EXTRA_PREFIX = "com.mivorio.dev710560.app880775.PlaylistManager";
  
  /**
   * Static so it outlives a single service instance, which IntentService stops once its queue is
   * empty; only a successful LOAD or EXPAND (or setCurrentPlaylist) replaces it, and EXPAND and
   * SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
  
  /**
   * Written on the worker thread and cancelled from onStartCommand and onDestroy on the main
   * thread; neither field is cleared after a job ends.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * Set by CANCEL and never reset, so any LOAD or EXPAND still handled by this instance afterwards
   * is reported as cancelled.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcastManager;

  public Audio454235_PlaylistManager() {
    super("Audio454235_PlaylistManager");
  }
  
  /**
   * The max age of 0 turns off the staleness check in loadPlaylist; an intent that lacks this
   * extra gets the one-day default in onHandleIntent instead.
   */
  static Intent createLoadIntent( final Context context, final String fileName ) {
    final Intent result = new Intent( ACTION_PREFIX + ".action.LOAD", null, context, Audio454235_PlaylistManager.class );
    
    result.putExtra( EXTRA_PREFIX + ".extra.FILENAME", fileName );
    result.putExtra( EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L );
    
    return result;
  }
  
  private Playlist loadPlaylist( final String fileName, final long maxAgeMillisecs ) {
    Playlist result = null;
    
    // Kept in the field so that a CANCEL or onDestroy can mark it cancelled while load is still
    // running.
    loader = new Playlist.PlaylistLoader();
    if ( loader != null ) {
      
      try {
        // Taken before the load starts, so the file's age is measured from the moment the request
        // began.
        final long now = System.currentTimeMillis();
        loader.load( this, fileName );
        // A cancel returns null without changing status; onHandleIntent tells it apart from other
        // failures by checking the loader. A failure is reported as ERROR_LOADING.
        if ( loader.isCancelled() ) return null;
        if ( loader.hasFailed() ) { setStatus( PlaylistStatus.ERROR_LOADING ); return null; }
        
        final long ageMilliSecs = now - loader.timestamp;
        // Example: with maxAgeMillisecs 86,400,000 (one day) and a timestamp two days old, the age
        // is 172,800,000, which is larger, so the result is STALE. A timestamp in the future gives
        // a negative age and is also treated as stale. A max age of 0 or less skips the check.
        if ( maxAgeMillisecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs ) ) {
          setStatus( PlaylistStatus.STALE );
          return null;
        }
        
        result = loader.getPlaylist( this );
        setStatus( PlaylistStatus.FRESH );
        // AudioService hears of the playlist before onHandleIntent sets currentPlaylist and
        // broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(result);
        
      } catch (final FileNotFoundException e) {
        setStatus( PlaylistStatus.NOT_FOUND );
      } catch (final IOException ioException) {
        ioException.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
      
    }
    
    return result;
  }
  
  /**
   * Gives UNKNOWN when the preferences are unavailable or no status has been stored yet; a stored
   * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus( final ContextWrapper context ) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    final SharedPreferences preferences = context.getSharedPreferences( ACTION_PREFIX, Context.MODE_PRIVATE );
    if ( preferences != null && preferences.contains( "STATUS" ) ) {
      result = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
    }
    
    return result;
  }
  
  /**
   * Adds the trailing dot so that names such as prefix + "broadcast.ERROR" match the ones built in
   * this class.
   */
  public static String getActionPrefix(){
    return ACTION_PREFIX + ".";
  }
  
  static void setCurrentPlaylist( final Playlist playlist ) {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist( final Playlist playlistToSave, final String saveToFileName ) {
    boolean savedOk = false;
    
    // A null playlist, or a null or empty file name, skips the save and falls through to
    // ERROR_SAVING and an error broadcast.
    if ( playlistToSave != null && saveToFileName != null && !"".equals( saveToFileName ) ) {
      setStatus( PlaylistStatus.SAVING );
      
      // Replaces the loader field, so a CANCEL that arrives now targets this save rather than an
      // earlier load.
      loader = new Playlist.PlaylistLoader( playlistToSave );
      
      if ( loader == null ) return;
      
      try {
        loader.save(this, saveToFileName);
        // Set only after save returns without an exception; an IOException leaves it false, which
        // gives ERROR_SAVING below.
        savedOk = true;
        
        setStatus( PlaylistStatus.SAVED );
        
        final Intent savedIntent = new Intent();
        savedIntent.setAction( ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED" );
        savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        savedIntent.putExtra( EXTRA_PREFIX + ".extra.FILENAME", saveToFileName );
        broadcastManager.sendBroadcast( savedIntent );
        
      } catch (final IOException ioException) {
        ioException.printStackTrace();
      }
    }
    
    if ( !savedOk ) {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( saveToFileName, null );
    }
  }
  
  private void setStatus( final PlaylistStatus newStatus ) {
    status = newStatus;
    // commit() writes synchronously, so the stored status already matches before any broadcast
    // that follows is sent.
    final SharedPreferences preferences = getSharedPreferences( ACTION_PREFIX, MODE_PRIVATE );
    if ( preferences != null ) {
      final SharedPreferences.Editor editor = preferences.edit();
      if ( editor != null ) {
        editor.putString( "STATUS", status.name() );
        editor.commit();
      }
    }
  }
  
  private void broadcastError( final String fileName, final String playlistId ) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction( ACTION_PREFIX + ".broadcast.ERROR" );
    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
    // Sends the current status, so callers must set the failure status before they call this;
    // every call here does.
    errorIntent.putExtra( EXTRA_PREFIX + ".extra.STATUS", status.name() );
    if ( fileName != null ) errorIntent.putExtra( EXTRA_PREFIX + ".extra.FILENAME", fileName );
    if ( playlistId != null ) errorIntent.putExtra( EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlistId );
    broadcastManager.sendBroadcast( errorIntent );
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding( final ContextWrapper context ) {
    return getStatus( context ) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * These read the persisted value, so they report the last status written even after the service
   * is gone; a load interrupted without a later setStatus leaves LOADING stored.
   */
  static boolean isLoadingOrExpanding( final ContextWrapper context ) {
    final PlaylistStatus status = getStatus( context );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding( final ContextWrapper context ) {
    final PlaylistStatus status = getStatus( context );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast depends on this field, which the framework sets up in onCreate before any
    // intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance( this );
  }
  
  @Override
  public void onDestroy() {
    
    // A save in progress is not cancelled here and is left to finish; a load is stopped by writing
    // the loader state directly.
    if ( status != PlaylistStatus.SAVING ) {
      if ( loader != null && (loader.isPending() || loader.isRunning()) ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if ( expander != null && (expander.isPending() || expander.isRunning()) ) expander.cancel();
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent( final Intent intent ) {
    
    if ( intent != null ) {
      final String action = intent.getAction();
      
      if ( (ACTION_PREFIX + ".action.LOAD").equals( action ) ) {
        setStatus( PlaylistStatus.LOADING );
        final String fileName = intent.getStringExtra( EXTRA_PREFIX + ".extra.FILENAME" );
        // Without the extra the max age defaults to one day (86,400,000 ms); createLoadIntent
        // always passes 0.
        final long maxAgeMillisecs = intent.getLongExtra( EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L );
        
        if ( fileName != null && !"".equals( fileName ) ) {
          final Playlist playlist = loadPlaylist( fileName, maxAgeMillisecs );
          // Checked first because loadPlaylist also returns null on cancel; without this check a
          // cancelled load would be broadcast as PLAYLIST_NOT_LOADED.
          if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ){
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( fileName, null );
            
          } else if ( playlist == null ) {
            // The status sent is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
            final Intent failedIntent = new Intent();
            failedIntent.setAction( ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED" );
            failedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            failedIntent.putExtra( EXTRA_PREFIX + ".extra.STATUS", status.name() );
            failedIntent.putExtra( EXTRA_PREFIX + ".extra.FILENAME", fileName );
            broadcastManager.sendBroadcast( failedIntent );
            
          } else if ( playlist != null ) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction( ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED" );
            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            currentPlaylist = playlist;
            loadedIntent.putExtra( EXTRA_PREFIX + ".extra.FILENAME", fileName );
            loadedIntent.putExtra( EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id );
            broadcastManager.sendBroadcast( loadedIntent );
          }
          
        } else {
          // A missing or empty file name is reported as a load error without touching the loader.
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( fileName, null );
        }
        
      } else if ( (ACTION_PREFIX + ".action.EXPAND").equals( action ) ) {
        setStatus( PlaylistStatus.EXPANDING );
        
        // Takes a local copy of the static so that later changes to currentPlaylist do not affect
        // this expansion.
        final Playlist playlistToExpand = currentPlaylist;
        if ( playlistToExpand == null ) {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }
        Playlist expandedPlaylist = null;
        
        final String playlistId = playlistToExpand.id;
        // An absent resource extra gives 0, which is not a valid resource ID, so getStringArray
        // would throw; all four extras must be supplied.
        final int filesResId = intent.getIntExtra( EXTRA_PREFIX + ".extra.FILES_RES_ID", 0 );
        final int titlesResId = intent.getIntExtra( EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0 );
        final int descriptionsResId = intent.getIntExtra( EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0 );
        final int trackTypesResId = intent.getIntExtra( EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0 );
        final String saveToFileName = intent.getStringExtra( EXTRA_PREFIX + ".extra.FILENAME" );
        // Only a non-empty name with the flag true saves; a null name passes this test and is then
        // rejected by savePlaylist with ERROR_SAVING.
        final boolean savePlaylistAfterExpanding = !"".equals( saveToFileName ) && intent.getBooleanExtra( EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false );
        
        // The cancel flag is checked before any resources are read, so a CANCEL that is already
        // received skips the expansion entirely.
        if ( cancelled ) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistToExpand.id );
          return;
          
        } else if ( playlistToExpand != null ){
          final Resources resources = getResources();
          if ( resources != null ) {
            // Stored in the field so that CANCEL and onDestroy can reach it while expand runs.
            expander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.title );
            expander.path = playlistToExpand.folder;
            if ( expander != null ) {
              final String[] filePaths = resources.getStringArray( filesResId );
              final String[] trackTitles = resources.getStringArray( titlesResId );
              final String[] trackDescriptions = resources.getStringArray( descriptionsResId );
              final String[] trackTypes = resources.getStringArray( trackTypesResId );
              expander.description = playlistToExpand.description;
              expander.author = playlistToExpand.author;
              expander.imageUrl = playlistToExpand.imageUrl;
              expander.category = playlistToExpand.category;
              
              // The four arrays are passed in matching order, so the same index in each refers to
              // the same track.
              expandedPlaylist = expander.expand( filePaths, trackTitles, trackDescriptions, trackTypes ).build();
            }
          }
        }
        
        // Cancellation is checked before the result, so an expansion cancelled part-way is never
        // broadcast or saved.
        if ( expander != null && expander.isCancelled() ) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistId );
          
        } else if ( expandedPlaylist != null ) {
          setStatus( PlaylistStatus.EXPANDED );
          // Receives the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          
          if ( expandedPlaylist != null ) {
            final Intent expandedIntent = new Intent();
            expandedIntent.setAction( ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED" );
            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra( EXTRA_PREFIX + ".extra.PLAYLIST_ID", expandedPlaylist.id );
            broadcastManager.sendBroadcast( expandedIntent );
          }
          
          // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
          // SAVING and then to SAVED or ERROR_SAVING.
          if ( savePlaylistAfterExpanding ) savePlaylist( expandedPlaylist, saveToFileName );
        } else {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, playlistId );
        }
        
      } else if ( (ACTION_PREFIX + ".action.SAVE").equals( action ) ) {
        setStatus( PlaylistStatus.SAVING );
        
        final String saveToFileName = intent.getStringExtra( EXTRA_PREFIX + ".extra.FILENAME" );
        
        // Saves the static current playlist; if no playlist was ever loaded or expanded it is
        // null, which ends in ERROR_SAVING.
        savePlaylist( currentPlaylist, saveToFileName );
      } else if ( (ACTION_PREFIX + ".action.CANCEL").equals( action ) ) {
        // Cancellation is handled in onStartCommand.
      }
    }
    
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead of
   * waiting behind the running job; the CANCEL intent is still passed to super, queued, and
   * ignored by onHandleIntent.
   */
  @Override
  public int onStartCommand( final Intent intent, final int flags, final int startId ) {
    
    if ( intent != null ) {
      final String action = intent.getAction();
      if ( (ACTION_PREFIX + ".action.CANCEL").equals( action ) ) {
        cancelled = true;
        if ( loader != null ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ( expander != null ) expander.cancel();
        
        // Asks the service to stop; onDestroy then repeats the cancellation on the loader and
        // expander.
        stopSelf();
      }
    }
    return super.onStartCommand( intent, flags, startId );
  }
  
}
