/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and progress is kept as a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is* helpers. Loading reads a named file through Playlist.PlaylistLoader and rejects it as
 * stale when it is older than the requested maximum age. Expanding rebuilds the static
 * currentPlaylist from four string-array resources through Playlist.PlaylistExpander, and saving
 * writes a playlist back out through a loader. An expand request needs a playlist already placed
 * in currentPlaylist by a successful load or by setCurrentPlaylist, while cancel intents are
 * caught on the main thread in onStartCommand so they can reach work still running on the worker
 * thread.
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

public class Audio454228_PlaylistManager extends IntentService
{
	
	/**
	 * Request actions dispatched in onHandleIntent, except CANCEL, which takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys shared by request intents and result broadcasts; STATUS carries a PlaylistStatus
	 * constant name.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers in this process get
	 * them; every one is sent with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Written on the worker thread but read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; it holds whichever loader was used last, for loading or for saving.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset, so later load and expand requests handled by the
	 * same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives the service instance; it is the only playlist that expand and save
	 * requests work on.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted status and is what broadcastError, the not-loaded broadcast and
	 * onDestroy read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
	 * accepted; without this extra the handler would use 24 hours.
	 */
	static Intent createLoadIntent(Context context, String file)
	{
		Intent sIntent = new Intent(ACTION_LOAD, null, context, Audio454228_PlaylistManager.class);
		sIntent.putExtra(EXTRA_FILENAME, file);
		sIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return sIntent;
	}

	/**
	 * Returns the playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING; if the loader
	 * ends cancelled without failing, null comes back and the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		fileLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(fileLoader != null)
		{
			try
			{
				// The age is measured from the moment loading began, as this time minus the
				// loader's timestamp.
				long currentTime = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if(!fileLoader.isCancelled() && !fileLoader.hasFailed())
				{
					long fileAge = currentTime - fileLoader.timestamp;
					// A max age of 0 or less turns the check off, and a negative age, meaning a
					// timestamp after the start time, is also treated as stale. Example: max age
					// 86,400,000 with age 90,000,000 gives STALE, while age 1,000 gives FRESH.
					if(maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before the LOADED broadcast is
						// sent by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(fileLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * EXPANDING counts as busy here and in isSaving, because an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private static final String PRF_NAME = "com.mivorio.dev710560.app880775.Audio454228.PlaylistManager";
	private static final String PRF_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PRF_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains(PRF_STATUS))
			{
				String statusName = prefs.getString(PRF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Differs from PRF_NAME, which readStatus and setStatus use, by the trailing dot.
	 */
	public static String getPrefsName()
	{
		return PRF_NAME + ".";
	}

	public Audio454228_PlaylistManager()
	{
		// The string names the worker thread that runs onHandleIntent.
		super("Audio454228_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can rely on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) 
	{
		// Runs on the main thread as each intent arrives, even while onHandleIntent is busy with
		// an earlier one, which is what lets a cancel reach the running loader or expander.
		if(intent != null)
		{
			String action = intent.getAction();
		
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(fileLoader != null)
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for it, so nothing
		// more happens there.
		return super.onStartCommand(intent, flags, startID);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so that isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000); //24 hours
				if(file == null || "".equals(file))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(file, maxAge);
					// The flag, the loader's state or the last expander's state each marks the
					// load cancelled, even when a playlist was returned.
					if(cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
					else if(playlist == null)
					{
						Intent filterIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
						filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the
						// loader was cancelled without throwing.
						filterIntent.putExtra(EXTRA_STATUS, status.name());
						filterIntent.putExtra(EXTRA_FILENAME, file);
						broadcaster.sendBroadcast(filterIntent);
					}
					else
					{
						if(playlist != null)
						{
							Intent filterIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
							filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so that receivers calling
							// getCurrentPlaylist already see the new playlist.
							currentPlaylist = playlist;
							filterIntent.putExtra(EXTRA_FILENAME, file);
							filterIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(filterIntent);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if(current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				String id = current.id;
				
				// Each resource id is 0 when its extra is absent; getStringArray then throws
				// Resources.NotFoundException.
				int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID,  0);
				int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name still passes this check, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpand = false;
				if(!"".equals(fileName))
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// A cancel that arrived before this point ends the request without reading any
				// resources.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					playlist = null;
					return;
				}
				else
				{
					Resources res = getResources();
					if(res != null)
					{
						// The expander is given the current playlist's id and title, and below its
						// folder and source, before expanding.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if(expander != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] description = null;
							String[] trackType = null;
				
							files = res.getStringArray(filesID);
							titles = res.getStringArray(titlesID);
							description = res.getStringArray(descriptionsID);
							trackType = res.getStringArray(trackTypesID);
							expander.path = current.folder;
							expander.title = current.title;
							expander.source = current.source;
							// expand takes the four arrays together and build produces the new
							// Playlist; a cancel arriving during this call is caught by the check
							// that follows.
							playlist = expander.expand(files, titles, description, trackType).build();
						}
					}
				}
					
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);					
				}
				else if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				else
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. currentPlaylist is replaced
					// only below.
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null)
					{
						Intent filterIntent = new Intent(BROADCAST_PLAYLIST_EXPANDED);
						filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						filterIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(filterIntent);					
					}
					// The status then moves from EXPANDED to SAVING and ends as SAVED or
					// ERROR_SAVING.
					if(saveAfterExpand)
						savePlaylist(playlist, fileName);
				}
				return;
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds; with nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, file);
			}
		}
	}

	/**
	 * Writes through a loader built around the playlist and kept in fileLoader; onDestroy does not
	 * cancel that loader while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String name)
	{
		if(playlist == null || name == null || "".equals(name))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
		else
		{
			// SAVING is set here again because the expand path reaches this method without going
			// through the SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if(fileLoader == null)
				return;
			else
			{
				try
				{
					fileLoader.save(this, name);
					setStatus(PlaylistStatus.SAVED);
					Intent filterIntent = new Intent();
					filterIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
					filterIntent.putExtra(EXTRA_FILENAME, name);
					broadcaster.sendBroadcast(filterIntent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(name, null);				
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value; the field and the stored value always change together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PRF_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(PRF_STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent filterIntent = new Intent();
		filterIntent.setAction(BROADCAST_ERROR);
		filterIntent.addCategory(Intent.CATEGORY_DEFAULT);
		filterIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			filterIntent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistID != null)
			filterIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(filterIntent);
	}
	
	/**
	 * While the status is SAVING the loader is left alone; otherwise a running or pending loader
	 * is marked CANCELLED, and a running or pending expander is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			if(fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Lets other classes supply the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
}
