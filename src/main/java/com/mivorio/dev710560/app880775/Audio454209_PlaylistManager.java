/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose names start with getPrefix(). Each step
 * records a PlaylistStatus in the status field and also in private SharedPreferences, so the
 * static getStatus and is* checks can read progress without a service instance. LOAD sets the
 * static currentPlaylist from a file. EXPAND builds a new playlist from currentPlaylist plus
 * string-array resources and can then save it, while SAVE writes currentPlaylist to a file. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which flags the loader or
 * expander, and the worker checks those flags around loading and expanding.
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

public class Audio454209_PlaylistManager extends IntentService {
	  /**
	   * Shared by all instances of the service and reached from other classes through
	   * getCurrentPlaylist and setCurrentPlaylist; a successful LOAD or EXPAND replaces it, and
	   * EXPAND and SAVE read it.
	   */
	  private static Playlist currentPlaylist = null;

	  /**
	   * status, loader, expander and cancelled are volatile because onStartCommand and onDestroy
	   * read or set them on the main thread while onHandleIntent uses them on the worker thread.
	   */
	  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    private volatile Playlist.PlaylistLoader loader = null;
	    private volatile Playlist.PlaylistExpander expander = null;
	    private volatile boolean cancelled = false;
	    /**
	     * Obtained in onCreate and used for every result broadcast, so results are delivered only
	     * to receivers inside this app's process.
	     */
	    private LocalBroadcastManager broadcaster = null;
	    
	    public Audio454209_PlaylistManager() {
	        super("Audio454209_PlaylistManager");
	    }
	    
	    /**
	     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	     * loadPlaylist, so any file that loads is accepted; an intent without that extra falls
	     * back to the default in onHandleIntent.
	     */
	    static Intent createLoadIntent(Context context, String fileName) {
	        Intent i = new Intent(getPrefix() + "action.LOAD", null, context, Audio454209_PlaylistManager.class);
	        i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", fileName);
	        i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
	        return i;
	    }
	    
