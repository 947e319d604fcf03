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

/** Manager for playlists. Services requests to load, save and expand play lists. */
public class Audio454212_PlaylistManager extends IntentService
{
    //========================================================================
    // Constants

    /** Action passed to service to load a play list.
     * <p>Used by {@link #createLoadIntent(Context, String)}.
     */
    static final String ACTION_LOAD = "com.mivorio.dev710560.app880775.Audio454212.PlaylistManager.action.LOAD";
    /** Action passed to service to save the current play list. */
    static final String ACTION_SAVE = "com.mivorio.dev710560.app880775.Audio454212.PlaylistManager.action.SAVE";
    /** Action passed to service to expand the current play list. */
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app880775.Audio454212.PlaylistManager.action.EXPAND";
    /** Action passed to service to cancel playlist activity.  */
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app880775.Audio454212.PlaylistManager.action.CANCEL";

    /** Name of the local broadcast intent action sent when a playlist has been loaded. */
    static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    /** Name of the local broadcast intent action sent when a playlist has been expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Name of the local broadcast intent action sent when a playlist has been saved.
     * Sent by {@link #savePlaylist(Playlist, String)}. */
    static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    /** Name of the local broadcast intent action sent when a playlist has not been loaded. */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Name of the local broadcast intent action sent when there was an error with a playlist.
     * Sent in response to load, save or expand failures. */
    static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    /** Name of string intent extra holding the file name to load or save. */
    static final String EXTRA_FILENAME = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
    /** Name of string intent extra holding the play list status. */
    static final String EXTRA_STATUS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";
    /** Name of string intent extra holding the play list ID. */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is kept in shared preferences, not only in the field, so the static readStatus
     * queries can answer without a service instance.
     */
    static private final String PF_NAME = "com.mivorio.dev710560.app880775.Audio454212.PlaylistManager";
    static private final String PF_STATUS = "STATUS";

    /** Internal extra holding the maximum age of a playlist's XML file.
     * <p>Corresponds to the value passed to {@link #loadPlaylist(String, long)}.
     */
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Internal extra holding a save-after-expanding flag. */
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Internal extra holding the stream files resource ID. */
    static private final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
    /** Internal extra holding the track titles resource ID. */
    static private final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
    /** Internal extra holding the track descriptions resource ID. */
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Internal extra holding the track types resource ID. */
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    //========================================================================
    // Member variables

    /** Play list that was most recently loaded or expanded. Loads and expansions
     * might replace this object.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are written on the worker thread that runs onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager localBroadcastManager = null;

    //========================================================================
    // Constructors

    /** Default constructor.
     */
    public Audio454212_PlaylistManager()
    {
        // The name labels the worker thread. IntentService handles queued intents one at a time,
        // in order.
        super("Audio454212_PlaylistManager");
    }

    //========================================================================
    // Methods

    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        // Build the intent.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio454212_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 accepts a file of any age. If this extra is absent, onHandleIntent falls
        // back to one day instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }

