/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers such as readStatus can
 * answer for other components even after the service is gone. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests read, so a load must
 * come before an expand, and an expand before saving the expanded list. A cancel request is caught
 * in onStartCommand on the main thread and sets flags that the worker checks.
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

public class Audio454227_PlaylistManager extends IntentService {
	/**
	 * Shared prefix of the action and broadcast names, exposed by getActionPrefix; the broadcast
	 * constants are private, so outside code has only this prefix to match them.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app880775.Audio454227.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Name of the private preferences file where setStatus writes the status under the key STATUS
	 * and readStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev710560.app880775.Audio454227.PlaylistManager";

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand on the main thread and not reset in this
	 * class; volatile so the worker thread sees the change.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander of the current job, kept in fields so onStartCommand and onDestroy can
	 * cancel them from the main thread; savePlaylist also puts its save loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
    /**
     *  Intent extras
     */
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
    /** Default dirty/stale playlist (24 hours). */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Static, so it outlives each service instance; it is set after a successful load or expand
	 * and read by expand, save and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the playlist status.  Note that status may be stale - i.e. PlaylistManager may
	 * have exited even though status indicates otherwise (because it is busy loading a playlist
	 * or expanding ids).
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that matches no constant; names
			// written by setStatus come from name() and read back unchanged.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here, and isSaving counts it too; an expand request can
		// end with a save when its save extra is set.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	
	/**
	 * Gets the current playlist (even if it isn't expanded).  May be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so the file is loaded however old it
	 * is; without the extra, onHandleIntent would use the 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio454227_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio454227_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio454227_PlaylistManager");
	}

	
	/**
	 * Loads the playlist from the given file.
	 * @param maxAgeMillisecs 0 or less = always load;
	 * maxAgeMillisecs > 0 returns null (stale) if the playlist age exceeds maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist result = null;
		// Stored in the field before load runs, so onStartCommand or onDestroy can mark it
		// cancelled while it works.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is read before loading, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// If the loader was cancelled, no status is set and null is returned;
				// onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the 86,400,000 ms default, a file modified 3,600,000 ms before
					// now has that age and is fresh. A timestamp later than now gives a
					// negative age and counts as stale.
					long playlistAge = now - loader.timestamp;
					// A max age of 0 or less skips this check entirely.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						// Playlist too old or clock has moved backward
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.getPlaylist(this);			
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per instance; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// While the status is SAVING, loader holds the save loader made in savePlaylist, so it is
		// not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// ACTION_CANCEL has no branch here; onStartCommand acts on it before it is queued, and
			// when it arrives here nothing matches.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the 24-hour default; createLoadIntent always passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename ends as ERROR_LOADING without creating a loader.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					
					// Any of three cancel signals wins over the load result: the service flag, the
					// loader's own state, or a cancelled expander left from an earlier expand in
					// this instance.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {							
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers that
								// call getCurrentPlaylist get the new list.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcast);
						}						
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands the playlist that an earlier load left in currentPlaylist; with none,
				// the request ends as ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					boolean save = false;
					Playlist expPlaylist = null;
					String playlistId = playlist.id;
					
					// Resource ids default to 0 when the extras are absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the save flag extra is true and the filename
					// is not the empty string.
					if (!"".equals(savePlaylistFilename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel that arrives before expansion starts reports CANCELLED_EXPANDING
					// and builds no expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel from the main thread can stop it
							// during expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							expander.path = playlist.folder;
							if (expander != null) {
								// The four arrays are read from the given resource ids and passed
								// to expand in the order files, titles, descriptions, track types.
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								
								expPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a list built after a cancel is
					// not published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expPlaylist);

						if (expPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list replaces currentPlaylist before the broadcast, and
							// a later ACTION_SAVE saves this version.
							currentPlaylist = expPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (save) {
							// Saving runs in the same job after the expanded broadcast, so
							// receivers get EXPANDED first and then SAVED or an error.
							savePlaylist(expPlaylist, savePlaylistFilename);
						}
					} else if (!cancelled) {
						// Reached when expansion produced nothing without a cancel, for example
						// when getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds now; with no playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, savePlaylistFilename);
			} 
		}		
	}

	/**
	 * Writes the playlist through a loader built around it; success sets SAVED and broadcasts the
	 * filename, while a null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
		if (playlist != null && savePlaylistFilename != null
				&& !"".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the field so onDestroy sees it; onDestroy leaves it alone while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, savePlaylistFilename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, savePlaylistFilename);
				broadcastManager.sendBroadcast(broadcast);
				// The early return keeps the success path away from the error handling below.
				return;
		} catch (IOException e) {
				e.printStackTrace();
				// Fall through to ERROR_SAVING.
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePlaylistFilename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads it; the name is then persisted
		// for readStatus.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the stored status is in place before the next
				// step, such as a broadcast, runs.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the error broadcast with the current status name; filename and playlist id are added
	 * only when not null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly, while the expander
					// has a cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to the superclass and queued; onHandleIntent ignores
		// it because no action matches.
		return super.onStartCommand(intent, flags, startId);
	}
}
