/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL intents. Each step records a PlaylistStatus both in the volatile field
 * and in private SharedPreferences under "STATUS", so other components can poll it through
 * getStatus and the is* helpers. Results go out as local broadcasts, and a loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read, so EXPAND needs an
 * earlier successful LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main
 * thread, which flags and cancels the loader or expander the worker thread is running.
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

public class Audio454221_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; broadcast extras take their STATUS from it, and onDestroy
	 * reads it from the main thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can mark the active
	 * loader or expander cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared within this class, so one CANCEL makes every
	 * later LOAD or EXPAND on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast here goes through it and stays within the app process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio454221_PlaylistManager () {
	    // The name passed to IntentService names its worker thread.
	    super ("Audio454221_PlaylistManager");
	    status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit LOAD intent; the max age of 0 turns off the staleness check, because
	 * loadPlaylist applies it only when maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent (Context context, String playlistFilename) {
	    Intent intent = new Intent ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.action.LOAD", null, context,
	    	Audio454221_PlaylistManager.class);
	    intent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistFilename);
	    intent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// load regardless of age
	    return intent;
	}

	/**
	 * Returns null on stale, missing, failed or cancelled loads. A cancelled load sets
	 * no status here, so the LOADING set by the caller stays persisted; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String playlistFilename, long maxAgeMillis) {
	    Playlist playlist = null;
	    PlaylistStatus status;
	    // Stored in the field before loading so a CANCEL arriving mid-load can reach this loader.
	    playlistLoader = new Playlist.PlaylistLoader();
	    if (playlistLoader != null) {
	        try {
	            // The clock is read before load, so age is measured from the start of the load.
	            long now = System.currentTimeMillis();
	            playlistLoader.load (this, playlistFilename);
	            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
	            {
	            	// Example: with the default max age of 86,400,000 ms, a file stamped 25 hours
	            	// earlier gives age 90,000,000, which is above the limit, so the status is
	            	// STALE and null is returned; a timestamp in the future gives a negative age
	            	// and is also STALE.
	            	long age = now - playlistLoader.timestamp;
	            	if (maxAgeMillis > 0 && (age < 0 || (age > maxAgeMillis)))
	            	{
		                setStatus (PlaylistStatus.STALE);
	            	}
	            	else
	            	{
		            	playlist = playlistLoader.getPlaylist (this);
		                setStatus (PlaylistStatus.FRESH);
	 	                // AudioService is told about the playlist before onHandleIntent sends
	 	                // PLAYLIST_LOADED.
	 	                AudioService.onPlaylistLoaded (playlist);
	            	}
	            }
	            else if (playlistLoader.hasFailed())
	            {
	            	setStatus (PlaylistStatus.ERROR_LOADING);
	            }
             }
	        catch (FileNotFoundException e) {
		        // A missing file gets its own status, NOT_FOUND, rather than ERROR_LOADING.
		        status = PlaylistStatus.NOT_FOUND;
		        setStatus (status);
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus (status);
            }
	   }
	   return playlist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus by any instance even after the
	 * service is gone; with nothing stored it is UNKNOWN, and a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences preferences = context.getSharedPreferences
	        ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager", Context.MODE_PRIVATE);
	    if (preferences != null && preferences.contains ("STATUS"))
	    {
	        status = PlaylistStatus.valueOf (preferences.getString (
	            "STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return status;
	}

	/**
	 * Shared start of the action and broadcast names used here, but not of the extra keys, which
	 * lack the Audio454221 part.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.";
	}
	
 	/**
 	 * Static, so it outlives each service instance; set after a successful LOAD or EXPAND and read
 	 * by EXPAND and SAVE.
 	 */
 	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static boolean isLoading (ContextWrapper context) {
	    PlaylistStatus status = getStatus (context);
	   	// EXPANDING counts as loading here and as saving in isSaving.
	   	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding (ContextWrapper context) {
	    PlaylistStatus status = getStatus (context);
	   	return (status == PlaylistStatus.EXPANDING);
	}

 	static boolean isSaving (ContextWrapper context) {
	    PlaylistStatus status = getStatus (context);
	    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast; an IOException from save ends on the same path.
	 */
	private void savePlaylist (Playlist playlist, String playlistFilename) {
	    PlaylistStatus status;
	    if (playlist != null && playlistFilename != null && !"".equals (playlistFilename))
	    {
	    	// SAVING is persisted before writing, so isSaving reports it and onDestroy leaves this
	    	// loader uncancelled during the write.
	    	setStatus (PlaylistStatus.SAVING);
	        // Replaces the loader from any earlier LOAD with one wrapping the playlist to write.
	        playlistLoader = new Playlist.PlaylistLoader (playlist);
	        if (playlistLoader == null) {
	            return;
	        }
	        try {
	            playlistLoader.save (this, playlistFilename);
	            status = PlaylistStatus.SAVED;
	            setStatus (status);
	            Intent intent = new Intent();
	            intent.setAction ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            intent.addCategory (Intent.CATEGORY_DEFAULT);
	            intent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistFilename);
	            broadcaster.sendBroadcast (intent);
	            // Return skips the error steps below, which run only for bad arguments or an
	            // IOException.
	            return;
	        }
	        catch (IOException e) {
                e.printStackTrace();
            }
		}
	    status = PlaylistStatus.ERROR_SAVING;
	    setStatus (status);
        broadcastError (playlistFilename, null);
	}

	/**
	 * The field is updated first, then the name is written with commit, which is synchronous, so
	 * the status is stored before the next step or broadcast.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		status = newStatus;
	    SharedPreferences preferences = getSharedPreferences ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager", Context.MODE_PRIVATE);
	    if (preferences != null) {
		    SharedPreferences.Editor editor = preferences.edit();
		    if (editor != null) {
		        editor.putString ("STATUS", newStatus.name());
		        editor.commit();
		    }
		}
	}

	private void broadcastError (String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.ERROR");
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        // STATUS comes from the field, so callers set the status before calling; filename and id
        // extras are added only when not null.
        intent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null)
            intent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistFilename);
        if (playlistId != null)
            intent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast (intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
	    if (intent != null)
	    {
	        String action = intent.getAction();
	        if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.action.CANCEL".equals (action))
	        {
	            cancelled = true;
	            if (playlistLoader != null)
	                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (playlistExpander != null)
	                playlistExpander.cancel();
	            stopSelf();
	        }
	    }
	    return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running or pending load is cancelled unless the status is SAVING, so a save in
		// progress is left to finish; the expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
		    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
		    playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
	    if (intent != null)
	    {
	        String action = intent.getAction();
	        if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.action.LOAD".equals (action))
	        {
	        	// LOADING is persisted first; a load cancelled inside loadPlaylist sets no status
	        	// and is turned into CANCELLED_LOADING below.
	        	setStatus (PlaylistStatus.LOADING);
		        String playlistFilename = intent.getStringExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
	            // Without the extra, the max age defaults to 24 hours, 86,400,000 ms.
	            long maxAge = intent.getLongExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS",
                	(long) (24 * 60 * 60 * 1000));
		        if (playlistFilename != null && !"".equals (playlistFilename))
		        {
		            Playlist playlist = loadPlaylist (playlistFilename, maxAge);
		            // Cancellation is checked after loading and wins over any playlist that was
		            // returned.
		            if (cancelled
                		|| (playlistLoader != null && playlistLoader.isCancelled())
                		|| (playlistExpander != null && playlistExpander.isCancelled()))
		            {
		            	setStatus (PlaylistStatus.CANCELLED_LOADING);
		                broadcastError (playlistFilename, null);
		                return;
		            }
		            if (playlist != null)
		            {
		                if (playlist != null) {
				            Intent resultIntent = new Intent();
	                        resultIntent.setAction ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        resultIntent.addCategory (Intent.CATEGORY_DEFAULT);
	                        // The current playlist is set before the broadcast so receivers can
	                        // read it through getCurrentPlaylist.
	                        setCurrentPlaylist (playlist);
	                        resultIntent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistFilename);
	                        resultIntent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        broadcaster.sendBroadcast (resultIntent);
		                }
		            }
		            else
		            {
	                    Intent resultIntent = new Intent();
	                    resultIntent.setAction ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    resultIntent.addCategory (Intent.CATEGORY_DEFAULT);
	                    // The STATUS extra carries the reason loadPlaylist recorded, such as
	                    // STALE, NOT_FOUND or ERROR_LOADING.
	                    resultIntent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
	                    resultIntent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistFilename);
	                    broadcaster.sendBroadcast (resultIntent);
		            }
		        }
		        else
		        {
		        	// Reached when the FILENAME extra is missing or empty.
		        	setStatus (PlaylistStatus.ERROR_LOADING);
		            broadcastError (playlistFilename, null);
		        }
	        }
	        else if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.action.EXPAND".equals (action))
	        {
	        	setStatus (PlaylistStatus.EXPANDING);
	        	Playlist playlist = getCurrentPlaylist();
	            if (playlist != null)
	            {
	                String playlistId = playlist.id;
	                Playlist expandedPlaylist = null;
	                boolean savePlaylist = false;
	                // Resource ids default to 0 when the extras are absent.
	                int filesResId = intent.getIntExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResId = intent.getIntExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId = intent.getIntExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String playlistFilename = intent.getStringExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
	                // The save flag is read unless the filename is the empty string; savePlaylist
	                // itself turns a null name into ERROR_SAVING.
	                if (!"".equals (playlistFilename))
	                    savePlaylist = intent.getBooleanExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                // A CANCEL received before expansion starts stops it here, reporting the
	                // playlist id.
	                if (cancelled)
	                {
		            	setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError (null, playlist.id);
	                    return;
	                }
	                else if (playlist != null)
	                {
			            Resources resources = getResources();
				        if (resources != null)
					    {
					        // The expander takes id, title, folder and metadata from the current
					        // playlist and is held in the field so CANCEL can stop it mid-expand.
					        playlistExpander = new Playlist.PlaylistExpander (playlist.id, playlist.title);
					        playlistExpander.path = playlist.folder;
					        if (playlistExpander != null)
					        {
					            // Four string arrays read from resources are passed to expand, and
					            // build produces the expanded playlist.
					            String[] files = resources.getStringArray (filesResId);
				                String[] titles = resources.getStringArray (titlesResId);
				                String[] descriptions = resources.getStringArray (descriptionsResId);
                                String[] trackTypes = resources.getStringArray (trackTypesResId);
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.author = playlist.author;
                                playlistExpander.copyright = playlist.copyright;
					            expandedPlaylist = playlistExpander
						            .expand (files, titles, descriptions, trackTypes).build();
					        }
					    }
	                }
	        		// Cancellation during expand wins over any result.
	        		if (playlistExpander != null && playlistExpander.isCancelled())
		            {
		            	setStatus (PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError (null, playlistId);
		                return;
		            }
	                if (expandedPlaylist != null)
	                {
		            	setStatus (PlaylistStatus.EXPANDED);
 		                // AudioService is told before the PLAYLIST_EXPANDED broadcast, and the
 		                // expanded playlist then replaces the current one.
 		                AudioService.onPlaylistExpanded (expandedPlaylist);
	                    if (expandedPlaylist != null) {
				            Intent resultIntent = new Intent();
	                        resultIntent.setAction ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        resultIntent.addCategory (Intent.CATEGORY_DEFAULT);
	                        setCurrentPlaylist (expandedPlaylist);
	                        resultIntent.putExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        broadcaster.sendBroadcast (resultIntent);
		                }
	                    // Saving runs after the broadcast on the same thread, so the status moves
	                    // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
	                    if (savePlaylist) {
	                    	savePlaylist (expandedPlaylist, playlistFilename);
			            }
	                }
	                else
	                {
		            	setStatus (PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError (null, playlistId);
	                }
	            }
	            else
	            {
		            // Without a current playlist, the error broadcast carries neither filename nor
		            // id.
		            setStatus (PlaylistStatus.ERROR_EXPANDING);
		            broadcastError (null, null);
	            }
	        }
	        else if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.action.SAVE".equals (action))
	        {
	        	// Writes the static current playlist; a null one ends in ERROR_SAVING.
	        	setStatus (PlaylistStatus.SAVING);
	        	savePlaylist (
	        		getCurrentPlaylist(),
	        		intent.getStringExtra ("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME"));
	        }
	        else if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.action.CANCEL".equals (action))
	        {
	        	// handled in onStartCommand
	        }
	    }
	}

}
