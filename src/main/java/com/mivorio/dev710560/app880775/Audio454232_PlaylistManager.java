/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a playlist file through
 * Playlist.PlaylistLoader, accepts it only within the requested age, and stores it in the static
 * currentPlaylist. EXPAND builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander, replaces currentPlaylist and can then save it; SAVE writes
 * currentPlaylist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, which the static query methods read. CANCEL is caught in onStartCommand on
 * the main thread, setting a flag and cancelling the live loader or expander, and onDestroy also
 * cancels them unless a save is under way.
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

/**
 * This class manages loading, expanding and saving playlists.
 */
public class Audio454232_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file that holds only the last status, under the key below, so the static
     * query methods can read it without a service instance.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager";
    private static final String PLAYLIST_STATUS_SETTING = "STATUS";

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them. These names and the request names begin with getActionPrefix(); the extra keys below
     * do not.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus also mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a service instance: LOAD and a successful EXPAND set it, EXPAND and
     * SAVE read it, and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the work the
     * worker thread is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;

    /**
     * Set by a CANCEL intent; nothing here clears it, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name is given to IntentService's worker thread.
     */
    public Audio454232_PlaylistManager() {
        super("Audio454232_PlaylistManager");
    }

    // Intent constructors

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
        // is accepted; without this extra, onHandleIntent falls back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio454232_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or older than maxAgeMillis, with the
     * status recording which. If the loader is cancelled, the status
     * is left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 3600000 ms before
                    // currentTime, the age is 3600000 and the playlist is FRESH; at 90000000 it is
                    // STALE. A timestamp later than currentTime gives a negative age, which counts
                    // as STALE unless maxAgeMillis is 0 or less.
                    long playlistAge = currentTime - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillis)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is stored as NOT_FOUND rather than ERROR_LOADING, so the
                // NOT_LOADED broadcast tells the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // Statics

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN until any status has been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PLAYLIST_STATUS_SETTING)) {
            String statusName = settings.getString(PLAYLIST_STATUS_SETTING,
                    PlaylistStatus.UNKNOWN.name());
            // The stored text goes back through valueOf, so it must be the name of a
            // PlaylistStatus constant; setStatus only writes such names.
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * Matches the start of every request and broadcast action name above, so receivers can filter
     * on it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app880775.Audio454232.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedOk = false;

        // A null playlist, null filename or empty filename skips the save and drops to the error
        // branch below with ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Reusing the playlistLoader field lets onDestroy see this loader; since the status is
            // SAVING, onDestroy leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    savedOk = true;
                    // The status is set before the broadcast, so a receiver that calls getStatus
                    // sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // Notify others that the playlist was saved
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(ACTION_PLAYLIST_SAVED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(responseIntent);
                } catch (IOException e) {
                    // savedOk stays false, so the error branch below reports ERROR_SAVING.
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Fall through to here on error
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_SETTING, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus from any
                // thread reads the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(ACTION_PLAYLIST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before
        // broadcastError.
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they answer from any context and
     * keep reporting the last written status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Intent service overrides
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, and IntentService hands intents to
        // onHandleIntent only after onCreate, so it is set before use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is only marked cancelled while it is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel saving - let it complete
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled in every status, including SAVING.
        if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or missing filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result: a CANCEL flag, a cancelled
                    // loader, or an expander cancelled earlier in this instance all turn the load
                    // into CANCELLED_LOADING, even if a playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Notify others that the playlist was loaded
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist gets the new one.
                            currentPlaylist = playlist;
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        // Notify others that the playlist wasn't loaded
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a playlist already in currentPlaylist from a LOAD or
                // setCurrentPlaylist; with none, it ends in the outer else as ERROR_EXPANDING with
                // no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each of the four ids is passed to getStringArray unconditionally, so the
                    // request must name a string-array resource for each.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" forces saveAfterExpanding to false; a null filename
                    // still reads the extra, and if that is true savePlaylist gets null and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A CANCEL seen before expansion ends here without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            mPlaylistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // The expander takes id, title, folder, description, artist, image URL
                            // and genre from the source playlist; only the tracks come from the
                            // resource arrays.
                            mPlaylistExpander.path = playlist.folder;
                            if (mPlaylistExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                Playlist.PlaylistExpander expander = mPlaylistExpander;
                                expander.description = playlist.description;
                                expander.artist = playlist.artist;
                                expander.imageUrl = playlist.imageUrl;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over a built playlist, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify others that the playlist expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast and before any save, so savePlaylist and
                        // receivers see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(responseIntent);

                        if (saveAfterExpanding) {
                            // The status then moves on to SAVING and then SAVED or ERROR_SAVING,
                            // so EXPANDED is stored only briefly.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Notify others that the playlist wasn't expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE acts on whatever currentPlaylist holds at the time; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread while onHandleIntent takes intents one at a
            // time on the worker thread, so handling CANCEL here reaches work already in progress
            // instead of waiting in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
