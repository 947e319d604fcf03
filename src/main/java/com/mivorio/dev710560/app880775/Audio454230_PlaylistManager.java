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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio454230_PlaylistManager extends IntentService
{
	/** Action to load the specified playlist */
	private static final String ACTION_LOAD =
		"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.action.LOAD";
	
	/** Action to expand all track refs in a playlist into audio item details. */
	private static final String ACTION_EXPAND =
		"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.action.EXPAND";
	
	/** Action to save the current playlist. */
	private static final String ACTION_SAVE =
		"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.action.SAVE";

	/** Action to cancel pending PlaylistManager actions. */
	private static final String ACTION_CANCEL =
		"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.action.CANCEL";

	/** Prefix space on all action constants. */
	public static String getActionPrefix()
	{
		// Action and broadcast constants start with this prefix; the extras use a different prefix
		// without "Audio454230.", so filtering on it matches only actions and broadcasts.
		return "com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.";
	}

	/**
	 * Default maximum age of a loaded playlist.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	// ----------------------------------------------------------------------------------------
	//              B r o a d c a s t   a c t i o n   s t r i n g s
	// ----------------------------------------------------------------------------------------

	/** Result broadcast from successful save */
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR =
		"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Optional parameter on ACTION_LOAD to set the max. age the loaded playlist can be.
	 * Type must be long.
	 * Units: milliseconds, i.e., 1000 = 1 second.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Parameter that contains the name of the playlist file on the device
	 * or name of file to save to on the device.
	 * Type must be String.
	 */
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";

	/**
	 * Parameter name for status code contained in an error broadcast.
	 * Value type: String (actually, PlaylistStatus.name()).
	 */
	public static final String EXTRA_STATUS =
		"com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";

	/**
	 * Parameter name to hold the ID of the playlist just loaded.
	 * Value type: String.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Parameter name to specify the resource ID for the array of file references for
	 * ACTION_EXPAND. Type must be int (not Integer).
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Parameter name to specify the resource ID for the array of track titles for
	 * ACTION_EXPAND. Type must be int (not Integer).
	 */
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Parameter for ACTION_EXPAND that indicates whether the process should automatically
	 * save the expanded playlist.
	 * Type must be boolean (not Boolean).
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Status code currently being held. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Set to true to cancel the current operation. */
	private volatile boolean cancelled;
	
	/** Current playlist. */
	private static Playlist currentPlaylist;

	/** Object that can abort the playlist load process. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** Object that can abort the playlist expansion process. */
	private volatile Playlist.PlaylistExpander expander;

	/** Local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	public Audio454230_PlaylistManager()
	{
		super("Audio454230_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to perform action Load. If the service is
	 * already performing a task, this action will be queued.
	 *
	 * @see IntentService
	 *
	 * @param context Context.
	 * @param playlistFilename Name of the playlist file on the device.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio454230_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the read finishes without being cancelled or failing and passes the age
	 * check. Status is set to STALE, FRESH, NOT_FOUND or ERROR_LOADING along the way.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long before = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A negative ageMillis means the stored timestamp is later than the read start, and
					// that counts as stale too. Example: maxAge 86,400,000 and a file saved
					// 90,000,000 ms ago gives STALE.
					long ageMillis = before - loader.timestamp;
					// A maxAge of 0 or less turns the age check off, so createLoadIntent (which
					// passes 0L) never yields STALE.
					if ((maxAgeMillisecs > 0) && (ageMillis < 0 || ageMillis > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist here, before onHandleIntent stores
						// it as current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// No local file
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (java.io.IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Retrieves the latest status code for the PlaylistManager. Basically, this reads the
	 * value from a shared preference.
	 * @param contextWrapper Context.
	 * @return Playlist manager's status.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned until some status has been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			"com.mivorio.dev710560.app880775.Audio454230.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final String key = "STATUS";
			if (preferences.contains(key))
			{
				// The stored string must name a PlaylistStatus constant, or valueOf throws
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(preferences.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static, so the playlist outlives this service instance and other components in the process
	 * can read it.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus in other components sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Also store status because there are other components that may need the value
		SharedPreferences preferences =
			getSharedPreferences("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel the loader if in the middle of the save process
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default is ONE_DAY (86,400,000 ms); createLoadIntent always
				// supplies 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Check if cancelled
				if (!cancelled &&
					(loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled()))
				{
					// A null playlist here means a stale, missing or unreadable file, and the
					// NOT_LOADED broadcast carries the status loadPlaylist set.
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// see the new playlist.
							setCurrentPlaylist(playlist);
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistSkeleton = getCurrentPlaylist();
				final String playlistId = playlistSkeleton != null ? playlistSkeleton.id : null;
				if (playlistSkeleton != null)
				{
					Playlist expandedPlaylist = null;
					// Missing IDs default to 0, which is not a valid resource, and getStringArray
					// throws for it, so all four must be supplied.
					final int fileListRes =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleListRes =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionListRes =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesRes =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean save =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistSkeleton.id);
						return;
					}
					else if (playlistSkeleton != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander copies the current playlist's id and title
							// so the expanded playlist keeps its identity.
							expander = new Playlist.PlaylistExpander(playlistSkeleton.id, playlistSkeleton.title);
							expander.path = playlistSkeleton.folder;
							if (expander != null)
							{
								String[] files = res.getStringArray(fileListRes);
								String[] titles = res.getStringArray(titleListRes);
								String[] descriptions = res.getStringArray(descriptionListRes);
								String[] trackTypes = res.getStringArray(trackTypesRes);


								expandedPlaylist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes
									)
									.build();
							}
						}
					}
					
					// A cancelled expander takes priority over any result it returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Notify service that the current playlist's contents have
						// changed.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							// Post to activity that playlist's ready to play
							// Do this before saving, because saving could take a long
							// time.
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after AudioService was told about expandedPlaylist, and before the
							// broadcast so receivers read the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						
						// If the save fails, ERROR_SAVING follows the EXPANDED broadcast that was
						// already sent.
						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Expansion needs a current playlist, so a LOAD must have succeeded first in
					// this process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null playlist or a null or empty filename ends in
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Always sends exactly one broadcast: PLAYLIST_SAVED on success, otherwise ERROR with status
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Held in loader so onDestroy's SAVING check and ACTION_CANCEL can reach the writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// Fall-through to error broadcast
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while onHandleIntent may be busy on the worker
				// thread, which is why these fields are volatile. Only ever set to true here; a
				// new service instance starts with false.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
