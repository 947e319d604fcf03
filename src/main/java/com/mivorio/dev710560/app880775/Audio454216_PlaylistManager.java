/*
 * Runs playlist work as an IntentService. LOAD, EXPAND and SAVE intents are handled one at a time
 * on the worker thread, while CANCEL is caught earlier in onStartCommand on the main thread and
 * sets flags that the worker checks. Every status change is written to shared preferences, so the
 * static is… helpers can query progress from other components without a service instance. Results
 * go out as local broadcasts. The static lastPlaylist links the steps: LOAD stores its result
 * there, EXPAND reads and replaces it, and SAVE writes whatever it holds.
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

public class Audio454216_PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Shared by all intents and by other classes through getLastPlaylist, so EXPAND and SAVE only
	 * have something to work on after a LOAD or a setLastPlaylist call.
	 */
	private static Playlist lastPlaylist;

	public Audio454216_PlaylistManager() {
		super("Audio454216_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent built without
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(context, Audio454216_PlaylistManager.class);
		intent.setAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null unless the loader finished without failing or being cancelled and the file is
	 * fresh enough; the status then explains why (STALE, NOT_FOUND, ERROR_LOADING, or still
	 * LOADING for a failed or cancelled loader). The loader is kept in a field so a CANCEL can
	 * reach it mid-load.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading so the time spent reading the file does not add
				// to its age.
				long timeBeforeLoad = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!(loader.hasFailed() || loader.isCancelled())) {
					long fileTime = loader.timestamp; //ms since 1970
					long ageMs = timeBeforeLoad - fileTime; //ms before beginning of load

					// Example: with maxAgeMs 86400000 and a file saved two days ago, ageMs is
					// 172800000, so the status becomes STALE and no playlist is returned. A
					// negative age, where the file time is later than now, is also stale.
					if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; the stored name goes through valueOf, so it
	 * must match a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusName = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains("STATUS")) {
				statusName = prefs.getString("STATUS", statusName);
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast in this class goes
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is doing the save and is left alone; a running expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
				// One day (86400000 ms) when the extra is absent.
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation and loader failure are checked before the result, so both are
					// reported as CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.hasFailed())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getLastPlaylist gets this playlist.
							Audio454216_PlaylistManager.setLastPlaylist(playlist);
							playlistLoaded.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
							playlistLoaded.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(playlistLoaded);
						}
					} else {
						// The STATUS extra carries the reason set in loadPlaylist, such as STALE
						// or NOT_FOUND.
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoaded.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(playlistNotLoaded);
					}
				}
			} else if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String expandedPlaylistId = null;
				// Read once into a local so every later step works on the same playlist.
				Playlist currentPlaylist = lastPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					expandedPlaylistId = currentPlaylist.id;
					// Each id defaults to 0 when missing, so the sender must supply all four array
					// ids, which are passed to expand together.
					int arraysResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
					// Example: a null filename with the flag set gives save true, and savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so CANCEL or onDestroy can stop
							// it while it runs.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							expander.path = currentPlaylist.folder;
							if (expander != null) {
								//get arrays to build expanded play list.
								String[] filesArray = res.getStringArray(arraysResId);
								String[] trackTitlesArray = res.getStringArray(trackTitlesResId);
								String[] trackDescriptionsArray = res.getStringArray(trackDescriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);


								expandedPlaylist = expander.expand(filesArray, trackTitlesArray, trackDescriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancel during expansion takes priority over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							Audio454216_PlaylistManager.setLastPlaylist(expandedPlaylist);
							playlistExpanded.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(playlistExpanded);
						}
						// Saving happens after the expanded broadcast, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
			} else if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel is handled in onStartCommand
			}
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The cancelled flag stays set for this service instance. super still queues the
	 * CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.action.CANCEL".equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces the loader field with one that wraps the playlist. Success only comes from a save
	 * with no IOException; a null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					Intent playlistSaved = new Intent();
					playlistSaved.setAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(playlistSaved);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they work from any component, but
	 * they may return a value left over from an earlier run.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
