/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and mirrors it to SharedPreferences, so the static helpers such as readStatus and
 * isLoading can read it without a service instance. A successful load or expand replaces the
 * static currentPlaylist, and EXPAND and SAVE both work on that playlist, so they need a prior
 * load or a call to setCurrentPlaylist. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, which marks the active loader and expander cancelled; onHandleIntent checks for this
 * after loading and before and after expanding.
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

public class Audio454223_PlaylistManager extends IntentService
{
    // Constants used in Intents, Bundles, etc.
    protected static final String INTENT_ACTION_PREFIX = "com.mivorio.dev710560.app880775.Audio454223.PlaylistManager.";
    /**
     * Outcome broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT. Depending on the
     * case they carry the file name, the playlist id or the status name.
     */
    protected static final String ACTION_BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
    protected static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    protected static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    protected static final String ACTION_ERROR_OCCURRED = ACTION_BROADCAST_PREFIX + "ERROR";

    // Constant action names
    protected static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL takes effect in onStartCommand,
     * before any queued work reaches the worker thread.
     */
    protected static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    // Constant Intent extra names
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * When EXTRA_MAX_AGE_MILLISECS is absent, onHandleIntent uses 86400000 ms (one day), and any
     * value of 0 or less turns the age check off. Each of the four resource id extras defaults to
     * 0 when absent.
     */
    protected static final String EXTRA_FILE_NAME = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // This extra contains a name from the PlaylistStatus enumeration
    protected static final String EXTRA_PLAYLIST_MANAGER_STATUS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";

    // Shared Preferences
    protected static final String SHARED_PREFS_NAME = "com.mivorio.dev710560.app880775.Audio454223.PlaylistManager";
    /**
     * The value stored is the enum constant's name, which readStatus turns back into a constant
     * with valueOf.
     */
    protected static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of the service. It is written after a successful
     * load or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only when an ACTION_CANCEL arrives.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio454223_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. In those
     * cases the status is recorded, except after a cancel, which leaves LOADING for the
     * caller to settle.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // This local value shadows the status field and stays null on success, and also when the
        // loader reports a cancel without a failure, so nothing is recorded in those cases.
        Playlist playlist = null;
        PlaylistStatus status = null;
        // Stored in the field so that a cancel in onStartCommand can reach the loader while load()
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp 1000 ms before now gives an age of 1000, which is fresh
                    // under a maxAge of 86400000. A negative age, from a timestamp after now,
                    // counts as stale unless maxAge is 0 or less.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        // FRESH is recorded before AudioService is told. The static
                        // currentPlaylist is set afterwards by onHandleIntent, not here.
                        updateStatus(PlaylistStatus.FRESH);
                        // Inform the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        status = PlaylistStatus.STALE;
                    }
                } else if (loader.hasFailed()) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Only the failure outcomes are recorded here, because FRESH was already written on
            // the success path.
            if (status != null) {
                updateStatus(status);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // If no status has been stored yet, this returns UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        return prefs != null && prefs.contains(PREF_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()))
                : status;
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE will use, without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name goes straight to ERROR_SAVING with an error
        // broadcast. An IOException from save ends up on the same path.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader. While the status is SAVING, onDestroy does not
            // cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // SAVED is stored before the broadcast goes out, so a receiver that calls
                // readStatus sees the final state.
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // The status is also stored in the SharedPreferences so it can be read without the service.
    private void updateStatus(PlaylistStatus newStatus) {
        // commit() writes synchronously, so the stored status is already current when any
        // broadcast sent after this call arrives.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR_OCCURRED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers must run updateStatus before this to
        // send the right status.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // An EXPANDING status counts as loading here, and it also counts as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio454223_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio454223_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during SAVING, so a save in progress is not cut short. The
        // expander is cancelled in every case where it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoading reports true while the file is being read.
            updateStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (fileName == null || "".equals(fileName)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // A cancel takes precedence over the load result. The LOADING status that loadPlaylist
            // leaves after a cancel becomes CANCELLED_LOADING here.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Update the static currentPlaylist reference
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_MANAGER_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILE_NAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // This local copy shadows the static field, so the whole expansion works on one
            // snapshot.
            Playlist currentPlaylist = Audio454223_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;
            // All four ids must name string arrays, because resource id 0 is never valid and
            // getStringArray would throw Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            boolean saveAfterExpanding = false;
            // This test lets a null file name through, and savePlaylist then rejects it and
            // records ERROR_SAVING.
            if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }
            Playlist newPlaylist = null;
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander copies the id, title, folder, description, album, artist and
                    // image URL from the current playlist, then builds a new playlist from the
                    // four resource arrays.
                    expander = new Playlist.PlaylistExpander(
                            currentPlaylist.id,
                            currentPlaylist.title);
                    expander.path = currentPlaylist.folder;
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = currentPlaylist.description;
                        expander.album = currentPlaylist.album;
                        expander.artist = currentPlaylist.artist;
                        expander.imageUrl =
                                currentPlaylist.imageUrl;
                        newPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                    }
                }
            }
            // A cancel during expansion takes precedence over any playlist that was built.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success, the status becomes EXPANDED, AudioService is told, the static playlist
            // is replaced and a broadcast is sent. An optional save then moves the status to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (newPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // Inform the audio service
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Update the static currentPlaylist reference
                    Audio454223_PlaylistManager.currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, fileName);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                // The error carries the id of the playlist that was meant to be expanded.
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // This saves the static current playlist. If none is set, savePlaylist records
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
            Playlist playlist = Audio454223_PlaylistManager.currentPlaylist;
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread, so this reaches a loader or expander that is
            // busy on the worker thread. stopSelf then leads to onDestroy, which makes the same
            // cancel calls again.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, where a CANCEL intent does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }
}
