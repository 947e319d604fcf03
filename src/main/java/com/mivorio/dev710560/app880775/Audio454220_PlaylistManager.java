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

/**
 * A service responsible for asynchronously loading, expanding and saving information about playlists.
 */
public class Audio454220_PlaylistManager extends IntentService {

	/**
	 * Written in onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread, so volatile is needed for the worker to see it. Only ever set to true, so it stays
	 * set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue drains.
	 * Later EXPAND and SAVE intents start from it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Gets the currently loaded playlist. It is often necessary to call this method to get the latest playlist data after performing a playlist "action".
	 * @return The currently loaded playlist or null if no playlists have ever been loaded. If any playlist action was recently performed the latest data must be
	 *         obtained by calling this method.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Initializes a new instance.
	 */
	public Audio454220_PlaylistManager() {
		super("Audio454220_PlaylistManager");
	}

	/**
	 * Creates an intent to cause a playlist to be loaded. The intent can be passed to Context.startService().
	 * @param context
	 *            The context object performing the load.
	 * @param filename
	 *            The name of the file containing the playlist to be loaded.
	 * @return The intent object.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.action.LOAD", null, context, Audio454220_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent's default of one day applies.
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist using an instance of PlaylistLoader
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent loading doesn't count toward the age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without setting a status; the caller's
				// LOADING status is left in place. A failed load sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}

				// With a positive maxAge the playlist is stale if its age is negative or greater than maxAge.
				final long ageMillisecs = currentTime - loader.timestamp;

				// Example: with maxAge 86400000, a file modified 90000000 ms ago is stale. A
				// timestamp later than currentTime gives a negative age, which is also stale.
				if (maxAge > 0 && (ageMillisecs < 0 || ageMillisecs > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (final FileNotFoundException fnfx) {
				// FileNotFoundException is an IOException, so it must be caught first or it would
				// be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the last saved playlist status from persistent storage (UNKNOWN if not yet saved).
	 * @param context
	 *            The context.
	 * @return The playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final String key = "STATUS";
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(key)) {
			// valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * The action and broadcast names in this class all start with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.";
	}

	/**
	 * Sets a playlist as the currently loaded playlist, which later expansions performed by this service start from.
	 * @param playlist
	 *            The new playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio454220_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to file.
	 * @param playlist
	 *            The playlist to save.
	 * @param playlistFileName
	 *            The file name, without path.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		// A null playlist or a null or empty file name skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent saveIntent = new Intent();

				saveIntent.setAction("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistFileName);
				broadcastManager.sendBroadcast(saveIntent);
				// Only a successful save returns here. An IOException falls through to the error
				// status and broadcast below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Sets the status and saves it.
	 * @param status
	 *            The new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// Kept in memory for broadcasts and persisted for the static status queries. commit()
		// writes synchronously, so the value is stored before any broadcast that follows.
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Broadcasts an error notification.
	 * @param filename
	 *            The file that the operation was performed on.
	 * @param playlistId
	 *            The playlist ID (if applicable).
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();

		errorIntent.setAction("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the in-memory status, so callers set the status before calling this.
		errorIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Checks from the persisted status whether expanding is currently in progress.
	 * @param context
	 *            The context.
	 * @return True if currently expanding.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks from the persisted status whether loading or expanding is currently in progress.
	 * @param context
	 *            The context.
	 * @return True if currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks from the persisted status whether saving or expanding is currently in progress.
	 * @param context
	 *            The context.
	 * @return True if currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. A running or pending loader or expander is marked
		// cancelled so its work stops.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Performs the various operations when starting the intent service.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // Default of 1day
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// If cancelled then don't notify.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast a notification of the error.
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Broadcast a notification that the playlist has loaded.
						if (playlist != null) {
							final Intent loadIntent = new Intent();
							loadIntent.setAction("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before broadcasting, so receivers calling getCurrentPlaylist get
							// the new playlist.
							Audio454220_PlaylistManager.currentPlaylist = playlist;

							loadIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
							loadIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(loadIntent);
						}
						return;
					}
					// Reached when loading returned null without cancellation (not found, stale,
					// load error or failure). The broadcast carries the status loadPlaylist left.
					final Intent errorIntent = new Intent();

					errorIntent.setAction("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
					errorIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(errorIntent);
					return;
				}
				// A missing or empty file name is reported as a load error.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if ("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist result = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist was last loaded, set or expanded. Null
				// means there is nothing to expand.
				final Playlist playlist = Audio454220_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast a notification of the error.
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				// These ids default to 0. An intent without them makes getStringArray throw
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveAsFileName = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a non-empty name. A missing name passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean save = (!"".equals(saveAsFileName)) && intent.getBooleanExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							expander.path = playlist.folder;
							if (expander != null) {
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;

								final String[] filesCsv = resources.getStringArray(filesResId);
								final String[] titlesCsv = resources.getStringArray(titlesResId);
								final String[] descriptionsCsv = resources.getStringArray(descriptionsResId);
								final String[] trackTypesCsv = resources.getStringArray(trackTypesResId);

								result = expander.expand(filesCsv, titlesCsv, descriptionsCsv, trackTypesCsv).build();
							}
						}
					}
				}
				// Cancellation takes precedence over any result.
				if (expander != null && expander.isCancelled()) { // Task must have been cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcast a notification of the error.
					broadcastError(null, playlistId);
				} else {
					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(result);

						// Broadcast a notification that the playlist has been expanded.
						if (result != null) {
							final Intent expandIntent = new Intent();
							expandIntent.setAction("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded result becomes the current playlist before the
							// broadcast and before it is saved.
							Audio454220_PlaylistManager.currentPlaylist = result;
							expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", result.id);

							this.broadcastManager.sendBroadcast(expandIntent);
						}
						// Save the expanded playlist.
						if (save) {
							savePlaylist(result, saveAsFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast a notification of the error.
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the current playlist. A null playlist or file name ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio454220_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread, so cancellation takes effect while onHandleIntent is still
			// busy. stopSelf leads to onDestroy, which cancels again.
			if ("com.mivorio.dev710560.app880775.Audio454220.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Queues the intent, including CANCEL, for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}
