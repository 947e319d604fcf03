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

/**
 * IntentService: onHandleIntent handles one request at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. The volatile fields are shared between
 * these threads. Status is also persisted so static checks can read it from other components.
 */
public class Audio454222_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is read and replaced through
     * getCurrentPlaylist, setCurrentPlaylist and the LOAD and EXPAND handlers.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;

    public Audio454222_PlaylistManager() {
        super("Audio454222_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist loads
     * however old it is. If this extra is absent, onHandleIntent uses 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.LOAD", null, paramContext, Audio454222_PlaylistManager.class);
        localIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the file is missing or unreadable, or when it is stale, or when the loader
     * is cancelled or fails. The first three set NOT_FOUND, ERROR_LOADING or STALE, and a failure
     * sets ERROR_LOADING; a cancel leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String paramString, long paramLong)
    {
        // Stored in the field before load(), so a CANCEL handled on the main thread can mark this
        // loader cancelled.
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader localPlaylistLoader = this.loader;
        Playlist localPlaylist = null;
        if (localPlaylistLoader != null)
        {
            PlaylistStatus localErrorStatus;
            try
            {
                long l1 = System.currentTimeMillis();
                this.loader.load(this, paramString);
                if (!this.loader.isCancelled() && !this.loader.hasFailed())
                {
                    // Age in ms since the save. For example, a playlist saved 25 hours ago with a
                    // 24-hour limit gives 90000000 > 86400000, so STALE.
                    long l2 = l1 - this.loader.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    localPlaylist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(localPlaylist);
                    return localPlaylist;
                }
                if (this.loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return localPlaylist;
            }
            catch (FileNotFoundException localFileNotFoundException)
            {
                localErrorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
                localErrorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(localErrorStatus);
        }
        return localPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so it works without a running instance. The
     * stored string must be a PlaylistStatus name, because valueOf throws for anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager", Context.MODE_PRIVATE);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
            return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return localPlaylistStatus;
    }

    /**
     * The extra keys use a different prefix that lacks the Audio454222 segment.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist)
    {
        currentPlaylist = paramPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * ERROR broadcast, which carries the filename when it is non-null.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString)
    {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
        {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(paramPlaylist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                localIntent1.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", paramString);
                this.broadcastManager.sendBroadcast(localIntent1);
                return;
            }
            catch (IOException localIOException)
            {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * commit() writes synchronously, so getStatus in other components sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
        this.status = paramPlaylistStatus;
        SharedPreferences localSharedPreferences1 = getSharedPreferences("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager", Context.MODE_PRIVATE);
        if (localSharedPreferences1 != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences1.edit();
            if (localEditor != null)
            {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status, so callers set the error status first.
     * Filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String paramString1, String paramString2)
    {
        Intent localIntent1 = new Intent();
        localIntent1.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.ERROR");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        localIntent1.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
        {
            localIntent1.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", paramString1);
        }
        if (paramString2 != null)
        {
            localIntent1.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        }
        this.broadcastManager.sendBroadcast(localIntent1);
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader in use while the status is SAVING is not marked cancelled here.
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

    @Override
    protected void onHandleIntent(Intent paramIntent)
    {
        if (paramIntent == null)
            return;
        String str1 = paramIntent.getAction();
        if ("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.LOAD".equals(str1))
        {
            // Set first so that isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String str4 = paramIntent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
            // 86400000 ms is 24 hours and applies only when the extra is absent; createLoadIntent
            // always sends 0.
            long l1 = paramIntent.getLongExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((str4 == null) || ("".equals(str4)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(str4, null);
                return;
            }
            Playlist localPlaylist13 = loadPlaylist(str4, l1);
            // Checked after loading, so a CANCEL that arrives mid-load discards any result and
            // reports CANCELLED_LOADING instead.
            if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(str4, null);
                return;
            }
            if (localPlaylist13 != null)
            {
                Intent localIntent6 = new Intent();
                localIntent6.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent6.addCategory("android.intent.category.DEFAULT");
                // Replaced before the broadcast, so receivers calling getCurrentPlaylist see the
                // new playlist.
                currentPlaylist = localPlaylist13;
                localIntent6.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", str4);
                localIntent6.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", localPlaylist13.id);
                this.broadcastManager.sendBroadcast(localIntent6);
                return;
            }
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            localIntent1.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", str4);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
        }
        if ("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.EXPAND".equals(str1))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist localPlaylist9 = currentPlaylist;
            if (localPlaylist9 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Captured before expansion, so the error broadcasts name the playlist that was being
            // expanded.
            String str18 = localPlaylist9.id;
            boolean bool5 = false;
            // All four resource ids must be supplied. 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            int i1 = paramIntent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", 0);
            int i2 = paramIntent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", 0);
            int i3 = paramIntent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int i4 = paramIntent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String str24 = paramIntent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
            // A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING.
            if ((!"".equals(str24)) && (paramIntent.getBooleanExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            {
                bool5 = true;
            }
            Playlist localPlaylist10;
            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, localPlaylist9.id);
                localPlaylist10 = null;
                return;
            }
            else if (localPlaylist9 != null)
            {
                Resources localResources = getResources();
                if (localResources != null)
                {
                    this.expander = new Playlist.PlaylistExpander(localPlaylist9.id, localPlaylist9.title);
                    this.expander.path = localPlaylist9.folder;
                    if (this.expander != null)
                    {
                        String[] arrayOfString1 = localResources.getStringArray(i1);
                        String[] arrayOfString2 = localResources.getStringArray(i2);
                        String[] arrayOfString3 = localResources.getStringArray(i3);
                        String[] arrayOfString4 = localResources.getStringArray(i4);
                        Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                        // The save timestamp and playback settings are copied so the expanded
                        // playlist keeps them.
                        localPlaylistExpander.repeatMode = localPlaylist9.repeatMode;
                        localPlaylistExpander.shuffleMode = localPlaylist9.shuffleMode;
                        localPlaylist10 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                    }
                    else
                    {
                        localPlaylist10 = null;
                    }
                }
                else
                {
                    localPlaylist10 = null;
                }
            }
            else
            {
                localPlaylist10 = null;
            }
            // Checked after build, so an expansion cancelled part-way is discarded even if it
            // produced a playlist.
            if ((this.expander != null) && this.expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, str18);
                return;
            }
            if (localPlaylist10 != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the newly expanded playlist.
                AudioService.onPlaylistExpanded(localPlaylist10);
                Intent localIntent23 = new Intent();
                localIntent23.setAction("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                localIntent23.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localPlaylist10;
                localIntent23.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", localPlaylist10.id);
                this.broadcastManager.sendBroadcast(localIntent23);
                // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (bool5)
                {
                    savePlaylist(localPlaylist10, str24);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, str18);
            }
            return;
        }
        if ("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.SAVE".equals(str1))
        {
            // Set even when savePlaylist then rejects the input, so the status passes through
            // SAVING to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation is handled in onStartCommand
        "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.CANCEL".equals(str1);
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        // This runs on the main thread, so CANCEL takes effect while onHandleIntent is still busy.
        // super still queues the intent, and onHandleIntent ignores it.
        if ((paramIntent != null) && ("com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
            // Without a start id, this stops the service even while requests are still queued.
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
