/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker, driven
 * by LOAD, EXPAND, SAVE and CANCEL intent actions. Each step records a status both in a volatile
 * field and in private shared preferences, so other components can query progress through the
 * static readers without holding a reference to the service. Results go out as local broadcasts.
 * The loaded or expanded playlist is kept in a static field for later EXPAND and SAVE requests.
 * CANCEL is caught in onStartCommand on the main thread, where it raises flags that the worker
 * checks after each long step.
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

public class Audio454237_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread when a load or save starts, and read from the main thread by
     * onStartCommand and onDestroy, hence volatile; savePlaylist replaces it with a loader that
     * wraps the playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each expansion on the worker thread and cancelled from the main thread on CANCEL
     * or destroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy and the send methods read
     * this rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and checked by the LOAD and EXPAND paths after their work returns;
     * nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every send method can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    // the playlist most recently loaded or expanded
    private static Playlist currentPlaylist;

    /**
     * The name given to the superclass labels the worker thread that runs onHandleIntent.
     */
    public Audio454237_PlaylistManager() {
        super("Audio454237_PlaylistManager");
    }


    public static String getPrefsName() {
        return "com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.";
    }


    /**
     * Like the other static queries, this reads the persisted status, so any component holding a
     * context can ask.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * SAVING and EXPANDING are grouped because an EXPAND request may go straight on to a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE requests read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns UNKNOWN when nothing has been written under the STATUS key; otherwise the stored
     * enum name is turned back into its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Builds an explicit intent aimed at this service; the caller starts it, and the filename
     * travels as the FILENAME extra read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.action.LOAD", null, context, Audio454237_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);

        // a max age of 0 means the loaded playlist is never treated as stale
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Saving is left to finish; loading and expanding are cancelled.

        if (status != PlaylistStatus.SAVING && loaderExists() && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by writing its state directly, so the LOAD path sees
            // isCancelled and reports CANCELLED_LOADING if it is still running.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expanderExists() && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    private boolean loaderExists() {
        return loader != null;
    }


    private boolean expanderExists() {
        return expander != null;
    }


    /**
     * Runs on the worker thread for each queued intent, one at a time; each branch first sets
     * LOADING, EXPANDING or SAVING so the static queries report progress while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
                // When the extra is missing the default is one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, computed in long because of the cast.
                final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)24 * 60 * 60 * 1000);
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A result is broadcast only if none of the three cancel signals is set: the
                    // service flag, the loader's state or a leftover expander's state. Otherwise
                    // any loaded playlist is dropped and CANCELLED_LOADING is reported.
                    if (!cancelled && (!loaderExists() || !loader.isCancelled()) && (!expanderExists() || !expander.isCancelled())) {
                        if (playlist != null) {
                            sendPlaylistLoaded(playlist, filename);
                        } else {
                            sendPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist set by an earlier load or expansion; without one the
                // request ends with ERROR_EXPANDING and an error broadcast carrying neither
                // filename nor id.
                Playlist playlist = Audio454237_PlaylistManager.this.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each array resource id defaults to 0 when its extra is absent;
                    // expandPlaylist passes all four to Resources.getStringArray.
                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and then reports ERROR_SAVING; an empty
                    // filename turns the save off.
                    final boolean shouldSaveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // expandPlaylist has already set the status and broadcast the cancel.
                    } else if (expanderExists() && expander.isCancelled()) {
                        // The expander was cancelled while expanding, so any built result is
                        // discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED and the broadcast goes out before any save
                        // starts, so a follow-up save moves the status on through SAVING to SAVED
                        // or ERROR_SAVING.
                        sendPlaylistExpanded(playlist, expandedPlaylist);
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist saved is whatever the static field holds; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = Audio454237_PlaylistManager.this.currentPlaylist;
                final String saveFilename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
                // onDestroy() does not cancel saving.
                savePlaylist(playlist, saveFilename);
            } else if ("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.action.CANCEL".equals(action)) {
                // actually handled in onStartCommand, which is called before onHandleIntent
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before the superclass queues it, so CANCEL
     * takes effect while an earlier request is still being worked on. The CANCEL intent itself is
     * still queued by the super call and then ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loaderExists()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expanderExists()) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Updates the field and the preferences together; commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", this.status.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * Returns a playlist only when the load succeeded and was fresh. Otherwise it returns null,
     * with the status left as STALE, NOT_FOUND, ERROR_LOADING or, for a cancelled load, still
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loaderExists()) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlist_age_ms = now - loader.timestamp;
                    // The age check applies only for a positive max age, and a timestamp later
                    // than now also counts as stale. With the one-day default of 86,400,000 ms, a
                    // playlist saved 90,000,000 ms ago is STALE and null is returned, while one
                    // saved 3,600,000 ms ago is FRESH.
                    if (maxAgeInMilliseconds > 0 && (playlist_age_ms < 0 || playlist_age_ms > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error; this catch
                // must come before the IOException one because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }


    /**
     * Returns null on cancel, a null playlist or missing resources. Only the cancel case sets a
     * status and broadcasts, and onHandleIntent detects that through CANCELLED_EXPANDING so it
     * does not report twice.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist;
        if (cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlist.id);
        } else if (playlist == null) {
            expandedPlaylist = null;
        } else {
            Resources resources = this.getResources();
            if (resources == null) {
                expandedPlaylist = null;
            } else {
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                expander.path = playlist.folder;
                if (expanderExists()) {
                    // The four arrays come from the resource ids carried in the EXPAND intent.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    // Carry the playlist's metadata over to the expander.
                    expander.author = playlist.author;
                    expander.imageUrl = playlist.imageUrl;
                    expander.description = playlist.description;
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                } else {
                    expandedPlaylist = null;
                }
            }
        }
        return expandedPlaylist;
    }


    /**
     * Needs a non-null playlist and a non-empty filename. Success sets SAVED, broadcasts the
     * filename and returns early. A bad argument or an IOException falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            // Setting SAVING before the write is what stops onDestroy from cancelling the loader
            // used for saving.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (!loaderExists()) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }


    /**
     * Does nothing for a null playlist. The static playlist is replaced before the broadcast is
     * sent, so receivers calling getCurrentPlaylist see the new one; the broadcast carries the
     * filename and playlist id.
     */
    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    private void sendPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is whatever the load left: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Sets EXPANDED and notifies AudioService even when the expanded playlist is null; only the
     * broadcast and the switch of the current playlist depend on it being non-null. The broadcast
     * carries the expanded playlist's id.
     */
    private void sendPlaylistExpanded(Playlist playlist, Playlist expandedPlaylist) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
            // The expanded playlist becomes the current one.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Every error broadcast carries the current status name, which tells receivers what kind of
     * failure happened. Filename and playlist id are added only when given: a cancelled load sends
     * the filename, a failed expansion the playlist id, and an expansion with no current playlist
     * neither.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev710560.app880775.Audio454237.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
