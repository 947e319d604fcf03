/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile field and in SharedPreferences, and the static readStatus, isLoading, isExpanding
 * and isSaving queries read it back from any ContextWrapper without touching the service. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which later expand and save requests
 * read, so a successful load or a setCurrentPlaylist call has to come first. Cancel requests are
 * caught in onStartCommand on the main thread, where they flag the running loader or expander
 * while the worker thread is still busy.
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
public class Audio454236_PlaylistManager extends IntentService {
	/**
	 * Namespace for action and broadcast names; the extras use their own prefix, so senders must
	 * use the constants as declared.
	 */
	public static String getPrefix() { return "com.mivorio.dev710560.app880775.Audio454236.PlaylistManager."; }
	
	// Name of the SharedPreferences file holding the last status
	private static final String PREFS_NAME = "com.mivorio.dev710560.app880775.Audio454236.PlaylistManager";
	
	// Actions the user can call on this service
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	// Additional broadcast Actions from the service to the UI
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	// Parameters available in the common intent
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS"; // (optional - defaults to 1 day. 0 = no limit)
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	@SuppressWarnings("UnusedDeclaration")
    public Audio454236_PlaylistManager() {
		super("Audio454236_PlaylistManager");
	}

	// Class members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static Playlist currentPlaylist = null;
	/**
	 * Used for saving as well as loading, because savePlaylist replaces it with a loader wrapping
	 * the playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; // also accessed from the main thread to cancel
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never reset within this instance.
	 */
	private volatile boolean cancelRequested = false;
	private android.support.v4.content.LocalBroadcastManager localBroadcast; 
	
	
	/**
	 * Creates an intent that loads the playlist from the given file,
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio454236_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 disables the age check, because loadPlaylist compares ages only when
		// maxAgeMilliSecs is greater than 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error. Status is set
	 * only for the last four; otherwise it stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		try {
			// Taken before load() runs, so the age is measured from the start of the load.
			long now = java.lang.System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled load that did not fail leaves the status as LOADING; onHandleIntent then
			// sees isCancelled() and reports CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long ageMilliSecs = now - playlistLoader.timestamp;
			// With the default limit of 86400000, a file stamped 172800000 ms ago is STALE. A
			// negative age, meaning a timestamp later than now, is also treated as STALE.
			if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist in currentPlaylist
			// and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	// Static status queries, based on the status archived in SharedPreferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // UNKNOWN is returned until setStatus has stored a value at least once.
	    if (prefs == null || !prefs.contains("STATUS"))
	    	return result;
   		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
   		// constant.
   		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    return result;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	// EXPANDING counts as loading here and as saving in isSaving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	// The following methods run on a background thread.
	// They report to the UI through setStatus(), whose value is archived
	// in SharedPreferences, and through local broadcasts.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename gives ERROR_SAVING; for a null filename the error broadcast
		// simply has no filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set here even though ACTION_SAVE already set it, because the expand path reaches this
		// method with the status at EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
	        Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        // Sent only after SAVED has been committed, so receivers that call readStatus see the
	        // final value.
	        localBroadcast.sendBroadcast(broadcast);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
			    // commit() writes synchronously, so the stored status is on disk before any
			    // broadcast that follows.
			    editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers set the error status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcast.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent.
		localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but a save that is in progress is left
		// alone.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * This method runs on the service thread, not the application's main thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, the one-day default applies; createLoadIntent always
			// sends 0.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after loadPlaylist returns, so a cancel overrides a load that has already
			// succeeded.
			if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        // currentPlaylist changes only once the cancel check has passed.
			        currentPlaylist = playlist;
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        localBroadcast.sendBroadcast(broadcast);
				}
				return;
			}
			
			// Failed to load
			Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        // Holds whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
	        broadcast.putExtra(EXTRA_STATUS, status.name());
	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        localBroadcast.sendBroadcast(broadcast);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the shared currentPlaylist, not on a playlist passed in the
			// intent.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so that error broadcasts name the playlist that was to be expanded.
			String old_playlistId = playlist.id;
			// Each of the four ids must name a string array; the 0 default names no resource, and
			// getStringArray then throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving. A null filename with the flag set still reaches
			// savePlaylist, which reports ERROR_SAVING.
			Boolean saveAfterExpanding = "".equals(filename)
					? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist new_playlist = null;
			// Catches a cancel that arrived before expansion started.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					playlistExpander.path = playlist.folder;
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Carry the playlist's own details over to the expanded one
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.title = playlist.title;
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						new_playlist = expander.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// The expander may have been cancelled from the main thread while expand() was
			// running.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, old_playlistId);
				return;
			}
			
			if (new_playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before currentPlaylist is replaced and the expansion is
				// broadcast.
				AudioService.onPlaylistExpanded(new_playlist);
				if (new_playlist != null) {
			        Intent broadcast = new Intent();
			        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        currentPlaylist = new_playlist;
			        broadcast.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
			        localBroadcast.sendBroadcast(broadcast);
				}
				// Saving runs after the expanded broadcast, moving the status from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(new_playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, old_playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker thread may be inside onHandleIntent, so the
		// loader and expander are flagged at once instead of the cancel waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelRequested = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, and it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