    /** Loads a play list from its locally stored file.
     *
     * <p>If maxAgeMillis is positive and the file is older than that, the status is set to
     * {@link PlaylistStatus#STALE} and nothing is loaded.
     * @param playlistFilename File name of the play list.
     * @param maxAgeMillis Maximum accepted age of the file in milliseconds; 0 or less accepts any age.
     * @return The loaded play list, or <code>null</code>.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
    {
        Playlist p = null;
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
            try
            {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();

                storage.load(this, playlistFilename);
                // A cancelled load returns null without changing the status, and a failed load sets
                // ERROR_LOADING. The caller then checks for cancellation.
                if (storage.isCancelled() || storage.hasFailed())
                {
                    // Loading was cancelled or stopped.
                    if (!storage.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }
                long age = now - storage.timestamp;
                // A timestamp in the future (negative age) is also treated as stale. For example,
                // with a max age of 86400000 ms, a file saved 25 hours ago is stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    // Stale play list.
                    setStatus(PlaylistStatus.STALE);
                    // The caller sees null with status STALE and broadcasts PLAYLIST_NOT_LOADED
                    // carrying that status.
                    return null;
                }
                p = storage.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
                return p;
            }
            catch (FileNotFoundException e)
            {
                // No stored play list file.
                stat = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                stat = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            // Reached only on failure. It sets NOT_FOUND or ERROR_LOADING, which the caller
            // reports in its not-loaded broadcast.
            setStatus(stat);
        }

        return p;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PF_NAME, MODE_PRIVATE);

        if (pref != null && pref.contains(PF_STATUS))
        {
            String statusName = pref.getString(PF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not an enum constant
            // name.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getPackagePrefix()
    {
        return "com.mivorio.dev710560.app880775.Audio454212.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        // A null playlist, or a null or empty file name, skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
        {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
            {
                return;
            }
            try
            {
                storage.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, playlistFilename);
                // localBroadcastManager is set in onCreate, so it is available here and in
                // broadcastError.
                localBroadcastManager.sendBroadcast(i);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit() writes synchronously, so readStatus sees the new status as soon as this
        // returns.
        SharedPreferences pref = getSharedPreferences(PF_NAME, MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString(PF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    //========================================================================
    // Methods - Implementation

    private void broadcastError(String playlistFilename, String playlistID)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status field, so callers must call setStatus before
        // broadcastError.
        i.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null)
        {
            i.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistID != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }



    /** Returns a flag indicating whether the service is currently expanding a play list.
     *
     * @param contextWrapper Context used to get access to shared preferences. Must not be <code>null</code>.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /** Returns a flag indicating whether the service is currently loading or expanding a play list.
     *
     * @param contextWrapper Context used to get access to shared preferences. Must not be <code>null</code>.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    /** Returns a flag indicating whether the service is currently saving or expanding  a play list.
     * @param contextWrapper Context used to get access to shared preferences. Must not be <code>null</code>.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled, so a save that has started can finish writing its
        // file.
        if (status != PlaylistStatus.SAVING && storage != null)
        {
            if (storage.isRunning() || storage.isPending())
            {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    //========================================================================
    // Methods - Service lifecycle

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String action;

        if (intent != null)
        {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set first so isLoadingOrExpanding reports true for the whole load, including the
                // early error return.
                setStatus(PlaylistStatus.LOADING);

                // Extract extras common to all cases
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 hours) applies only when the intent has no
                // max-age extra. createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                Playlist p = loadPlaylist(playlistFilename, maxAge);
                // A cancellation takes precedence over the result: even a loaded playlist is
                // dropped, and currentPlaylist is left unchanged.
                if (cancelled ||
                    (storage != null && storage.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                if (p != null)
                {
                    if (p != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, playlistFilename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here tells receivers why nothing loaded, for example STALE or
                    // NOT_FOUND.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, playlistFilename);
                    localBroadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the playlist most recently loaded or expanded.
                Playlist current = currentPlaylist;
                if (current == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = current.id;

                // Fetch the parameters from the intent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still lets the flag through. The later save then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist p = null;
                if (cancelled)
                {
                    // We've been told to stop.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Also stored in the field, so onStartCommand and onDestroy can cancel it
                        // from the main thread.
                        Playlist.PlaylistExpander expander = this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                        expander.path = current.folder;
                        if (expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.author = current.author;
                            expander.description = current.description;
                            expander.imageUrl = current.imageUrl;

                            p = expander.expand(files, titles,
                                descriptions, trackTypes).build();
                        }
                    }
                }

                // This reads the field, so a cancel that arrived during expand() is detected here.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (p != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The notification receives the expanded playlist; currentPlaylist is
                    // replaced after this call.
                    AudioService.onPlaylistExpanded(p);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    localBroadcastManager.sendBroadcast(i);

                    if (saveAfterExpanding)
                    {
                        // Saving happens after the expanded broadcast, so receivers learn of the
                        // new playlist before it is written.
                        savePlaylist(p, playlistFilename);
                    }
                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is handled here on the main thread so it takes effect at once, rather than
        // waiting behind queued intents.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (storage != null)
            {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf() with no start ID stops the service regardless of pending requests.
            // onDestroy then cancels any running storage or expander.
            stopSelf();
        }
        // The cancel intent still reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
