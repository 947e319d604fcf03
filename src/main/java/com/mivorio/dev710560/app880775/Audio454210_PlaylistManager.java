/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * and checks its age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so other components can poll it through readStatus and its helpers.
 * Results go out as local broadcasts, and the playlist itself is shared through the static
 * currentPlaylist. A CANCEL intent is handled on the main thread in onStartCommand, where it sets
 * flags that the running worker checks between steps.
 */
package com.mivorio.dev710560.app880775;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454210_PlaylistManager extends IntentService {
  /**
   * Preferences file holding the single "STATUS" key, which setStatus writes and readStatus reads.
   */
  private static final String PREFS_NAME = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager";

  /**
   * Action names matched in onHandleIntent; CANCEL is also caught earlier, in onStartCommand.
   */
  private static final String LOAD = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.action.LOAD";
  private static final String EXPAND = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.action.EXPAND";
  private static final String SAVE = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.action.SAVE";
  private static final String CANCEL = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager, so they reach only receivers registered in this process.
   */
  private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Extra keys leave out the Audio454210 segment that action and broadcast names carry, so they do
   * not start with getPrefix().
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // One day
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * Static, so it outlives a single service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it on the worker thread.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set by CANCEL and never reset in this instance, so any later LOAD or EXPAND handled by the
   * same instance reports as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Shared prefix of the action and broadcast names, not of the extra keys.
   */
  public static String getPrefix() {
    return "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.";
  }

  public Audio454210_PlaylistManager() {
    super("Audio454210_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
   * accepted; without this extra, onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(LOAD, null, context, Audio454210_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  /**
   * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if the
   * stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains("STATUS"))
        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reports this.status as it stands when sent, so callers set the failure status first, as every
   * caller here does.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null)
      intent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns null when the load was cancelled, failed, stale, missing or unreadable. On cancel
   * the status is left unchanged, normally LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist result = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // Taken before loading, so age runs from the start of the load. With maxAge = 86400000 and a
        // playlist saved 2 hours earlier, age = 7200000, which gives FRESH.
        long loadTime = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A cancelled load returns null without changing the status; a failed one sets
        // ERROR_LOADING first.
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          if (this.loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        long age = loadTime - this.loader.timestamp;
        // maxAge <= 0 accepts any age. A negative age, a timestamp later than loadTime, counts as stale
        // unless the limit is off.
        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
          result = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent broadcasts it or stores
          // it in currentPlaylist.
          AudioService.onPlaylistLoaded(result);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * A null playlist or a null or empty path skips the write and falls to ERROR_SAVING with an
   * error broadcast; success returns early after the SAVED broadcast, and an IOException also
   * falls through to the error path.
   */
  private void savePlaylist(Playlist playlist, String filePath) {
    if (playlist != null && filePath != null && !"".equals(filePath)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filePath);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filePath);
        this.broadcastManager.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filePath, null);
  }

  /**
   * Uses commit(), which writes synchronously, so a readStatus call made after this returns sees
   * the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, because every result of onHandleIntent is sent
    // through it.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left running so the file write is not cut short; only a pending
    // or running load is marked cancelled.
    if (this.status != PlaylistStatus.SAVING && loader != null && (this.loader.isPending() || this.loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Intent broadcastIntent;
    if (intent == null)
      return;
    String action = intent.getAction();
    if (LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String file = intent.getStringExtra(EXTRA_FILENAME);
      // One day applies only when the extra is absent; createLoadIntent always puts 0.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      if (file == null || "".equals(file))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(file, null);
        return;
      }
      Playlist playlist = loadPlaylist(file, maxAgeMillis);
      // Any cancel source wins: even a playlist that did load is dropped, and CANCELLED_LOADING
      // replaces the FRESH status.
      if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
        if (playlist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // Stored before the broadcast so receivers can read it at once through
          // getCurrentPlaylist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, file);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        } else {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, file);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(file, null);
        return;
      }
    } else if (EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // This local stays the playlist as it was before expansion; AudioService.onPlaylistExpanded
      // receives the expanded playlist below. The static field is then replaced with the
      // expanded playlist.
      Playlist currentPlaylist = Audio454210_PlaylistManager.currentPlaylist;
      if (currentPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistID = currentPlaylist.id;
      // A missing resource id defaults to 0, and Resources.getStringArray(0) throws
      // Resources.NotFoundException.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test because "".equals(null) is false; if the flag is set,
      // savePlaylist then rejects it with ERROR_SAVING.
      boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expandedPlaylist = null;
      // Checked before any resources are read, so a CANCEL queued earlier stops the expansion
      // early.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      } else if (currentPlaylist != null) {
        Resources resources = this.getResources();
        if (resources != null) {
          // The expander copies id, title, folder, author, image, description and category from
          // the current playlist, then expand adds tracks from the four parallel arrays.
          expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
          expander.path = currentPlaylist.folder;
          if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.author = currentPlaylist.author;
            expander.imageUrl = currentPlaylist.imageUrl;
            expander.description = currentPlaylist.description;
            expander.category = currentPlaylist.category;
            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel during expansion wins over a result, and the error carries the id taken before
      // expanding.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistID);
        return;
      } else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // Replaced only after AudioService has the expanded playlist and before the broadcast,
          // so receivers see the new one.
          Audio454210_PlaylistManager.currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Saving runs in the same worker pass, so status moves on from EXPANDED to SAVING and then
        // SAVED or ERROR_SAVING.
        if (saveAfterExpand)
          savePlaylist(expandedPlaylist, filename);
        return;
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistID);
        return;
      }
    } else if (SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds at this moment; a null playlist or filename ends in
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (CANCEL.equals(action)) {
      // Cancellation is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        // Leads to onDestroy, which cancels any loader or expander that is still pending or
        // running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
