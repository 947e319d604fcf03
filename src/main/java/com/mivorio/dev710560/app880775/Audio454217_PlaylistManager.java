/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file
 * through Playlist.PlaylistLoader. An EXPAND intent rebuilds the last loaded playlist from
 * string-array resources through Playlist.PlaylistExpander and may then save it, and a SAVE intent
 * writes the last loaded playlist to a file. Results go into the static loadedPlaylist and are
 * announced as local broadcasts, while each status change is also written to private shared
 * preferences for readStatus and the is* checks. CANCEL is acted on in onStartCommand, which runs
 * on the main thread and so can reach a loader or expander the worker is still running.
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
 * This service manages the loading, expanding, and saving of Playlist objects.
 */
public class Audio454217_PlaylistManager extends IntentService {
    /**
     * Static so it outlives a single service instance, since EXPAND and SAVE work on the playlist
     * that an earlier LOAD or EXPAND stored here; the static getter and setter share it too.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while loadPlaylist
     * and savePlaylist replace it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Assigned only in the EXPAND branch, and read on the main thread for cancelling, hence
     * volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The current status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Using the Local Broadcast Manager, we broadcast events.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Only ever set to true, in onStartCommand, so once a CANCEL arrives every later LOAD or
     * EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Creates a playlist file load intent.
     *
     * @param context  The Context in which this will be called.
     * @param filename The filename of the playlist file.
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action matches the LOAD branch of onHandleIntent, and the class argument makes the
        // intent explicit to this service.
        Intent loadIntent = new Intent(
                "com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.action.LOAD",
                null, context, Audio454217_PlaylistManager.class);

        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
                filename);

        // Setting max age to zero indicates we don't want it to check the age of the playlist when loading it.
        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return loadIntent;
    }

    public Audio454217_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio454217_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts from this service go through this manager, so they stay inside the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Handled here rather than in onHandleIntent because intents there run one at a
                // time, so a queued CANCEL would only be seen after the running load or expand
                // finished.
                if ("com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.action.CANCEL".equals(action)) {
                    cancelled = true;

                    if (playlistLoader != null) {
                        // The loader is stopped by writing its state field directly, whereas the
                        // expander has its own cancel method.
                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }

                    if (playlistExpander != null) {
                        playlistExpander.cancel();
                    }

                    // Asks the service to stop, which leads to onDestroy and its cleanup.
                    stopSelf();
                }
            }
        }

        // Every intent, CANCEL included, is still passed on to be queued for onHandleIntent, where
        // the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Make sure we clean up everything.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                    "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");

                // The default of 86400000 ms (one day) applies only when the extra is missing;
                // createLoadIntent always passes 0, which turns the age check off in loadPlaylist.
                long maxAgeMillisec = intent.getLongExtra(
                    "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

                // A missing or empty filename ends with ERROR_LOADING and an error broadcast,
                // which then carries no FILENAME extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself, to FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING, and returns null unless the playlist was fresh.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

                // Checked after the load returns, so even a fully loaded playlist is discarded and
                // reported as CANCELLED_LOADING if a CANCEL arrived meanwhile.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save for later handling.
                            Audio454217_PlaylistManager.loadedPlaylist = playlist;
                            // Only the filename and id travel in the broadcast; receivers get the
                            // playlist itself through getLoadedPlaylist.
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra lets receivers tell the cases apart, for example
                        // NOT_FOUND from STALE.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
                                filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the shared playlist; with none stored the branch
                // reports ERROR_EXPANDING with no filename or id.
                Playlist sourcePlaylist = loadedPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = sourcePlaylist.id;

                    Playlist targetPlaylist = null;

                    // Each of the four ids defaults to 0 and must name a string-array resource,
                    // because getStringArray is called on every one of them below.
                    int filesResId = intent.getIntExtra(
                            "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    boolean saveAfterExpanding = false;
                    // The file the playlist will be saved to, if requested.
                    String saveFilename = intent.getStringExtra(
                            "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");

                    // Empty string means disabled.
                    if (!"".equals(saveFilename)) {
                        // Only an explicitly empty filename skips reading this flag; a missing
                        // filename still reads it, and savePlaylist then rejects the null name
                        // with ERROR_SAVING.
                        saveAfterExpanding = intent.getBooleanExtra(
                            "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    }

                    // Checked before any resources are read, so a cancelled instance does no
                    // expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // We'll use the same id as the original.
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            this.playlistExpander.path = sourcePlaylist.folder;

                            if (playlistExpander != null) {
                                // The arrays go to expand in the order files, titles,
                                // descriptions, trackTypes.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.author = sourcePlaylist.author;

                                // The description, image URL and author copied above are carried
                                // into the built playlist alongside the expanded tracks.
                                targetPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over a built result: targetPlaylist is then
                    // dropped and CANCELLED_EXPANDING is broadcast with the id.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (targetPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(targetPlaylist);

                        if (targetPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save for later handling.
                            loadedPlaylist = targetPlaylist;
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", targetPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, and its own SAVED or ERROR_SAVING
                            // status then replaces EXPANDED.
                            savePlaylist(targetPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(
                        "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");

                // Writes whatever the shared playlist holds; with none stored, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist file.
     *
     * @param filename  The playlist file.
     * @param maxAge    The playlist must have a modified date of not earlier than (now - maxAge);
     *                  zero or less skips the check.
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in the field so that onStartCommand and onDestroy can cancel this load from the
        // main thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading so the time spent reading the file is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                
                // A cancelled or failed load leaves playlist null; only a failure changes the
                // status, to ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or failed.
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long difference = now - playlistLoader.timestamp;

                    // With maxAge 86400000 and a timestamp 3600000 ms before now, difference is
                    // 3600000, so the playlist is FRESH; a timestamp later than now gives a
                    // negative difference and counts as STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (difference >= 0 && difference <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for a fresh playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, which it extends, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist for writing and is stored in the shared field; the
            // SAVING status keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(
                        "com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(
                        "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(intent);

                // Skips the error report below; an IOException instead falls through to
                // ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads and returns the last known playlist status.
     * @param context the context whose shared preferences hold the status
     * @return the stored status, or UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(
            "com.mivorio.dev710560.app880775.Audio454217.PlaylistManager",
            MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains("STATUS")) {
                // The stored string is a constant name written by setStatus; Enum.valueOf throws
                // IllegalArgumentException for any other string.
                String statusString = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }

        return result;
    }

    private void setStatus(PlaylistStatus value) {
        status = value;

        // Keep the status in shared preferences so it can be read from elsewhere.
        SharedPreferences pref = getSharedPreferences(
            "com.mivorio.dev710560.app880775.Audio454217.PlaylistManager",
            MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();

            if (edit != null) {
                edit.putString("STATUS", value.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                edit.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the field, so it works from any context without the
     * service running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // True for SAVING and also for EXPANDING.
        return (PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (PlaylistStatus.EXPANDING == status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        
        intent.setAction("com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name travels with every error, so receivers can tell, for example,
        // CANCELLED_EXPANDING from ERROR_EXPANDING.
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Matches the start of every action and broadcast name used here, but not the extra keys,
     * which lack the Audio454217 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app880775.Audio454217.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
