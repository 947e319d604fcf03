/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the isXxx helpers without binding to the service. A playlist that loads or
 * expands is published through the static currentPlaylist, which a later EXPAND reads and a later
 * SAVE writes out. Cancel requests are acted on in onStartCommand, on the main thread, by flagging
 * and cancelling the live loader or expander, because a queued intent would only run after the
 * current one finished.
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

public class Audio454214_PlaylistManager extends IntentService {
    /**
     * Package-visible so readStatus, called with another component's context, reads the same
     * preferences file that setStatus writes.
     */
    static final String PREFS_NAME = "com.mivorio.dev710560.app880775.Audio454214.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app880775.Audio454214.PlaylistManager.";
    /**
     * Extras use this prefix, not ACTION_PREFIX, so receivers must use the EXTRA_ constants rather
     * than building keys from getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app880775.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load or save; onStartCommand reads it from the main thread to cancel
     * whatever is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; an EXPAND or SAVE uses whatever the last load,
     * expansion or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist; //the "current" playlist, kept in memory.


    public Audio454214_PlaylistManager() {
        super("Audio454214_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio454214_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 makes loadPlaylist accept a cache of any age; without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Load the playlist file.
     *
     * @param fileName the name of the file from which to load the playlist.
     * @param maxAgeMilliSecs the maximum age in milliseconds that the playlist cache file is allowed to have in order to be used; zero or less means any age is allowed.
     * @return the Playlist, or null if no playlist was loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist result = null;
        // Stored in the field rather than a local so a cancel arriving in onStartCommand reaches
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the request.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load sets no status here; onHandleIntent detects the cancellation
                // and records CANCELLED_LOADING.
                if ((! loader.isCancelled()) &&
                    (! loader.hasFailed())) {
                    //if the max age is +ve, check that the file age is in the allowed range; a -ve age counts as stale.
                    final long maxCreatedTimeMillis = loader.timestamp;
                    // Example: now 10,000, timestamp 4,000, max age 5,000 gives age 6,000, which
                    // exceeds 5,000, so the result is STALE and null; with max age 0 the same file
                    // counts as FRESH.
                    long age = now - maxCreatedTimeMillis;
                    if ((maxAgeMilliSecs <= 0) ||
                             ((age >= 0) &&
                              (age <= maxAgeMilliSecs))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before onHandleIntent stores the playlist in currentPlaylist and
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (! loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it. A null playlist, a null or empty
     * name, or an IOException all end in ERROR_SAVING plus an error broadcast. A save that
     * succeeds ends in SAVED plus a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if ((playlist != null) && (fileName != null) && (! "".equals(fileName))) {
            // SAVING must be set before the write starts, because onDestroy skips cancelling the
            // loader while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // Set only once save returns without throwing, so an IOException leaves it
                    // false.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (! saved) {
            // Must come before broadcastError, which copies the current status field into
            // EXTRA_STATUS.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the in-memory field and then persists the name with commit, which writes
     * synchronously on the worker thread. A readStatus call made after this returns therefore sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has ever been written. Enum valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Always carries the current status name. The file name and playlist id are added only when
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onHandleIntent, and every broadcast path
        // uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish when the service is destroyed; only a pending or
        // running load is cancelled by forcing the loader state.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null)) {
            if (loader.isPending() ||
                loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //cancel load/save
            }
        }
        if ((expander != null) &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to
     *               {@link Context#startService}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the extras are read, so isLoadingOrExpanding reports true for the
                // whole request, including the invalid-name path.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, which fits in an int before
                // widening to long; it applies only when the intent lacks the extra.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); //1 day = 24 hours
                if ((fileName != null) && (! "".equals(fileName))) {
                    //load the playlist from file.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Any of the three cancellation signals wins, even when loadPlaylist returned
                    // a playlist.
                    if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, so receivers can tell STALE,
                        // NOT_FOUND and ERROR_LOADING apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty file name skips loading altogether.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Each of the four resource ids defaults to 0 when its extra is missing.
                final Playlist playlist = currentPlaylist; //read currentPlaylist once here, because it may get changed during expansion.
                String playlistSourceId = null;
                if (playlist != null) {
                    playlistSourceId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this check, because "".equals(null) is false;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (! "".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false );
                    }

                    // A cancel that arrived before expansion started ends the request here, before
                    // any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it
                            // mid-expansion; the expanded tracks take their path from the source
                            // playlist's folder.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            expander.path = playlist.folder;
                            if (expander != null) {
                                // The four string arrays are passed in a fixed order: files,
                                // titles, descriptions, track types. build() turns the expander's
                                // output into the new Playlist.
                                expandedPlaylist = expander.expand(
                                        resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    //check to see if the expander has been cancelled before using its output
                    if (((expander == null) || (! expander.isCancelled()))) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers see the expanded
                                // playlist as current.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving follows the EXPANDED broadcast, so the status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            // Reached when no playlist was produced, for example when getResources
                            // returned null; the error carries the source playlist's id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistSourceId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSourceId);
                    }
                } else {
                    // EXPAND needs a current playlist; with none there is no id or file name to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load, expansion or setCurrentPlaylist left; a null
                // playlist or name leads to ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                //cannot do anything here, because it is queued after current action.
                //handled in onStartCommand instead.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The cancelled flag is read by onHandleIntent, both before an expansion starts
                // and after a load returns.
                cancelled = true;
                // A local copy of the volatile field, so the null check and the cancel act on the
                // same loader.
                final Playlist.PlaylistLoader loader = this.loader;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //cancel load/save
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        // The superclass queues every intent, including CANCEL, which then reaches onHandleIntent
        // and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
