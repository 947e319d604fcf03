/*
 * Runs playlist loads, expansions and saves one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the volatile field and in private SharedPreferences, so the static helpers such as
 * getStatus and isExpanding can read progress from any context without a reference to the service.
 * The playlist from the last successful load or expand is kept in a static field, and the expand
 * and save actions work on it, so an expand needs an earlier load or a call to setCurrentPlaylist.
 * Cancel intents are handled in onStartCommand on the main thread, which sets the cancelled flag
 * and marks the current loader or expander; the worker checks these after a load and around an
 * expand.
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

public class Audio454224_PlaylistManager extends IntentService {
	/**
	 * getActionPrefix exposes this prefix, and the LOAD, EXPAND, CANCEL and SAVE action strings
	 * all append to it.
	 */
	private static final String ACTION_PREFIX = 
		"com.mivorio.dev710560.app880775.Audio454224"
		+ ".PlaylistManager.";
	private static final String PREFIX_EXTRA = "com.mivorio.dev710560.app880775.PlaylistManager.extra.";
	private static final String PREFIX_BROADCAST = "com.mivorio.dev710560.app880775.Audio454224"
		+ ".PlaylistManager.broadcast.";
	private static final String PREFS_NAME = "com.mivorio.dev710560.app880775.Audio454224.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String PLAYLIST_LOADED_BROADCAST = 
		PREFIX_BROADCAST + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = 
		PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = 
		PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = 
		PREFIX_BROADCAST + "PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_BROADCAST = 
		PREFIX_BROADCAST + "ERROR";

	/**
	 * Minutes: onHandleIntent uses 1440 × 60000 = 86,400,000 ms, one day, when the intent has no
	 * max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE = 1440;

	public static final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; createLoadIntent always
	 * passes 0L.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared by every instance of the service in the process and outlives a
	 * destroyed service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	
	public Audio454224_PlaylistManager() {
		super("Audio454224_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, fails or is stale. After a cancel the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Stored in the field before load runs, so onStartCommand and onDestroy can mark this
		// loader cancelled while it reads the file.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the age is measured from when the load started.
				// Example: a file stamped two hours earlier gives 7,200,000 ms, which is fresh
				// under the one-day default.
				long timeNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent then records
				// CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long ageMillisecs = timeNow - playlistLoader.timestamp;
				
				// A negative age, meaning a timestamp later than the load start, also counts as
				// stale.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 makes the load accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, 
				null, 
				context, 
				Audio454224_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. An IOException
	 * takes the same path after its stack trace is printed. Only a completed save sets SAVED and
	 * sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist to write it. While the status is SAVING, onDestroy
			// leaves it uncancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e) { 
				e.printStackTrace(); 
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
	/**
	 * Read from preferences, so the result reflects the latest status written by any instance of
	 * the service. valueOf expects the stored text to be a PlaylistStatus name, which is what
	 * setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		
		// UNKNOWN is returned until a status has been stored.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREF_STATUS)) {
				String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()); 
				statusResult = PlaylistStatus.valueOf(statusString);
			}
		}
		return statusResult;
	}
	
	/**
	 * commit writes synchronously, so static readers see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers must call setStatus before this to tell receivers
	 * which failure happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}
	
	/**
	 * Each check reads the persisted status, not the field, so callers without the service
	 * instance can use it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a pending or running loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (null != playlistExpander && 
				(playlistExpander.isPending() || playlistExpander.isRunning())
				) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override 
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so status readers see the load as soon as it
				// starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent, not when it is 0.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						(long)DEFAULT_MAX_AGE * 60000);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = 
					loadPlaylist(filename, maxAgeMillisecs);

				if (cancelled || 
                        (null != playlistLoader && playlistLoader.isCancelled()) || 
                        (null != playlistExpander && playlistExpander.isCancelled() )
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// currentPlaylist is replaced before the broadcast, so receivers that call
				// getCurrentPlaylist get the new playlist.
				if (null != playlist) {
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				// Without a current playlist the expand fails with ERROR_EXPANDING and a null
				// playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist savedPlaylist = currentPlaylist;
				String playlistId = null;
				if (null != savedPlaylist) {
					playlistId = savedPlaylist.id;
					// Each ID must name a string array resource; getStringArray throws
					// Resources.NotFoundException for an ID it cannot find.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean saveAfterExpanding = false;
					
					// Only the empty string disables the flag. A null filename still reads it, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(expandedFilename)) { 
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// A cancel that arrived before this point stops the expand before any expander
					// is built.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
						return;
					}
					else {
						if (null != savedPlaylist) {
							Resources res = getResources();
							if (null != res) {
								// The expander takes the id, title, folder and metadata from the
								// saved playlist, so the built playlist keeps them.
								playlistExpander = new Playlist.PlaylistExpander(
										savedPlaylist.id, 
										savedPlaylist.title);
								playlistExpander.path = savedPlaylist.folder;
								if (null != playlistExpander) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.description = savedPlaylist.description;
									playlistExpander.category = savedPlaylist.category;
									playlistExpander.author = savedPlaylist.author;
									playlistExpander.imageUrl = savedPlaylist.imageUrl;
									playlist = playlistExpander.expand(files,  
											titles, 
											descriptions, 
											trackTypes)
											.build();
								}
							}
						}
					} 

					// Checked after expand returns, to catch a cancel that arrived while the
					// expand ran.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							if (null != playlist) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing currentPlaylist here means a later SAVE intent writes
								// the expanded playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs within the same intent, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, expandedFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes the current playlist under the filename extra, and sets
				// SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Cancelling is handled in onStartCommand.
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent reaches the worker queue, so a
		// cancel acts on the work already running instead of waiting behind it. The cancel intent
		// is still passed to super, and onHandleIntent ignores it. stopSelf ends the service, so
		// onDestroy also runs its own cancellation.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
