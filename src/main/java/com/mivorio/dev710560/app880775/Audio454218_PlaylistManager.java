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
 * Runs one intent at a time on a worker thread, and cancel arrives on the main thread. The status
 * is also written to shared preferences, so other components can read it through the static
 * helpers without binding to the service.
 */
public class Audio454218_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app880775.Audio454218.PlaylistManager.";
	
	/*
	 * Intent extras use a prefix without the "Audio454218." part
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app880775.PlaylistManager.";
	
	/**
	 * Return the prefix used in action names of intents and broadcasts
	 * sent and received by PlaylistManager service
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/*
	 * Broadcast actions
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/*
	 * Intent actions: playlist operation information is specified in the
	 * intent extras for these actions.
	 */
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";	
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	/*
	 * Intent Extra items
	 */
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	
	/*
	 * The next four (extra) items describe the arrays obtained from resources that are
	 * used when expanding a playlist 
	 */
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Specifies the maximum age in milliseconds of a playlist's "stored at" time when loading.
	 * If this field is zero (or negative) the stored time is ignored; if it is missing
	 * a maximum age of one day is used
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/*
	 * The next item can be used in EXPAND intent to also save the expanded playlist
	 * after it has been expanded. The file item must be included
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_SETTING_KEY = "STATUS";
	/**
	 * The preferences file is named by the action prefix string. Changing the prefix therefore
	 * orphans any previously stored status.
	 */
	private static final String PLAYLIST_SETTINGS_NAME = ACTION_PREFIX;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is static so the playlist outlives the service instance. Callers read it with
	 * getCurrentPlaylist after a broadcast arrives.
	 */
	private static Playlist currentPlaylist;
	
	public Audio454218_PlaylistManager()
	{
		super("Audio454218_PlaylistManager");
	}
	
	/**
	 * Creates an intent to directly load a playlist
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio454218_PlaylistManager.class);
						
		result.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the stored-time check. Without this extra, onHandleIntent
		// applies its one-day default.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeOfStoredPlaylist)
	{
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try {
				
				// The time is taken before the load, and elapsed is now minus timestamp. With the
				// default 86,400,000 ms, a playlist stored two days earlier gives elapsed
				// 172,800,000, which is marked STALE.
				long now = System.currentTimeMillis();
				
				// Since we are running as an intent service the next call to
				// load the playlist XML will not return until the playlist has been loaded.
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long elapsed = now - playlistLoader.timestamp;
										
					// A negative elapsed means the stored time is later than now, and it is
					// treated as stale too. A stale result leaves the return value null, so the
					// caller broadcasts PLAYLIST_NOT_LOADED with status STALE.
					if (maxAgeOfStoredPlaylist > 0 &&
						(elapsed < 0 || elapsed > maxAgeOfStoredPlaylist))
					{
						// Too old!
						
						setStatus(PlaylistStatus.STALE);		
					}
					
					else
					{
						result = playlistLoader.getPlaylist(this);
					
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(result);
					}
				}

				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			
			catch (FileNotFoundException e) 
			{
				// This catch must stay before the IOException catch, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
				
		return result;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_SETTING_KEY))
		{
			// Stored values are enum names read back with valueOf. Renaming a PlaylistStatus
			// constant means a previously stored name no longer matches.
			result =
				PlaylistStatus.valueOf(
						settings.getString(
							STATUS_SETTING_KEY,
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/*
	 * Methods that allow the pseudo-singleton of the current playlist
	 * to be used outside of the PlaylistManager class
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
	 * Determines if the service is expanding - only checks the saved status
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the service is loading - only checks the saved status
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, and in isSaving as saving, because an expand may be
		// followed by a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines if the service is saving a playlist - only checks the saved status
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager=
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field is also used for saving, so it is left alone while the status is
		// SAVING.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// We are loading...  If not saving we can cancel this load
			
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			// We are expanding...
			
			playlistExpander.cancel();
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
				// Loading a playlist
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				
				// The default is 1000*60*60*24 = 86,400,000 ms, one day. This fits in an int
				// before it is widened.
				final long maxAgeOfStoredPlaylist =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				Playlist playlist = null;

				// A null or empty filename is rejected before any load is attempted.
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeOfStoredPlaylist);
				}
				
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				// cancelled is never cleared, so every later LOAD or EXPAND handled by this
				// instance is reported as cancelled.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(filename, null);
				}
				
				else if (playlist != null)
				{
					// Save the new playlist in our singleton

					setCurrentPlaylist(playlist);
					
					// Broadcast the fact that the playlist has been loaded
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);					
				}
				
				else
				{
					// Broadcast the fact the playlist has not been loaded
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The receiver learns the reason from the status name, such as STALE or
					// NOT_FOUND.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);						
				}
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				// Expanding a playlist
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				final Playlist loadedPlaylist = getCurrentPlaylist();
				
				if (loadedPlaylist == null)
				{
					// No playlist is loaded, so there is nothing to expand
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// There is no filename or playlist id to report here.
					broadcastError(null, null);
					
					return;
				}
				
				final String playlistId = loadedPlaylist.id;
				
				/*
				 * We need all of the resource ids regardless of whether we are
				 * using them, because we need to provide arrays in the
				 * parameters of the call below
				 */
				final int filesResourceId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);					
				
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);				

					return;
				}
				
				else 
				{
					if (loadedPlaylist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it.
							playlistExpander =
									new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							playlistExpander.path = loadedPlaylist.folder;
							
							if (playlistExpander != null)
							{ 
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								// Set up the header for the new playlist
													
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.imageUrl = loadedPlaylist.imageUrl;
													
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Cancellation is checked before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
					
					return;
				}
				
				else if (playlist == null)
				{
					// Some kind of error - communicate this
					// and don't do anything else
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
					
					return;					
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is passed the expanded result, the same playlist that becomes current.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null)
				{
					// Broadcast the fact that the playlist has been expanded
					
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Make the new expanded playlist available to the receiver
					
					setCurrentPlaylist(playlist);
					
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);					
				}
				
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				// Storing a playlist
				
				setStatus(PlaylistStatus.SAVING);
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
	
				// Whatever playlist is current at this moment is saved. A null one ends as
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancel any current operation
				
				// Cancelling is handled by the onStartCommand method
				// so does not need to be handled here.
			}
		}
	}
	
	/*
	 * CANCEL is handled here rather than in onHandleIntent, because queued
	 * intents are only handled after the current operation has finished.
	 */

	@Override
	public int onStartCommand(Intent intent,
						      int flags,
						      int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// A CANCEL is acted on here, before it is queued. Otherwise it would wait behind the
			// operation it is meant to stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// We can now call the super's method
		
		return super.onStartCommand(intent,
					  				flags,
					  				startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		Intent broadcastIntent;

		boolean saved = false;

		if (playlist != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);

				// This reuses the loader field. That is why onDestroy checks for SAVING before
				// cancelling it.
				playlistLoader = new Playlist.PlaylistLoader(playlist);

				try {
					if (playlistLoader != null)
					{
						playlistLoader.save(this, filename);

						// SAVED is set only after save returns without throwing.
						setStatus(PlaylistStatus.SAVED);

						saved = true;

						// Broadcast the fact that the playlist has been saved

						broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);						
					}
				} 

				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

		// A null playlist, a missing filename or an IOException all end here.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// commit writes synchronously, so getStatus from another component sees the new value
		// straight away.
		SharedPreferences settings = getSharedPreferences(PLAYLIST_SETTINGS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null)
			{
				editor.putString(STATUS_SETTING_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Send an error broadcast 
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status comes from the field, so callers must call setStatus before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);		
	}
}
