/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time. The result is kept in the static currentPlaylist so that other components can read it.
 * Each step records a PlaylistStatus in the field and in SharedPreferences, which the static is…
 * helpers read, and announces its outcome through local broadcasts. A LOAD or setCurrentPlaylist
 * must come before EXPAND or SAVE, because both of those start from currentPlaylist. CANCEL is
 * handled in onStartCommand on the main thread, which flags the running loader or expander so that
 * the worker sees the cancel when its step returns.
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

public class Audio454222_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by the static accessors; LOAD and EXPAND replace
     * it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these and onStartCommand and onDestroy read or
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and checked by the worker after loading and before
     * expanding; nothing here clears it once it is set.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;

    public Audio454222_PlaylistManager() {
        super("Audio454222_PlaylistManager");
        // Starts as UNKNOWN, which is also what getStatus returns when nothing has been persisted
        // yet.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, and loadPlaylist only checks age when the value is positive, so
     * playlists loaded through this intent are never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.LOAD", null, context, Audio454222_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing or unreadable, or when it is stale, or when the loader
     * is cancelled or fails. The first three set NOT_FOUND, ERROR_LOADING or STALE, and a failure
     * sets ERROR_LOADING; a cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        // Stored in the field before load(), so a CANCEL handled on the main thread can mark this
        // loader cancelled.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is taken before load(), so the time spent reading the file does not
                // count toward the playlist's age.
                long nowMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    // Example: with maxAge 86400000 and a saved timestamp 90000000 ms before now,
                    // ageMillis is 90000000, which is greater than maxAge, so the result is STALE.
                    long ageMillis = nowMillis - this.loader.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if ((maxAge > 0L) && ((ageMillis < 0L) || (ageMillis > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for a cancel or
                    // sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled loader that has not failed falls through and returns null;
                // onHandleIntent then sees isCancelled() and reports CANCELLED_LOADING.
                if (this.loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException ex)
            {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component in the process without binding to
     * the service; valueOf throws if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name; otherwise, or when save() throws
     * IOException, it sets ERROR_SAVING and sends an error broadcast, whose file name may be null.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loading loader; onDestroy skips its cancel while the status is SAVING,
            // so this save is not flagged as cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", fileName);
                // broadcastManager is set in onCreate, which the framework runs before any
                // onHandleIntent.
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Uses commit() rather than apply(), so the new status is on disk before the worker moves on
     * and later getStatus readers see it; the blocking write runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must call setStatus with the error status first;
     * the file name and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Callers can treat either state as the service being busy with the current playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Leaves the loader alone while saving; otherwise it marks a running or pending loader as
        // CANCELLED by setting its state directly.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND and SAVE intents never overlap; a CANCEL
     * also reaches here but has already taken effect in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is recorded before the file name is checked, so observers see the service as
            // busy for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
            // When the extra is absent, playlists older than 86400000 ms (24 hours) are treated as
            // stale; createLoadIntent always supplies 0 instead.
            long maxAge = intent.getLongExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName == null) || ("".equals(fileName)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // A cancel wins even when a playlist was loaded: the status becomes CANCELLED_LOADING
            // and an error broadcast replaces PLAYLIST_LOADED, although loadPlaylist may already
            // have notified AudioService.
            if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist
                // get the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }
        if ("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // The skeleton is whatever the last LOAD, EXPAND or setCurrentPlaylist left; without
            // it the request ends with ERROR_EXPANDING.
            Playlist playlistSkeleton = currentPlaylist;
            if (playlistSkeleton == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistSkeleton.id;
            boolean saveAfterExpanding = false;
            // All four array ids default to 0, which is not a valid resource id, so getStringArray
            // throws unless the intent supplies each one.
            int filesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
            // A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING
            // after the expansion has succeeded.
            if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            {
                saveAfterExpanding = true;
            }
            Playlist expandedPlaylist;
            // Checked before any resources are read, so a CANCEL that arrived while this intent
            // was queued skips the expansion entirely.
            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistSkeleton.id);
                expandedPlaylist = null;
                return;
            }
            else if (playlistSkeleton != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expanded playlist keeps the skeleton's id, title, folder and repeat and
                    // shuffle modes; only the tracks come from the resource arrays.
                    this.expander = new Playlist.PlaylistExpander(playlistSkeleton.id, playlistSkeleton.title);
                    this.expander.path = playlistSkeleton.folder;
                    if (this.expander != null)
                    {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.repeatMode = playlistSkeleton.repeatMode;
                        this.expander.shuffleMode = playlistSkeleton.shuffleMode;
                        // The arrays are passed in a fixed order (files, titles, descriptions,
                        // track types).
                        expandedPlaylist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                }
                else
                {
                    expandedPlaylist = null;
                }
            }
            else
            {
                expandedPlaylist = null;
            }
            // A cancel that arrives during expand() discards the built playlist and leaves
            // currentPlaylist unchanged.
            if ((this.expander != null) && this.expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the newly expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // Replaced before the broadcast, and the optional save comes after it, so
                // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                if (saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, fileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again itself when its inputs are valid, and sets
            // ERROR_SAVING when they are not.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation is handled in onStartCommand
        "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.CANCEL".equals(action);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect at once
     * instead of waiting behind the intent that is being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null)
            {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null)
            {
                this.expander.cancel();
            }
            // The CANCEL intent is still passed to super below and queued; onHandleIntent ignores
            // it when it is reached.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
