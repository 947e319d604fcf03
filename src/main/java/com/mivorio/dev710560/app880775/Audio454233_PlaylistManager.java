/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so static helpers such as isLoading can
 * answer from any context without a service instance. A successful load stores its result in the
 * static currentPlaylist, which expand and save then read, so a load must succeed before either
 * can do work. Cancel requests are caught in onStartCommand on the main thread, where they flag
 * the running loader or expander while the worker is still busy.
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

public class Audio454233_PlaylistManager extends IntentService {
	
	// Action prefixes
	private final static String ACTION_PREFIX = "com.mivorio.dev710560.app880775.Audio454233.PlaylistManager.";
	
	// Actions this service can handle
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras key prefixes
	private final static String EXTRAS_PREFIX = "com.mivorio.dev710560.app880775.PlaylistManager.extra.";

	// Extras
	private final static String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
	private final static String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent
	 * the default of 86,400,000 ms (24 hours) applies.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Error and not-loaded broadcasts carry the status name under this key, so receivers can tell
	 * the cause.
	 */
	private final static String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";

	// Broadcast prefix
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	// Broadcasts
	public final static String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Shared Preferences
	private final static String SHARED_PREFS = "com.mivorio.dev710560.app880775.Audio454233.PlaylistManager";
	
	// Keys
	private final static String KEY_STATUS = "STATUS";
	
	// Defaults
	private final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; 
	
	// Member Variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile, like status, because onStartCommand and onDestroy run on the main thread and mark
	 * these cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Static Variables
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * currentPlaylist is static, so the last loaded or expanded playlist stays available after
	 * this service instance is destroyed, within the same process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand builds a
	 * playlist and may be followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus pmStatus = readStatus(context);  
		return pmStatus == PlaylistStatus.LOADING || 
			pmStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus pmStatus = readStatus(context);  
		return pmStatus == PlaylistStatus.SAVING || 
			pmStatus == PlaylistStatus.EXPANDING;
	}
	
	public Audio454233_PlaylistManager() {
		super("Audio454233_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio454233_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a stored playlist however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;		
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS, 
				Context.MODE_PRIVATE);
		// Without a stored key the result is UNKNOWN; setStatus stores enum names, which valueOf
		// maps back to the constant.
		if (settings != null && settings.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));			
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the playlist only when loading succeeded and passed the age check; every other
	 * outcome returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try {
				long startTime = System.currentTimeMillis();
				// Set the filename of the playlist to load locations from. 
				// Then get the playlist object which loads the playlist into memory
				playlistLoader.load(this, filename);
				// A cancelled load returns null but leaves status at LOADING. The caller
				// then reports the cancellation.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, a start of 100,000 and a timestamp of 40,000 give an age of
					// 60,000 ms, within the 24-hour default; a timestamp later than the start
					// gives a negative age, treated as stale unless the limit is off.
					long loadAge = startTime - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (loadAge >= 0 && loadAge <= maxAgeMillisecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}								
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) { 
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps a successful save out of the error path; an IOException
					// falls through to it.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field serves broadcastError and onDestroy in this instance; commit writes the
		// preference synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS, 
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
			    editor.putString(KEY_STATUS, status.name());
			    editor.commit();
			}
		}
		
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The cause comes from the current status, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override 
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override 
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running loader is marked
		// cancelled, while an active expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
        	// Runs on the main thread as each intent arrives, before it is queued for
        	// onHandleIntent, so a cancel reaches work already running on the worker thread; the
        	// cancelled flag is never cleared in this class.
        	action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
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
        // Every intent, CANCEL included, is passed on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away; see
	 *               {@link android.app.Service#onStartCommand}
	 *               for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    String action;
        if (intent != null) {
        	action = intent.getAction();
        	//  Load Action
        	if (ACTION_LOAD.equals(action)) {
    			Playlist playlist;
        		// LOADING is recorded before the filename check so isLoading reports the request
        		// at once; an empty filename then turns it into ERROR_LOADING.
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
    	    	// Cancellation is checked after the load returns and wins over any result, so a
    	    	// request cancelled late reports CANCELLED_LOADING even if a playlist came back.
    	    	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
    	    			(playlistExpander != null && playlistExpander.isCancelled())) {
    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    		broadcastError(filename,  null);
    	    		return;
    		    }
				if (playlist != null) {
    				if (playlist != null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The loaded playlist becomes the base that later EXPAND and SAVE requests
    					// use.
    					currentPlaylist = playlist;
    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		broadcastManager.sendBroadcast(broadcastIntent);
    				}
    				return;
				}
				// Reached when loadPlaylist returned null without any cancellation.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastManager.sendBroadcast(broadcastIntent);
        		return;
        	}
        	//  Expand Action
        	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		boolean saveAfterExpanding = false;
        		// Expansion starts from the playlist left by the last successful load or expand;
        		// without one it fails at once.
        		final Playlist basePlaylist = Audio454233_PlaylistManager.currentPlaylist;
        		if (basePlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		Playlist playlist = null; 
        	   	String playlistId = null;
        	    if (basePlaylist != null) {
        	    	playlistId = basePlaylist.id;
            	}
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A null filename also passes this check; savePlaylist then rejects it with
        		// ERROR_SAVING.
        		if (!"".equals(filename)) {
                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		}
            	// A cancel that arrived before this point stops the expand before any resources
            	// are read.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, basePlaylist != null ? basePlaylist.id : null);
            		return;
            	}
            	else if (basePlaylist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
	            		// The four string arrays named by the extras are handed to the expander
	            		// together with the base playlist's id, title, folder, description, image
	            		// URL, author and category.
	            		playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
	            		playlistExpander.path = basePlaylist.folder;
	            		if (playlistExpander != null) {
	                    	String[] files = resources.getStringArray(filesResId);
	                    	String[] titles = resources.getStringArray(titlesResId);
	                    	String[] descriptions = resources.getStringArray(descriptionsResId);
	                    	String[] trackTypes = resources.getStringArray(trackTypesResId);
			        		playlistExpander.description = basePlaylist.description;
	            			playlistExpander.imageUrl = basePlaylist.imageUrl;
	            			playlistExpander.author = basePlaylist.author;
	            			playlistExpander.category = basePlaylist.category;
	            			playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
            		}
            	}
        	    // The expander can be cancelled by onStartCommand or onDestroy while expand runs,
        	    // so this is checked before the result is used.
        	    if (playlistExpander != null && playlistExpander.isCancelled()) {
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    		broadcastError(null, playlistId);
    	    		return;
        	    }
            	if (playlist != null) {
            		// Status goes to EXPANDED before the optional save, which then moves it
            		// through SAVING to SAVED or ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED);
    	    		AudioService.onPlaylistExpanded(playlist);
    				if (playlist != null) {
    					Intent broadcastIntent = new Intent();
    					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The expanded playlist replaces the base one, so a later SAVE writes the
    					// expanded version.
    					currentPlaylist = playlist;
    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		broadcastManager.sendBroadcast(broadcastIntent);
    				}
            		if (saveAfterExpanding) {
                		savePlaylist(playlist, filename);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
        	}
        	//  Save Action
        	else if (ACTION_SAVE.equals(action)) {
        		// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again itself and
        		// reports a null playlist or missing filename as ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		final Playlist playlist = Audio454233_PlaylistManager.currentPlaylist;
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
        	}
        	//  Cancel Action
        	else if (ACTION_CANCEL.equals(action)) {
        		// Nothing to do here as we already did it in onStartCommand()
			}
        }
	}

}
