/*
 * A background IntentService that loads, expands and saves one shared playlist. It handles one
 * request at a time on its worker thread and reports each outcome as a local broadcast.
 * onStartCommand runs on the main thread, so a cancel request takes effect at once: it sets the
 * volatile cancelled flag and cancels the current loader or expander, and onHandleIntent checks
 * these after its work returns. Each step records its PlaylistStatus in a field and in
 * SharedPreferences through setStatus, so the static helpers such as isLoading can query it from
 * elsewhere. The result is kept in the static currentPlaylist, which expand and save read, so a
 * load or setCurrentPlaylist has to come first.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio454225_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below is built from this prefix once, when the class
     * initializes; getActionPrefix exposes it to code that matches these names.
     */
    private static String actionPrefix =
            "com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    /**
     * Broadcast names add "broadcast." after the prefix, so they can never equal one of the action
     * names.
     */
    private static final String broadcastPrefix = actionPrefix + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = broadcastPrefix + "ERROR";

    /**
     * These extra keys are package-visible so the code that builds requests and the code that
     * reads broadcasts use the same keys; FILENAME, PLAYLIST_ID and STATUS appear in broadcasts as
     * well as in requests.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The same field holds the loader for a load and for a save, which is why onDestroy looks at
     * status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * An instance field that starts false, so only requests handled by this service instance after
     * a cancel see it set.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each service instance (an IntentService stops once its queue
     * is empty) and can be read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio454225_PlaylistManager() {
        super("Audio454225_PlaylistManager");
    }

    /**
     * Builds a load request for the given file that skips the file age check.
     */
    static Intent makeLoadIntent(Context context, String loadFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio454225_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFile);
        // A max age of 0 makes loadPlaylist accept a file of any age; a load intent without this
        // extra gets the one-day default used in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        // super.onCreate starts the worker thread that onHandleIntent runs on.
        super.onCreate();
        // Obtain the broadcast manager to send broadcasts
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a request
        // that is still busy in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state directly, while the expander
                    // has its own cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the saver, so its state is left as it is here.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, if it has not finished.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String loadFile = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms, one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist newPlaylist = null;

                // A missing or empty filename fails at once; with a null name the error broadcast
                // carries no filename extra.
                if (loadFile == null || "".equals(loadFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFile, null);
                } else {
                    newPlaylist = loadPlaylist(loadFile, maxAgeMillis);
                    // A cancel can arrive while loadPlaylist runs, so it is checked only after the
                    // load returns; in that case the loaded playlist is discarded and
                    // currentPlaylist is left unchanged.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        if (newPlaylist != null) {
                            // received new playlist
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist.
                                Audio454225_PlaylistManager.currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, loadFile);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist set, such as STALE or
                            // NOT_FOUND, which lets receivers tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, loadFile);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFile, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the shared playlist; if none is set, the request ends with
                // ERROR_EXPANDING and an error broadcast that has no extras.
                Playlist oldPlaylist = Audio454225_PlaylistManager.currentPlaylist;
                Playlist newPlaylist = null;
                String oldPlaylistId = null;
                boolean savePlaylistAfterExpanding = false;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // Callers have to supply all four array ids; the default 0 is not a valid
                    // resource, and getStringArray would throw Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion has been published.
                    if (!"".equals(savePlaylistFile) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylistAfterExpanding = true;
                    }
                    // A cancel that arrived before expansion started ends the request early and
                    // broadcasts the old playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander keeps the old id and title and copies the folder,
                            // genre and source, so the expanded playlist carries them on.
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            this.expander.path = oldPlaylist.folder;
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.genre = oldPlaylist.genre;
                                this.expander.source = oldPlaylist.source;
                                // cancel() can be called on the expander from the main thread
                                // while expand runs; that is checked after the build.
                                newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Cancellation takes precedence over the result: even a built playlist is dropped
                // and the old id is reported.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    // EXPANDED is stored before any component is notified.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced by
                    // it.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        // received new playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio454225_PlaylistManager.currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save moves the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (savePlaylistAfterExpanding) {
                        // save this new playlist back to the file
                        savePlaylist(newPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist turns this SAVING status
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio454225_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, stale or missing file, or I/O error; the status
     * tells which, except that a cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String loadFile, long maxAgeMillis) {
        Playlist newPlaylist = null;
        // A new loader is stored in the field for each load, so a cancel from onStartCommand
        // reaches the one that is running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the time spent loading does not add to the
                // file's age.
                final long currentTime = System.currentTimeMillis();
                this.loader.load(this, loadFile);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    newPlaylist = null;
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // playlist file loaded but result was not yet obtained
                    final long fileAge = currentTime - this.loader.timestamp;
                    if (maxAgeMillis <= 0 ||
                            (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        // no file age check, or file is still fresh
                        newPlaylist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        // file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch has to come before the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist newPlaylist, String savePlaylistFile) {
        // Invalid input ends with ERROR_SAVING; the error broadcast includes the filename only
        // when it is not null.
        if (newPlaylist == null || savePlaylistFile == null ||
                "".equals(savePlaylistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saver goes into the loader field, which is why onDestroy leaves the loader alone
            // during SAVING.
            this.loader = new Playlist.PlaylistLoader(newPlaylist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, savePlaylistFile);
                    // SAVED and its broadcast happen only when save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistFile);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(savePlaylistFile, null);
                }
            }
        }
    }

    //// Singleton ////
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Installs a playlist that later expand or save requests work on, without loading it from a
     * file.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio454225_PlaylistManager.currentPlaylist = newPlaylist;
    }
    //// end singleton ////

    /**
     * Returns the playlist status last stored by this IntentService.
     *
     * @return the stored playlist status, or UNKNOWN if none was stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the same preferences file and key that setStatus writes, so any component with a
        // context can query the service's last state.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs =
                contextWrapper.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            // Before the first setStatus the key is absent and UNKNOWN is returned; a stored value
            // has to be a PlaylistStatus name, or valueOf throws IllegalArgumentException.
            if (playlistPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean isExpanding = false;
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean isLoading = false;
        // An expansion also counts as loading here.
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean isSaving = false;
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so the
     * persisted status is current before the broadcast that follows; blocking here is acceptable
     * because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            final SharedPreferences.Editor editor = playlistPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Reads the status field, so callers have to call setStatus before this; each extra is added
     * only when its value is not null.
     */
    private void broadcastError(String savePlaylistFile, String expandedPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (savePlaylistFile != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistFile);
        }
        if (expandedPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }
}
