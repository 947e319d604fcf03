/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every job records its PlaylistStatus in the
 * status field and in a private SharedPreferences file, so the static getStatus, isLoading,
 * isExpanding and isSaving can read it from any ContextWrapper. The static currentPlaylist links
 * the jobs: a successful load or expansion replaces it, while expand and save read it, so they
 * need an earlier load or setCurrentPlaylist. ACTION_CANCEL is caught in onStartCommand on the
 * main thread, which sets the cancel flag, cancels the active loader or expander and stops the
 * service.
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

public class Audio454226_PlaylistManager extends IntentService
{
  // Private members
  private static final String ACTION_PREFIX = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.";
  
  /**
   * Static, so it outlives a single service instance within the process; set by a successful load
   * or expansion and by setCurrentPlaylist, and read by expand and save.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
   * broadcastError and the not-loaded broadcast send its name as the status extra, so it must be
   * set before they run.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel in onStartCommand and never cleared, so it stays true for every later
   * intent this instance handles.
   */
  private volatile boolean cancelled;
  /**
   * The loader and expander fields hold the most recent job, so onStartCommand and onDestroy can
   * cancel it while the worker thread is inside it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast can rely on it.
   */
  private LocalBroadcastManager broadcaster;
  
  public Audio454226_PlaylistManager
  (
  )
  {
    // The name is given to the worker thread that runs onHandleIntent.
    super("Audio454226_PlaylistManager");
  }
  
