/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread, and
 * reports each outcome only through LocalBroadcastManager broadcasts that carry the filename,
 * playlist id or status name. Progress is kept in a volatile status field and also committed to
 * this service's private SharedPreferences, so other components can query it through readStatus
 * and the is* helpers. LOAD goes through loadPlaylist; EXPAND builds a full playlist from the
 * static lastPlaylist skeleton plus four resource string arrays; SAVE writes lastPlaylist through
 * savePlaylist. A CANCEL intent is acted on in onStartCommand as it arrives, rather than waiting
 * in the queue behind the running request, by flagging the current loader or expander.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio454213_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use PREFIX, while extras use the shorter EXTRA_PREFIX, so receivers
     * must build keys from these constants rather than from getPrefix().
     */
    private static final String PREFIX = "com.mivorio.dev710560.app880775.Audio454213.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app880775.PlaylistManager";
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // Playlist metadata
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Put on the loaded and expanded broadcasts, and on error broadcasts whenever a playlist id is
     * known.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Read by onHandleIntent with DEFAULT_MAX_AGE as the fallback when the extra is absent; a
     * value of 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * Holds PlaylistStatus.name() as a String and is sent on the error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    // Used when expanding playlists.
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    /**
     * Each resource id is read with a default of 0 and passed straight to getStringArray.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast carries CATEGORY_DEFAULT and is sent only through LocalBroadcastManager, so
     * receivers must register with that manager.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    // Default max age is 1 day.
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance. Each successful load or expand replaces it,
     * and EXPAND and SAVE take it as their input, so a SAVE writes whichever playlist was loaded
     * or expanded last.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save, and cancelled through this field from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared, so for the rest of this instance's life every LOAD ends as
     * CANCELLED_LOADING and every EXPAND stops before reading resources.
     */
    private volatile boolean cancelled;

    public Audio454213_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio454213_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX + '.';
    }

    // Reads the last stored status from this service's SharedPreferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when there are no preferences or no STATUS key has been written yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Uses the same file name and key as setStatus, so it sees the status the service last
        // committed.
        SharedPreferences sharedPref = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                // The stored string must exactly match a PlaylistStatus constant name, because
                // valueOf is used to convert it.
                playlistStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Creates an intent for action LOAD of the given file, with no limit on the
     * playlist's age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Naming the service class makes this an explicit intent for this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio454213_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 takes the maxAgeMillis <= 0 branch in loadPlaylist, so a playlist of any
        // timestamp is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale, cancelled, in error or fails to read. If the
     * loader is cancelled without throwing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Stays null on every path except the one where the playlist is recent enough.
        Playlist playlist = null;

        // Read the playlist from the specified file.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the load, so time spent loading does not count
                // toward it.
                long now = System.currentTimeMillis();
                // load blocks the worker thread. A CANCEL arriving meanwhile sets loader.state to
                // CANCELLED, and the isCancelled check below then skips the result.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check the age of the playlist vs. the max age argument.
                    long loadTimeMillis = loader.timestamp;
                    // Example with the default max age of 86,400,000: a timestamp 3,600,000 ms
                    // before now passes, while a timestamp in the future gives a negative age and
                    // is treated as STALE.
                    long ageMillis = now - loadTimeMillis;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {

                        // Load the playlist
                        playlist = loader.getPlaylist(this);
                        // FRESH is set only after getPlaylist returns. If getPlaylist throws,
                        // the status becomes ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify anything that wants the last playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Returning null here makes onHandleIntent send PLAYLIST_NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, since FileNotFoundException
                // is a subclass; in the other order NOT_FOUND would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other classes in the package supply the skeleton that EXPAND works from.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is not marked cancelled; a
        // load in progress is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // With CANCELLED written, loadPlaylist's isCancelled check skips the result.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while a request is still executing on
        // the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag also covers a loader or expander that hasn't been created yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then cancels anything still running.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is committed before the filename is checked, so isLoading reports true
                // even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // A missing or empty filename fails at once; for null, the ERROR broadcast carries
                // no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Also checks the service flag, so a CANCEL that arrived during the load
                    // overrides whatever status loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        // Tell anyone who cares that the playlist has been fetched.
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Broadcast a PLAYLIST_NOT_LOADED intent for broadcast receivers.
                        Intent playListNotLoadedIntent = new Intent();
                        // Example: a file older than the max age reaches here with status STALE,
                        // and receivers get STALE with the filename.
                        playListNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playListNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playListNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playListNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        // Broadcast to components in this app only.
                        broadcastManager.sendBroadcast(playListNotLoadedIntent);

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                String errorPlaylistId = null;
                Playlist expandedPlaylist = null;
                // The static is read once into a local, so the skeleton stays the same for the
                // whole expansion even if lastPlaylist is replaced.
                Playlist playlistSkeleton = lastPlaylist;
                if (playlistSkeleton != null) {
                    errorPlaylistId = playlistSkeleton.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the empty-string test, so the flag follows
                    // the extra; savePlaylist then rejects the null filename with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An earlier CANCEL on this instance stops expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSkeleton.id);
                        return;
                    } else if (playlistSkeleton != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create expander.
                            expander = new Playlist.PlaylistExpander(playlistSkeleton.id, playlistSkeleton.title);
                            // The expander gets the skeleton's folder as its path and then its
                            // author, image, album and genre, so only the track lists come from
                            // resources.
                            expander.path = playlistSkeleton.folder;
                            if (expander != null) {
                                // Expand the playlist from the resource arrays.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracks = resources.getStringArray(trackTypesResId);
                                expander.author = playlistSkeleton.author;
                                expander.imageUrl = playlistSkeleton.imageUrl;
                                expander.album = playlistSkeleton.album;
                                expander.genre = playlistSkeleton.genre;
                                // Blocks while expanding; a CANCEL calls expander.cancel from the
                                // main thread, and that is checked after this returns.
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        tracks).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify anything that wants the last expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast the last expanded playlist
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the skeleton, so a later SAVE or
                            // EXPAND uses it.
                            lastPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast and changes the status to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                } else {
                    // With no skeleton, the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null lastPlaylist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field lets onDestroy see this loader, though it is not cancelled while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is set only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcast to components in this app only.
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first and then persisted, so readers on either side see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new status as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller calls setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an ERROR intent for broadcast receivers.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast to components in this app only.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is updated before the broadcast, so receivers calling getLastPlaylist
            // get the loaded playlist.
            lastPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // Broadcast to components in this app only.
            broadcastManager.sendBroadcast(intent);
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING  ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING  ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

}
