/*
 * Runs playlist load, save and expand requests one at a time on a background worker and reports
 * each outcome through in-process broadcasts. Every step records a PlaylistStatus in a volatile
 * field and in a private SharedPreferences file, so the static isLoading, isSaving and isExpanding
 * checks can run from any context without a service instance. A static current playlist is shared
 * by all requests: a successful load or expand replaces it, and save and expand read it. Cancel
 * requests are handled in onStartCommand before they are queued, which marks the in-flight loader
 * or expander as cancelled. AudioService is told about a loaded or expanded playlist before the
 * matching broadcast goes out.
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

public class Audio454211_PlaylistManager extends IntentService {

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio454211_PlaylistManager() {
		super("Audio454211_PlaylistManager");
	}
	
	// Intent action names
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Request actions and broadcast actions are both built on this prefix, so a check against it
	 * matches both.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	
	// Intent broadcast names
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Intent extra names
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app880775.PlaylistManager.extra.";
	/**
	 * Extras use their own prefix, which does not start with the action prefix.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Read as a long; 0 or less turns off the freshness check, and an intent without this extra
	 * gets a one-day limit (86400000 ms) in onHandleIntent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * These four ids are read with a default of 0 when absent, and each must name a string array
	 * resource.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honored only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name in the error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	
	// Accessible status entities
	private static Playlist currentPlaylist;
	/**
	 * Shared by the service and callers in the package; load and expand replace it only on
	 * success.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	/**
	 * Reads the persisted status, so it reflects the latest setStatus call even after the service
	 * instance is gone; EXPANDING counts here and in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context); 
		return (playlistStatus == PlaylistStatus.LOADING 
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context); 
		return (playlistStatus == PlaylistStatus.SAVING 
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context); 
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	// Internal status entities
	private volatile boolean cancelled;
	/**
	 * broadcastError reads this field, so callers must set the status before broadcasting an
	 * error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process see them.
	 */
	private LocalBroadcastManager broadcastManager;
	
   /**
    * commit() writes synchronously, so a readStatus call made right after this returns sees the
    * new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
       status = newStatus;
       SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS,
       			Context.MODE_PRIVATE);
       if (sharedPreferences != null) {
           SharedPreferences.Editor editor = sharedPreferences.edit();
       	   if (editor != null) {
               editor.putString(STATUS_KEY, newStatus.name());
               editor.commit();
           }
       }
	}
   
	static final String STATUS_PREFS = "com.mivorio.dev710560.app880775.Audio454211.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
   /**
    * Returns UNKNOWN when the key has never been written; otherwise the stored text must be a
    * PlaylistStatus name, which setStatus guarantees.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
       SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFS,
       			Context.MODE_PRIVATE);
   	   if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
           return PlaylistStatus.valueOf(sharedPreferences.getString(
           				STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
       } else {
           return PlaylistStatus.UNKNOWN;
       }
	}
	

	/**
	 * Returns the playlist or null; on null the status says why (ERROR_LOADING, STALE or
	 * NOT_FOUND), except after a plain cancel, where the status stays LOADING and the caller
	 * detects the cancel itself.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliSecs) {
		
		Playlist result = null;
		// Kept in the shared field so a cancel request can mark it while load() is running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load(), so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// cancelled or failed while loading
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Check freshness of playlist
				long playlistAge = now - playlistLoader.timestamp;
				// Example: with a limit of 86400000 and a timestamp 90000000 ms before now, the
				// age exceeds the limit and the result is STALE; a timestamp later than now gives
				// a negative age and is stale too.
				if (maxAgeMilliSecs > 0
						&& (playlistAge < 0L || playlistAge > maxAgeMilliSecs)) {
					// stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = playlistLoader.getPlaylist(this);
				// FRESH is recorded before AudioService is notified and before the caller
				// broadcasts.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null or empty filename or a null playlist ends with ERROR_SAVING and an error broadcast;
	 * otherwise the status moves through SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFilename) {
		
		if (playlist == null || playlistFilename == null 
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Stored in the shared field; onDestroy leaves this loader alone while the status is
		// SAVING, so a save in progress is not marked cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, playlistFilename);
			// SAVED is recorded before the broadcast, so a receiver that calls readStatus sees the
			// final state.
			setStatus(PlaylistStatus.SAVED);
			Intent playlistIntent = new Intent();
			playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastManager.sendBroadcast(playlistIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * The filename and playlist id are added only when they are non-null, so receivers must allow
	 * for either being missing.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_ERROR);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);			
		}
		if (playlistId != null) {
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(playlistIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Only a loader that is still pending or running gets marked, and never while a save is
		// under way; the expander is cancelled whatever the status is.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a save queued after a
	 * load sees the playlist that load produced.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is set before the filename is checked, so a missing or empty filename
				// replaces it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				// Cancellation is checked after the load returns and takes priority, so a load
				// cancelled after reading the file still reports CANCELLED_LOADING.
				Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
				// Verify if cancelled
				if (	cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers can
						// read it through getCurrentPlaylist.
						currentPlaylist = loadedPlaylist;
						playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);			
						broadcastManager.sendBroadcast(playlistIntent);
					}
				} else {
					// The status extra tells receivers whether the file was stale, missing or
					// unreadable.
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(EXTRA_STATUS, status.name());
					playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(playlistIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist, so a playlist must have been
				// loaded or expanded first.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;
				Playlist expandedPlaylist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: an empty filename makes this false even when the extra is true; a null
				// filename passes this check and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before this point stops the request before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in the shared field so a cancel can reach it during expand(); it
						// starts from the original playlist's id, title and folder.
						playlistExpander = new Playlist.PlaylistExpander(
								originalPlaylist.id, originalPlaylist.title);
						playlistExpander.path = originalPlaylist.folder;
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// expand() returns an object whose build() produces the new playlist.
							expandedPlaylist = playlistExpander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion discards any result that was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// AudioService is notified and the shared playlist is replaced before
					// receivers hear of the expansion.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}
					// The save runs on this same worker call, so a saved or error broadcast
					// follows the expanded broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current when this intent is handled; a null playlist
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running on the worker; stopSelf() asks the service to stop, and onDestroy then cancels
	 * anything still pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including a cancel, is still queued here; onHandleIntent ignores the
		// cancel action.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds an explicit intent for this service; because the age extra is set to 0, the one-day
	 * default in onHandleIntent does not apply.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		// 0 disables the age check when loading
		long maxAgeMilliSecs = 0L;
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
				context, Audio454211_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
		return intent;
	}
	
}
