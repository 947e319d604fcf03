/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a LocalBroadcastManager broadcast whose action starts with
 * getActionPrefix(). Each step writes a PlaylistStatus to the volatile field and to a private
 * SharedPreferences file under "STATUS", so other components read progress through the static
 * getStatus, isLoading, isSaving and isExpanding. The result of LOAD or EXPAND is kept in the
 * static currentPlaylist, which EXPAND uses as its skeleton and SAVE writes out, so both need an
 * earlier LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand, on the main thread, by
 * flagging the loader and expander the worker may be running.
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

public class Audio454206_PlaylistManager extends IntentService
{
	/**
	 * Created in onCreate; every broadcast goes through it, so receivers must register with
	 * LocalBroadcastManager in the same process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty,
	 * and stays available to later intents and to getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so later LOAD or EXPAND intents handled by the same instance also report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the job the
	 * worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio454206_PlaylistManager()
	{
		super("Audio454206_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, since loadPlaylist only compares ages when
	 * maxAge is positive; an intent without this extra gets a 24-hour limit in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(final Context context, final String playlistName)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio454206_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither fails nor is cancelled and the file is
	 * within maxAge; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * with the status unchanged after a cancel.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus status;
		// Stored in the field before load starts so a CANCEL arriving mid-load can mark it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled header read returns null and leaves the status unchanged; a failed
				// one sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				final long ageMillis = nowMillis - loader.timestamp;
				// The file is stale when it is older than maxAge or its timestamp lies in the
				// future. With maxAge 86,400,000 and a file written 25 hours ago, the result is
				// STALE and nothing is read.
				if (maxAge > 0L && (ageMillis < 0L || ageMillis > maxAge))
					//Playlist file is older than the allowed maximum age.
					status = PlaylistStatus.STALE;
				else
				{
					playlist = loader.getPlaylist(this);
					// FRESH is written and AudioService is told before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException ex)
			{
				// Caught ahead of IOException, its superclass, so a missing file is reported as
				// NOT_FOUND with no stack trace.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only for STALE or a caught exception, each of which has assigned the local
			// status.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Null or empty input gives ERROR_SAVING and an error broadcast with nothing written;
	 * otherwise status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
	 * when the write throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader; because status is SAVING, onDestroy leaves this one
		// uncancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		boolean hasError = false;
		if (loader != null)
		{
			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				hasError = true;
			}
		}
		else
			return;

		if (hasError)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously on the calling thread, here the worker, so the stored STATUS is
	 * updated before the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager", Context.MODE_PRIVATE);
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

	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values come only from
	 * status.name(), so valueOf gets a valid constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand isLoading,
	 * isSaving and isExpanding all return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the status first; the file
	 * name and id extras are added only when non-null.
	 */
	private void broadcastError(String playlistName, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
		if (playlistName != null)
			broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so the manager exists by the first
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish, while a pending or running load is marked cancelled;
		// an active expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Lets other components supply the playlist that a later EXPAND uses as its skeleton or SAVE
	 * writes out.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// Written before the extras are read, so isLoading is already true while this load
				// runs.
				setStatus(PlaylistStatus.LOADING);
				final String playlistName = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*60L*1000L);
				Playlist playlist;
				if (playlistName == null || "".equals(playlistName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				}
				else
				{
					playlist = loadPlaylist(playlistName, maxAge);
					// Cancellation is tested before the result, so a load cancelled after it
					// finished still ends as CANCELLED_LOADING, overwriting the FRESH that
					// loadPlaylist wrote.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						//Playlist was cancelled while loading or expanding.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistName);
							broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", this.status.name());
						broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", playlistName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist the intent ends as ERROR_EXPANDING, broadcast with
				// neither a file name nor an id.
				final Playlist playlistSkeleton = currentPlaylist;
				if (playlistSkeleton != null)
				{
					final String id = playlistSkeleton.id;
					// The four array ids default to 0, which names no resource, so the sender must
					// supply all of them.
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
					// A missing flag or an empty name turns saving off, but a null name passes
					// this test and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist =
						(!"".equals(fileName)) && intent.getBooleanExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistSkeleton.id);
						return;
					}
					else if (playlistSkeleton != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expand runs so a CANCEL can reach it; the
							// folder and the author, genre, album and image fields come from the
							// skeleton.
							expander = new Playlist.PlaylistExpander(playlistSkeleton.id, playlistSkeleton.title);
							expander.path = playlistSkeleton.folder;
							if (expander != null)
							{
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = playlistSkeleton.author;
								expander.genre = playlistSkeleton.genre;
								expander.album = playlistSkeleton.album;
								expander.imageUrl = playlistSkeleton.imageUrl;

								playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over any playlist it returned.
					if (expander != null && expander.isCancelled())
					{
						//Playlist was cancelled while expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						// Order after success: EXPANDED, AudioService notified, currentPlaylist
						// replaced and PLAYLIST_EXPANDED sent, then the optional save moves the
						// status on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which also replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (savePlaylist)
							savePlaylist(playlist, fileName);
					}
					else
					{
						// A null playlist without a cancel ends as ERROR_EXPANDING, broadcast with
						// the skeleton's id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds at this point, and a null one ends as
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				//Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here because onHandleIntent only sees it after the current job ends;
		// the intent still goes to super and is queued, where it does nothing, while stopSelf
		// leads to onDestroy, which cancels anything still running.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
