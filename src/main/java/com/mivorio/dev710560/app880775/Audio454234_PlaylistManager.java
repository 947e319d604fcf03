/*
 * Runs playlist work on a background thread as an IntentService: each queued intent asks for a
 * load, an expand or a save, and onHandleIntent handles them one at a time. Cancel requests are
 * caught earlier, in onStartCommand, where they set flags that the running worker checks. Progress
 * goes both to the volatile status field and to private SharedPreferences, so other components can
 * read it back through getStatus and the isLoading/isSaving helpers. The last loaded or expanded
 * playlist is kept in a static field that callers share. Results go out as local broadcasts
 * carrying the file name, the playlist id or the status name.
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

public class Audio454234_PlaylistManager extends IntentService {

    public Audio454234_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio454234_PlaylistManager");
    }

    private static final String ACTION_BASE = "com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_BASE = "com.mivorio.dev710560.app880775.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * The preferences file name is ACTION_BASE without its trailing dot, so "…PlaylistManager."
     * becomes "…PlaylistManager".
     */
    static final String PLAYLIST_MANAGER_PREFS = ACTION_BASE.substring(0,ACTION_BASE.length()-1);
    static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * The field is static, so the playlist outlives each service instance that IntentService
     * starts and stops. It is what expand builds on and what a plain save writes.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio454234_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A max age of 0 makes loadPlaylist skip the timestamp check, so any playlist read without
        // failure counts as FRESH. Intents without this extra default to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * The current status name is sent so receivers can tell which phase failed. The file and the
     * id are added only when they are non-null.
     */
    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a save
        // underway is not flagged as cancelled. An active expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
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
                setStatus(PlaylistStatus.LOADING);

                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms, one day, is used when the extra is absent.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }

                Playlist p = loadPlaylist(file, maxAgeMilliSecs);

                // This is checked after loadPlaylist returns, so a cancel that arrives during the
                // load wins: even a loaded playlist is dropped and CANCELLED_LOADING is broadcast.
                // A cancelled expander from earlier work also counts.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                    return;
                }

                // When we're done, send a broadcast to notify the UI
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is made current before the broadcast, so receivers that call
                    // getCurrentPlaylist see it.
                    setCurrentPlaylist(p);
                    i.putExtra(EXTRA_FILENAME, file);
                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(i);

                } else {
                    // The status carried here is whatever loadPlaylist left, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;
                Resources resources;

                Playlist currentPl = getCurrentPlaylist();
                if (currentPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPl.id;
                // Missing resource ids default to 0 and are passed straight to getStringArray.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Saving requires the flag and a file that is not the empty string. A null file
                // still passes here and is then rejected in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPl.id);
                    return;
                } else if ((resources = getResources()) != null) {
                    // The expander is stored in the field so that onStartCommand and onDestroy can
                    // cancel it. It copies the id, title, folder, artist, album, image and genre
                    // of the current playlist.
                    expander = new Playlist.PlaylistExpander(currentPl.id, currentPl.title);
                    expander.path = currentPl.folder;
                    if (expander != null) {
                        String [] files = resources.getStringArray(filesId);
                        String [] titles = resources.getStringArray(titlesId);
                        String [] descriptions = resources.getStringArray(descriptionsId);
                        String [] trackTypes = resources.getStringArray(trackTypesId);
                        expander.artist = currentPl.artist;
                        expander.album = currentPl.album;
                        expander.imageUrl = currentPl.imageUrl;
                        expander.genre = currentPl.genre;
                        p = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // This is checked after expand returns, so a cancel during expansion discards p
                // even when it was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives p, the expanded playlist, which becomes current just
                    // below.
                    AudioService.onPlaylistExpanded(p);

                    // When we're done, send a broadcast to notify the UI
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // The save runs on this same worker thread after the EXPANDED broadcast and
                    // writes the new playlist.
                    if (saveAfterExpanding) {
                        savePlaylist(p, file);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String file = intent.getStringExtra(EXTRA_FILENAME);
                Playlist currentPl = getCurrentPlaylist();

                // Whatever playlist is current gets saved. With no current playlist, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPl, file);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The field is updated first. commit() then writes the preferences synchronously, so a reader
     * in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status is read from preferences, not the field, so it works with no service instance. It
     * is UNKNOWN if never written, and valueOf throws IllegalArgumentException for a stored name
     * that is not a PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel requests are handled here instead of waiting in the IntentService queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the rest of this instance's life, and stopSelf ends the
            // service once the queue drains.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent still goes to super, so it is queued and later reaches the empty
        // ACTION_CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent,flags,startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only on the FRESH path. Every other outcome returns null and sets a
     * status, except a cancelled load, which keeps LOADING.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {

        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeMilliSecs = System.currentTimeMillis();

                loader.load(this, file);

                boolean cancel = loader.isCancelled() || loader.hasFailed(); // Have we failed or have we been cancelled

                // The current time is taken before the load and compared with the loader's stored
                // timestamp. With a max age of 86,400,000, a timestamp two hours old gives
                // 7,200,000 and FRESH, one thirty hours old gives STALE, and a future timestamp
                // gives a negative diff and STALE.
                long timeDiffMilliSecs = timeMilliSecs - loader.timestamp;

                if (!cancel && (maxAgeMilliSecs <= 0 || (timeDiffMilliSecs >= 0 && timeDiffMilliSecs <= maxAgeMilliSecs))) {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                } else if (!cancel) {
                    setStatus(PlaylistStatus.STALE);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * The playlist is wrapped in a new loader stored in the field, which is why onDestroy's SAVING
     * check protects it. The outcome is broadcast as SAVED with the file name, or as an error.
     */
    private void savePlaylist(Playlist currentPl, String file) {
        if (currentPl == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(currentPl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, file);
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, file);
            broadcastManager.sendBroadcast(i);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

}