  /**
   * Builds a load intent with a max age of 0, which turns off the age check in loadPlaylist; an
   * intent without that extra gets the 86,400,000 ms (24 hour) default in onHandleIntent instead.
   */
  static
  Intent createLoadIntent
  (
    Context context,
    String filename
  )
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio454226_PlaylistManager.class);
    
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }
  
  /**
   * Records the new loader and loads the file. If the loader was neither cancelled nor failed, it
   * compares the file's timestamp with the time taken just before loading. A fresh result is
   * fetched from the loader, marked FRESH and passed to AudioService.onPlaylistLoaded before this
   * returns.
   */
  private
  Playlist loadPlaylist
  (
    String filename,
    long maxAgeMillisecs
  )
  {
    // Returns null when the load is cancelled, has errors, is stale or throws. Only stale,
    // not-found, errors and IOException set a status here; otherwise the caller's LOADING stays.
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // Taken before load, so the time the load itself takes does not count toward the age.
        long currentDateTime = System.currentTimeMillis();
        
        loader.load(this, filename);
        if
        (
          !loader.isCancelled() // was not cancelled
          && !loader.hasFailed() // had errors
        )
        {
          // Check age
          long ageInMillisecs = currentDateTime - loader.timestamp;
          // Example: with maxAgeMillisecs 86,400,000 and a timestamp two hours old, the age is
          // 7,200,000 and passes; with maxAgeMillisecs 0 any age passes; a timestamp later than
          // now gives a negative age and so STALE.
          if
          (
            maxAgeMillisecs <= 0
            || (
              ageInMillisecs >= 0
              && ageInMillisecs <= maxAgeMillisecs
            )
          )
          {
            // Get playlist
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must stay before the
        // broader one for NOT_FOUND to be reported.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Fails with ERROR_SAVING and an error broadcast when the playlist or filename is null or the
   * filename is empty. Otherwise it wraps the playlist in a new loader and writes it, and on
   * success moves to SAVED and broadcasts the filename.
   */
  private
  void savePlaylist
  (
    Playlist playlist,
    String filename
  )
  {
    if
    (
      playlist == null
      || filename == null
      || "".equals(filename)
    )
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      
      // onDestroy sees this replaced loader but leaves it alone while status is SAVING, so a save
      // is not flagged cancelled on destroy.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(intent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * commit writes synchronously, so a getStatus call from another component right after this
   * returns sees the new value; the stored form is the enum name, which getStatus turns back into
   * a value with valueOf.
   */
  private
  void setStatus
  (
    PlaylistStatus status
  )
  {
    this.status = status;
    
    // The name must match the one in getStatus.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app880775.Audio454226.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null)
      {
        edit.putString(PREF_STATUS, status.name());
        edit.commit();
      }
    }
  }
  
  /**
   * Sends the current status name, so callers set the failing status first; filename and playlist
   * id are added only when non-null, so receivers must cope with either being absent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns UNKNOWN when the status key has never been written to the preferences file.
   */
  static
  PlaylistStatus getStatus
  (
    ContextWrapper caller
  )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = caller.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454226.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS))
    {
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  public static
  String getActionPrefix
  (
  )
  {
    return ACTION_PREFIX;
  }
  
  static
  void setCurrentPlaylist
  (
    Playlist playlist
  )
  {
    currentPlaylist = playlist;
  }
  
  static
  Playlist getCurrentPlaylist
  (
  )
  {
    return currentPlaylist;
  }
  
  static
  boolean isExpanding
  (
    ContextWrapper caller
  )
  {
    return getStatus(caller)==PlaylistStatus.EXPANDING;
  }
  
  static
  boolean isLoading
  (
    ContextWrapper caller
  )
  {
    PlaylistStatus status = getStatus(caller);
    return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts here as well as in isLoading, so during an expansion both isLoading and
   * isSaving return true.
   */
  static
  boolean isSaving
  (
    ContextWrapper caller
  )
  {
    PlaylistStatus status = getStatus(caller);
    return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Flags a pending or running loader as cancelled unless a save is in progress, and cancels a
   * pending or running expander.
   */
  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING && loader != null)
    {
      if (loader.isPending() || loader.isRunning())
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if (expander != null)
    {
      if (expander.isPending() || expander.isRunning())
      {
        expander.cancel();
      }
    }
    
    super.onDestroy();
  }

  /**
   * Runs on the single worker thread, one queued intent at a time; results go out only through the
   * local broadcaster.
   */
  @Override
  protected
  void onHandleIntent
  (
    Intent intent
  )
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set first so that isLoading is true for the whole job.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // Get playlist
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          
          // Was cancelled?
          if
          (
            cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())
          )
          {
            // Cancellation wins even when loadPlaylist returned a playlist, so currentPlaylist
            // keeps its old value, although AudioService.onPlaylistLoaded may already have run.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              // Broadcast playlist loaded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast is sent, so a receiver calling getCurrentPlaylist
              // gets the new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // Broadcast playlist error
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = null;
        Playlist playlistExpanded = null;
        
        // Expansion works on whatever a load or setCurrentPlaylist left here; with nothing there
        // it fails at once with ERROR_EXPANDING.
        playlist = currentPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          String playlistId = playlist.id;
          
          // Get resource IDs of the string arrays
          int fileStringsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          // Each of the four array ids defaults to 0 when its extra is missing, and all four are
          // passed to getStringArray, so the sender must supply them all.
          int titleStringsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionStringsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypeStringsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag; a null filename still passes the empty-string test here, and
          // savePlaylist then reports ERROR_SAVING.
          boolean savePlaylist = (
            !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
          );
          
          // A cancel that arrived before expansion began ends the job here, before any resources
          // are read.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // Get Playlist Expander
              expander = new Playlist.PlaylistExpander(
                playlist.id,
                playlist.title
              );
              // The expander takes the base playlist's folder, and below it also takes the artist,
              // image URL, album and genre, so the expanded playlist carries them over.
              expander.path = playlist.folder;
              
              if (expander != null)
              {
                // Get string arrays from resources
                String[] fileStrings = res.getStringArray(fileStringsResId);
                String[] titleStrings = res.getStringArray(titleStringsResId);
                String[] descriptionStrings = res.getStringArray(descriptionStringsResId);
                String[] trackTypeStrings = res.getStringArray(trackTypeStringsResId);
                
                // Expand playlist, injecting properties from base playlist
                expander.artist = playlist.artist;
                expander.imageUrl = playlist.imageUrl;
                expander.album = playlist.album;
                expander.genre = playlist.genre;
                playlistExpanded = expander.expand(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
              }
            }
          }
          
          // Checked again after expansion because a cancel can arrive from onStartCommand while
          // expand is running.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlistExpanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService is told first, then currentPlaylist is replaced and the broadcast sent,
            // and only then does the save start, so status goes EXPANDED, SAVING, then SAVED or
            // ERROR_SAVING.
            AudioService.onPlaylistExpanded(playlistExpanded);
            
            if (playlistExpanded != null)
            {
              // Broadcast playlist expanded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlistExpanded;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            
            // Save?
            if (savePlaylist)
            {
              savePlaylist(playlistExpanded, filename);
            }
          }
          else
          {
            // Broadcast playlist expansion failed
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // The playlist saved is always currentPlaylist; a null one makes savePlaylist report
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Handled in service onStartCommand()
      }
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives and before it is queued, so a cancel takes
   * effect while the worker is busy. The cancel intent is still queued by the super call, and
   * onHandleIntent then does nothing with it.
   */
  @Override
  public
  int onStartCommand
  (
    Intent intent,
    int flags,
    int startId
  )
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (loader!=null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander!=null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

  // Intent actions
  public static final String ACTION_LOAD = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.action.CANCEL";

  // Intent extras
  public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";

  // Broadcast notifications
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app880775.Audio454226.PlaylistManager.broadcast.ERROR";

  // Preferences
  public static final String PREF_STATUS = "STATUS";
}
