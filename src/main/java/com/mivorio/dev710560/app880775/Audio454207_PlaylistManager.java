/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The static currentPlaylist links the
 * steps: a successful LOAD sets it, EXPAND reads it and replaces it with the expanded build, and
 * SAVE writes it to a file. Each step records a PlaylistStatus in a field and also in private
 * SharedPreferences, so the static getStatus and is* helpers can read progress from any
 * ContextWrapper. A CANCEL intent takes effect in onStartCommand, before it is queued: it sets a
 * flag and cancels the current loader or expander.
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

public class Audio454207_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives each service instance. It is written by LOAD, EXPAND and
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent and never reset on this instance. After that, each LOAD reports
     * CANCELLED_LOADING, and each EXPAND that finds a current playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to super names the worker thread. The UNKNOWN status here is held in memory
     * only and is not persisted until setStatus runs.
     */
    public Audio454207_PlaylistManager() {
        super("Audio454207_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Uses a maximum age of 0, which loadPlaylist treats as accepting a saved playlist of any age.
     * Without this extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.action.LOAD", null, context, Audio454207_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the saved playlist only when its timestamp is within maxAge of the time read just
     * before loading. Otherwise it returns null and leaves the status at STALE, NOT_FOUND or
     * ERROR_LOADING, or unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled load returns null without setting a status, and the caller records the
            // cancellation. A failed load records ERROR_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the age
            // exceeds maxAge and the result is STALE. A timestamp later than now gives a negative
            // age, which is also STALE unless maxAge is 0 or less.
            long age = now - this.loader.timestamp;
            // a non-positive maximum age accepts a saved playlist of any age
            if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent stores currentPlaylist and
                // broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service and returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager", Context.MODE_PRIVATE);
        if (mPreferences != null && mPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(mPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.";
    }

    /**
     * Lets code outside the service replace the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance, which is set before any intent
        // is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED on success. A
     * null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and falls
     * through to the ERROR broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the field makes it visible to onDestroy, which does not
            // cancel it while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(intent);
                // This return keeps a successful save from reaching broadcastError below.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
            }
        }
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences mPreferences = getSharedPreferences("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager", Context.MODE_PRIVATE);
        if (mPreferences != null) {
            SharedPreferences.Editor editor = mPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR intent carries the current status name, so callers call setStatus first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String source, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", this.status.name());
        if (source != null) {
            intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", source);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so this is true during both LOAD and EXPAND work.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING, so a save
        // in progress keeps its loader.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so a CANCEL takes effect while onHandleIntent is still busy on the
     * worker thread. The intent is still passed to super, later reaches onHandleIntent, and is
     * ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each branch sets an in-progress status first, so getStatus reflects the work while it runs.
     * Each branch then ends in a success broadcast or an error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if ("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // the default maximum age is one day
                loadedPlaylist = loadPlaylist(filename, intent.getLongExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                // Cancellation is checked before the result, so a CANCEL that arrives during the
                // load reports CANCELLED_LOADING even when loadPlaylist returned a playlist.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // This carries the status that loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
                    this.localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                loadedPlaylist = null;
                Playlist unexpanded = getCurrentPlaylist();
                if (unexpanded != null) {
                    int filesRes = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String newFilename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A missing filename still passes this test, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    boolean save = !"".equals(newFilename) && intent.getBooleanExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // or onDestroy on the main thread can cancel it mid-expansion.
                            this.expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                            this.expander.path = unexpanded.folder;
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                // Repeat mode and shuffle mode carry over from
                                // the unexpanded playlist.
                                this.expander.repeatMode = unexpanded.repeatMode;
                                this.expander.shuffleMode = unexpanded.shuffleMode;
                                loadedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander overrides any result with CANCELLED_EXPANDING.
                    // Otherwise a null result means ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (loadedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The expanded playlist replaces the unexpanded one, so a later
                                // SAVE writes the expanded form.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                this.localBroadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(loadedPlaylist, newFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpanded.id);
                    return;
                }
                // Reached only when there is no current playlist, so the ERROR broadcast carries
                // no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set again inside savePlaylist when the inputs are valid. A null
                // current playlist or filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
}