	    /**
	     * Returns null when the load was cancelled or failed, the file is stale or missing, or an
	     * I/O error occurs. On cancel the status stays LOADING; a failure sets ERROR_LOADING.
	     */
	    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs){
	        Playlist result = null;
	        
	        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
	        // cancelled while load runs on the worker thread.
	        loader = new Playlist.PlaylistLoader();
	        if(loader != null) {
	            try{
	                // The clock is read before loading, so the time spent reading the file does
	                // not count toward the measured age.
	                long now = System.currentTimeMillis();
	                loader.load(this, fileName);
	                // A cancelled load returns null here, and onHandleIntent then turns that into
	                // CANCELLED_LOADING.
	                if(loader.isCancelled() || loader.hasFailed()) {
	                    if(loader.hasFailed())
	                        setStatus(PlaylistStatus.ERROR_LOADING);
	                    return result;
	                }
	                // For example, now 10,000 and timestamp 4,000 give a delta of 6,000, which
	                // passes a max age of 10,000 but is STALE under a max age of 5,000; a max age
	                // of 0 or less accepts it, and a timestamp later than now gives a negative
	                // delta, which is STALE.
	                long deltaMillisecs = now - loader.timestamp;
	                if((maxAgeMillisecs <= 0L) || ((deltaMillisecs >= 0L) && (deltaMillisecs <= maxAgeMillisecs))) {
	                    //no cutoff time or deltaTime does not appear bad, so return the playlist
	                    result = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    
	            		// AudioService is told about the fresh playlist here, before
	            		// onHandleIntent sets currentPlaylist and broadcasts PLAYLIST_LOADED.
	            		AudioService.onPlaylistLoaded(result);
	                }
	                else {
	                    //delta number is < 0 or > cutoff time
	                    setStatus(PlaylistStatus.STALE);
	                    // we will call broadcast later with status
	                }
	            }
	            catch (FileNotFoundException e) {
	                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can
	                // tell it apart from other I/O errors through the STATUS extra.
	                setStatus(PlaylistStatus.NOT_FOUND);
	            }
	            catch (IOException e) {
	                e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        }
	        return result;
	    }

	    /**
	     * Reads the status last committed by setStatus, from any component with a ContextWrapper,
	     * and gives UNKNOWN when nothing is stored yet; a stored string that is not a
	     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	     */
	    static PlaylistStatus getStatus(ContextWrapper context) {
	        PlaylistStatus result = PlaylistStatus.UNKNOWN;
	        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager", MODE_PRIVATE);
	        if(prefs != null) {
	            if(prefs.contains("STATUS")){
	                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	            }
	        }
	        return result;
	    }
	    
	    /**
	     * Senders and receivers build every action and broadcast name from this prefix, for
	     * example getPrefix() + "action.LOAD".
	     */
	    public static String getPrefix() {
	        return "com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.";
	    }
	    
	    static void setCurrentPlaylist(Playlist playlist) {
	        currentPlaylist = playlist;
	    }
	    
	    /**
	     * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename; a
	     * null playlist or a null or empty filename skips the save entirely.
	     */
	    private void savePlaylist(Playlist playlist, String filename){
	        boolean hasBeenSaved = false;
	        
	        if((playlist != null) && (filename != null) && (filename.compareTo("") != 0)) {
	            setStatus(PlaylistStatus.SAVING);
	            // Replaces any earlier loader in the field, so a CANCEL arriving now targets this
	            // save's loader, while onDestroy leaves it alone because the status is SAVING.
	            loader = new Playlist.PlaylistLoader(playlist);
	            if(loader != null) {
	                try {
	                    loader.save(this, filename);
	                    setStatus(PlaylistStatus.SAVED);
	                    
	                    Intent i = new Intent();
	                    i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
	                    i.addCategory(Intent.CATEGORY_DEFAULT);
	                    
	                    i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
	                    
	                    broadcaster.sendBroadcast(i);
	                    
	                    hasBeenSaved = true;
	                }
	                catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	        
	        // Reached for validation failures and for an IOException alike, since hasBeenSaved
	        // becomes true only after the PLAYLIST_SAVED broadcast has been sent.
	        if(!hasBeenSaved) {
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
	            
	    }
	    
	    /**
	     * Updates the in-memory status and persists its name; commit writes synchronously, so
	     * getStatus in another component sees the new value once this returns.
	     */
	    private void setStatus(PlaylistStatus status) {
	        this.status = status;
	        
	        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager", MODE_PRIVATE);
	        if(prefs != null) {
	            SharedPreferences.Editor prefsEditor = prefs.edit();
	            if(prefsEditor != null) {
	                prefsEditor.putString("STATUS", status.name());
	                prefsEditor.commit();
	            }
	        }
	    }

	    /**
	     * The STATUS extra comes from the status field, so callers set the specific error status
	     * before calling this; filename and playlistId are added only when non-null, so receivers
	     * must treat both as optional.
	     */
	    private void broadcastError(String filename, String playlistId) {
	        Intent i = new Intent();
	        i.setAction(getPrefix() + "broadcast.ERROR");
	        i.addCategory(Intent.CATEGORY_DEFAULT);

	        i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
	        if(filename != null)
	            i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
	        if(playlistId != null)
	            i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	        
	        broadcaster.sendBroadcast(i);
	    }
	    
	    static Playlist getCurrentPlaylist() {
	        return currentPlaylist;
	    }
	    
	    //checks presence of an expanding task
	    static boolean isExpanding(ContextWrapper context) {
	        // Reads the persisted status, not a live task, so the answer reflects whatever the
	        // last setStatus call stored.
	        return getStatus(context) == PlaylistStatus.EXPANDING;
	    }
	    
	    //checks presence of an expanding or loading task
	    static boolean isLoadingOrExpanding(ContextWrapper context) {
	        PlaylistStatus status = getStatus(context);
	        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	    }
	    
	    //checks presence of an expanding or saving task
	    static boolean isSavingOrExpanding(ContextWrapper context) {
	        PlaylistStatus status = getStatus(context);
	        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	    }
	    
	    //<service methods>
	    @Override
	    public void onCreate() {
	        super.onCreate();
	        
	        // Lifecycle order runs onCreate before any intent is handled, so the broadcaster
	        // exists for every broadcast below.
	        broadcaster = LocalBroadcastManager.getInstance(this);
	    }
	    
	    @Override
	    public void onDestroy() {
	        if(status != PlaylistStatus.SAVING) { //do not interfere if a Save is in progress
	            if(loader != null && (loader.isPending() || loader.isRunning())) {
	                //set the cancellation on the loader
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	        }
	        // Unlike the loader, the expander is cancelled whatever the current status is.
	        if(expander != null) {
	            if(expander.isPending() || expander.isRunning()) {
	                //set the cancellation on expander
	                expander.cancel();
	            }
	        }

	        super.onDestroy();
	    }
	    
	    /**
	     * Handles one queued intent at a time on the worker thread, matching the action against
	     * getPrefix() plus LOAD, EXPAND or SAVE; a null intent or any other action, CANCEL
	     * included, does nothing here.
	     */
	    @Override
	    protected void onHandleIntent(Intent intent) {
	        Playlist newPlaylist = null;
	        
	        if(intent != null) {
	            String action = intent.getAction();
	            if((getPrefix() + "action.LOAD").equals(action)) {
	                // LOADING is recorded first so isLoadingOrExpanding reports true for the whole
	                // load.
	                setStatus(PlaylistStatus.LOADING);
	                
	                String fileName = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
	                
 	                // Defaults to 86,400,000 ms, which is 24 hours, when the extra is absent;
 	                // createLoadIntent supplies 0 instead.
 	                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	                if(fileName == null || "".equals(fileName)){
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                    broadcastError(fileName, null);
	                }
	                else {
	                    boolean isProcessing = false;
	                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
	                    // isProcessing ends up true when any cancellation source is set: the
	                    // service-wide flag, the loader, or an expander left in the field by an
	                    // earlier EXPAND intent.
	                    isProcessing = isProcessing || this.cancelled;
	                    isProcessing = isProcessing || ((this.loader != null) && this.loader.isCancelled());
	                    isProcessing = isProcessing || ((this.expander != null) && this.expander.isCancelled());
	                    if(isProcessing){
	                        //loading was cancelled
	                        setStatus(PlaylistStatus.CANCELLED_LOADING);
	                        broadcastError(fileName, null);
	                    }
	                    else {
	                        // The status sent here is whatever loadPlaylist left: STALE,
	                        // NOT_FOUND or ERROR_LOADING.
	                        if(playlist == null) {
	                            Intent i = new Intent();
	                            i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                            i.addCategory(Intent.CATEGORY_DEFAULT);
	                            
	                            i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS", status.name());
	                            i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", fileName);
	                            
	                            broadcaster.sendBroadcast(i);
	                        }
	                        else {
	                            if(playlist != null) {
	                                Intent i = new Intent();
	                                i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
	                                i.addCategory(Intent.CATEGORY_DEFAULT);

	                                // currentPlaylist changes only on a successful load, so a
	                                // PLAYLIST_NOT_LOADED outcome keeps the previous playlist for
	                                // EXPAND and SAVE.
	                                setCurrentPlaylist(playlist);
	                                i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", fileName);
	                                i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                                
	                                broadcaster.sendBroadcast(i);
	                            }
	                        }
	                    }
	                }
	            }
	            else if((getPrefix() + "action.EXPAND").equals(action)) {
	                // EXPANDING is set before the base playlist check, so the no-base error path
	                // also passes through it.
	                setStatus(PlaylistStatus.EXPANDING);
	                
	                Playlist basePlaylist = getCurrentPlaylist();
	                if(basePlaylist != null) {
	                    String playlistId = basePlaylist.id;
	                    // Each resource id defaults to 0 when its extra is missing and is passed
	                    // unchanged to getStringArray.
	                    int filesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", 0);
	                    int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", 0);
	                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                    
	                    String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
	                    // Saving needs the SAVE_AFTER_EXPANDING extra and a non-empty filename; a
	                    // missing filename is null, which passes this check, and savePlaylist then
	                    // reports ERROR_SAVING.
	                    boolean saveAfterExpanding = !("".equals(filename));
	                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                    
	                    // Checked before any resources are read, so a CANCEL that arrived earlier
	                    // skips the expand entirely and returns before the checks below.
	                    if(cancelled){
	                        //expanding was cancelled
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, basePlaylist.id);
	                        return;
	                    }
	                    else {
	                        if(basePlaylist != null) {
	                            Resources res = getResources();
	                            if(res != null) {
	                                // Stored in the field so onStartCommand or onDestroy can
	                                // cancel it while expand runs.
	                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
	                                expander.path = basePlaylist.folder;
	                                if(expander != null) {
	                                    String[] files = res.getStringArray(filesResId);
	                                    String[] titles = res.getStringArray(titlesResId);
	                                    String[] descriptions = res.getStringArray(descriptionsResId);
	                                    String[] trackTypes = res.getStringArray(trackTypesResId);
	                                    
	                                    expander.description = basePlaylist.description;
	                                    expander.author = basePlaylist.author;
	                                    expander.imageUrl = basePlaylist.imageUrl;
	                                    
	                                    expander.copyright = basePlaylist.copyright;
	                                    
	                                    // The result keeps the base playlist's id, title, folder
	                                    // and metadata, and its tracks come from the four resource
	                                    // arrays; the base playlist's own tracks are not passed
	                                    // in.
	                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                                }
	                            }
	                        }
	                    }
	                        
	                    // A cancel that lands during expand takes priority, so a playlist that was
	                    // built is neither broadcast, stored nor saved.
	                    if((expander != null) && expander.isCancelled()) {
	                        //expanding was cancelled
	                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                        broadcastError(null, playlistId);
	                    }
	                    else {
	                        if(newPlaylist != null) {
	                            // EXPANDED is set before the broadcast; a requested save
	                            // afterwards moves the status on to SAVED or ERROR_SAVING.
	                            setStatus(PlaylistStatus.EXPANDED);
	                            AudioService.onPlaylistExpanded(newPlaylist);
	                            
	                            if(newPlaylist != null) {
	                                Intent i = new Intent();
	                                i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                                i.addCategory(Intent.CATEGORY_DEFAULT);
	                                
	                                setCurrentPlaylist(newPlaylist);
	                                i.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
	                                
	                                broadcaster.sendBroadcast(i);
	                            }
	                            
	                            if(saveAfterExpanding){
	                                savePlaylist(newPlaylist, filename);
	                            }
	                        }
	                        else {
	                            setStatus(PlaylistStatus.ERROR_EXPANDING);
	                            broadcastError(null, playlistId);
	                        }
	                    }
	                }
	                else {
	                    //base playlist has not been loaded
	                    //flag an error
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    // No filename or playlist id is known here, so the ERROR broadcast carries
	                    // only the STATUS extra.
	                    broadcastError(null, null);
	                }
	            }
	            else if((getPrefix() + "action.SAVE").equals(action)) {
	                // While this status holds, onDestroy does not cancel the loader that
	                // savePlaylist creates.
	                setStatus(PlaylistStatus.SAVING);
	                
	                Playlist playlist = getCurrentPlaylist();
	                String filename = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME");
	                
	                savePlaylist(playlist, filename);
	            }
	            else if((getPrefix() + "action.CANCEL").equals(action)) {
	                //cancellation is handled in onStartCommand
	            }
	        }
	    }
	    
	    /**
	     * Runs on the main thread as each intent arrives, before the intent is queued, so CANCEL
	     * takes effect while an earlier intent is still being handled on the worker thread.
	     */
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        if(intent != null) {
	            String action = intent.getAction();
	            if((getPrefix() + "action.CANCEL").equals(action)){
	                //set cancellation on loader and expander and then stop the service
	                cancelled = true;
	                if(loader != null)
	                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	                if(expander != null)
	                    expander.cancel();
	                //and then stop the service
	                stopSelf();
	            }
	        }
	        
	        // The CANCEL intent is still handed to super, which queues it, and onHandleIntent then
	        // ignores it.
	        return super.onStartCommand(intent, flags, startId);
	    }
	    //</service methods>
	}
