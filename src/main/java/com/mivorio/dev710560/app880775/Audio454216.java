/*
 * Runs a screen that lists the tracks of one playlist in a RecyclerView above a strip of player
 * controls, and drives playback through a bound AudioService. onStart binds to the service and
 * registers three local broadcast receivers, and onStop undoes both, so state and position updates
 * reach the views only between those calls. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio454216_PlaylistManager. That manager is started with
 * intents, and its result is read back from its getLastPlaylist slot when its broadcasts arrive.
 * Shuffle and repeat choices are kept in shared preferences and pushed to both the shown list and
 * the service's list. Long-press actions reach AudioCacheService and SetRingtoneService either by
 * direct calls or by intents.
 */
package com.mivorio.dev710560.app880775;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio454216 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Last toolbar colour that onToolbarSwatchReady reported other than -1; it becomes the
     * background of the music control strip.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a service update may
     * replace the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; every use checks
     * for null because the service may not have connected yet.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When non-null, download and delete actions call the service directly; when null, those
     * actions go out as intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a background pass over the playlist does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved as "TrackInfoScrollY", restored by a posted
     * scrollTo and reset to 0 each time a newly fetched track is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the sections of dialog 2. fillTrackInfo sets them and
     * onSaveInstanceState keeps them, so the dialog can be rebuilt after recreation; a null or
     * empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is under way. It is saved as
     * "GettingTrackInfo", and onCreate then loads the playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for trackInfoItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    MetadataTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml: a live item whose uri equals it gets empty metadata instead of
     * a new fetch. Volatile, so a write from any thread is seen by the next read. Saved as
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * Whether the resource track list is handled by Audio454216_PlaylistManager; it decides
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. onCreate clears it,
     * and only onServiceConnected and refreshPlaylistView act on it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null when the menu has not been built or refreshNeeded
     * removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before refreshMenuItem exists, so onCreateOptionsMenu can
     * start the spinner once the item appears; saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; it is set from playlistExpandable or
     * restored from saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be on screen: showTrackInfo sets it, and the dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * List shown in the RecyclerView. onServiceConnected may swap it for the service's own object,
     * and the playlist manager broadcasts replace it with the loaded one.
     */
    private Playlist playlist;
    private CacheBinding cacheSession;
    /**
     * The player views are found lazily by their setters. onStop nulls seekBar and titleView so
     * they are looked up again, and updatePlayerControls fetches seekBar on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Label id handed to AppText.getName for the fallback share text when a track yields no text.
     */
    int fallbackLabelId = -1;
    /**
     * Pending sound request, kept across the permission and settings dialogs. The code is 1 for
     * ringtone, 2 for notification sound and 3 for alarm, matching the context menu groups, and
     * the index is the playlist position. Both are -1 when nothing is pending, and every outcome
     * resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColors, which onCreate calls; inactiveIconColor tints
     * the shuffle and repeat indicators while their mode is off.
     */
    private int iconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in progress is released too, and
     * the pair keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which long-press entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareVisible decides whether the toolbar share item
     * stays in the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility to give the current-time text on the next blink tick; flipped after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity; showTrackInfo and the fetch fallbacks post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * -1 means none. It is set only from the launching intent on a fresh start and goes back to -1
     * once acted on.
     */
    private int autoPlayTrack = -1; // Index of track, if any, to automatically start when the activity loads

    /**
     * Connection to AudioService. On connect it takes the service object and refreshes the
     * controls. It then settles which Playlist object both sides use before any pending auto-play,
     * so playTrack sees the final list.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder; serviceRef.get() can give null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // A service already paused on this list restarts the blinking current time.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list for the same playlist wins over ours, so the activity
                // and the service then hold one Playlist object and its current index. A missing
                // or empty service list takes ours instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already plays this list, so show its copy
                        playlist = servicePlaylist;
                        // startIndex is reset and auto-play turned off, so handing over a
                        // list does not start playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes priority over autoPlayPending,
                // which always plays track 0; both are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when the playlist is null, since the indicators read the saved settings.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it keeps the service object and passes it two
     * cache file names before any other use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.preloadCache("Audio454216_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache service also drops cacheSession.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time text, not the title, between visible and invisible.
     * stopTitleBlink halts it and leaves the text visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and current time, then posts itself on the seek
     * bar again 1000 ms later while the service is playing. The chain ends once playback stops,
     * the seek bar is cleared or the service is gone.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" as text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Broadcast receiver for receiving status updates from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches AudioService broadcasts by action. Every one is dropped unless the service is
         * playing this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts from other playlists
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name; valueOf throws for any
                // other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing: show the new title and the pause button, stop blinking and reset
                    // the position to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: reset the seek bar and clear the title unless it already reads
                    // no_track.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    // Playing: resync every control from the service, which also restarts the
                    // progress loop.
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused: show play and blink the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the whole list, so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. Non-empty text while the service is stopped
                // and the title shows something else blanks the title. Example: stopped, title
                // "Song A", text "Song B" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Broadcast receiver for receiving status updates from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Broadcast receiver for receiving status notifications about ringtone setting from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles Audio454216_PlaylistManager results. The list never travels in the intent; it is
     * read from getLastPlaylist() and checked for null.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Loaded: adopt the list, keep the current shuffle and repeat, sync the service,
            // redraw, then write the list back.
            if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Is what's currently playing in sync with what's in the list?
                boolean inSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // We need the old repeat and shuffle so we can apply them to the new list
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode playlistMode = getShuffleModeSetting();

                // Null means the manager holds no list, and the screen keeps what it shows.
                Playlist loadedPlaylist = Audio454216_PlaylistManager.getLastPlaylist();

                // If the playlist is still loaded, update the UI.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // Reapply the old settings to the newly-loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist runs after playlist points at the new list, so its
                    // equals check compares the service list with the loaded one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving puts this same list back into the manager slot before the SAVE
                    // intent.
                    savePlaylistToDisk();

                    // If what's playing is the same as what got loaded, sync the service
                    // to this list so tracks are advanced to, etc. correctly.
                    if (inSync) {
                        // inSync was taken before the swap, so it says whether the service
                        // followed the old list or had none; only then does the service switch to
                        // the new one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();
                    // A paused service on this list resumes the blinking time, as on connect.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable came back from the load, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Is what's currently playing in sync with what's in the list?
                boolean inSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // We need the old repeat and shuffle so we can apply them to the new list
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode playlistMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio454216_PlaylistManager.getLastPlaylist();

                // If the playlist is still loaded, update the UI.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    // Reapply the old settings to the newly-loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // For an expand the steps match a load, but nothing is saved here, since the
                    // expand intent already carries SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // If what's playing is the same as what got loaded, sync the service
                    // to this list so tracks are advanced to, etc. correctly.
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expand has finished, so stop the refresh animation
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to be done
            }
            else if ("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus; only an expand error has visible
                // work, stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position, and its
     * group picks the action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. With no playlist or an invalid position nothing is added, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Only a real item gets its title as header and the track info entry.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio454216_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asked of the shared activityHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Asks Audio454216_PlaylistManager to load Audio454216_playlist.json, accepting a saved file
     * only if it is younger than maxage milliseconds. Callers pass 86400000 (one day) or 0, and
     * PlaylistManagerReceiver handles the outcome broadcasts.
     */
    private void loadPlaylist(long maxage)
    {
        // Load the playlist, loading the current one from disk if we have one that's less than a certain age.
        Intent loadIntent = new Intent("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.action.LOAD", null,
                this, Audio454216_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454216_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(loadIntent);
    }

    /**
     * Below Android 6.0 (M) writing system settings needs no runtime grant, so the check passes
     * there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * One listener serves both buttons and switches on which; the cancel listener covers back and
     * outside taps, so each path can reset pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Storage step of setting a sound. The request is stored first, because the dialogs and
     * callbacks below read it back. Without WRITE_EXTERNAL_STORAGE it shows a rationale or asks
     * directly and returns, and onRequestPermissionsResult finishes with the same code. With the
     * grant it maps code 1, 2 or 3 to a RingtoneManager type, sets the sound and clears the
     * pending request.
     */
    private void requestWriteStorageForRingtone(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored code, so the result comes back to the
                                        // matching case in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio454216.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    }
                                    // Declining drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Settings step, used when this app cannot write system settings. On OK it opens the system
     * write settings screen for the package with request code 50, and onActivityResult picks the
     * request up again.
     */
    private void requestWriteSettingsForRingtone(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch settings dialog
                                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeIntent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                                startActivityForResult(writeIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code 50 is the return from the write settings screen. If the grant is now present
     * and a request is pending, it goes on to the storage step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from permissions dialog to allow writing system settings
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If there have been any pending requests, submit them!
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestWriteStorageForRingtone(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Row tap: negative positions are ignored, and any other starts that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks position as current. If the adapter has an item there and the service is present, it
     * hands the list to the service and starts it with a play intent carrying TRACK_INDEX; without
     * a service only the index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", position);

            startService(startIntent);
            // Dropping titleView makes setTitleText look it up again.
            titleView = null;
            // The play intent doubles as the bind intent when no binding exists yet.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control strip buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // We clicked the play button...
            if (audioService != null) {
                // Play resends the whole list and starts at its current index, or at 0 without a
                // list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventCategory();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // We clicked the pause button...
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list, the service moves to the previous track.
            // Otherwise only the local index moves and the rows redraw, and no list gives an error
            // toast.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same as prev, with a MANUAL advance reason for the local move.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved setting, not on the list.
            Playlist.ShuffleMode mode = getShuffleModeSetting();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
            Playlist.RepeatMode mode = getRepeatModeSetting();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action. Every handled group returns true even when its checks skip
     * the action, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu; -1 goes to super unchanged.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Track info: store the item and show the progress dialog; onPrepareDialog for id 3
            // starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The dialog loads the track info for this item
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Ringtone, notification and alarm share one path: with settings access it goes
            // straight to the storage permission step, otherwise to the settings screen first. The
            // codes 1, 2 and 3 travel on as permissionRequestCode.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorageForRingtone(1, position);
                    }
                    else {
                        requestWriteSettingsForRingtone(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorageForRingtone(2, position);
                    }
                    else {
                        requestWriteSettingsForRingtone(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorageForRingtone(3, position);
                    }
                    else {
                        requestWriteSettingsForRingtone(3, position);
                    }
                }
                return true;
            }
            // Share: builds text with describeTrack, and falls back to listening_to with the app
            // label when that text is empty.
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppText.getName(this, fallbackLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download then play, only for downloadable, non-live items. A play PendingIntent for
            // AudioService carries the track, list id, manager prefix, title and a nested
            // PendingIntent that loads the playlist file. It goes with the download request, whose
            // intent form sets AUTOPLAY true.
            case 11: {
                // Download the item, then play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // PendingIntents that differ only in request code stay distinct, so each
                        // one here gets a code from IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio454216_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio454216_PlaylistManager.createLoadIntent(this, "Audio454216_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the request directly; otherwise it goes as a
                        // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventCategory();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }
            // Download only, with the same downloadable and non-live check, and AUTOPLAY false on
            // the intent path.
            case 12: {
                // Request downloading the item with the specified index in the playlist
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancel needs a bound cache service; there is no intent fallback.
            case 13: {
                // Cancel downloading a queued item in the cache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Both groups play the row as a tap does.
            case 14:
            case 15: {
                playTrack(position);
                getEventCategory();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause acts only when the row is the service's current track in this same playlist.
            case 16: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // Stop, under the same check as pause.
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }
            // Restart from the beginning. The current row of the playing list seeks to 0 and its
            // cache progress resets too. Any other row only resets cache progress, which needs the
            // cache service, and rows redraw only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Update progress in audio cache service too!
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Delete the cached file, directly or by DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            // Send intent to AudioCacheService to delete the file from the cache
                            Intent removeIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Sets up the screen in order: controls, list view, saved state, launch extras, then the
     * playlist. The playlist comes from the manager when the resources say it is expandable, or is
     * built at once from resource arrays otherwise. While the manager is still loading or
     * expanding, nothing new is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454216_activity_title);

        // The control strip is inflated from a stub; a failed inflate hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are fetched only if not cached yet, and each one found gets this activity as its
        // click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size, so RecyclerView can skip measuring itself
        // again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Handle saved instance state
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. An open dialog or a saved
        // trackInfoItem marks track info as pending, which picks a zero max age if the playlist is
        // loaded.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get any bundled values from the intent...
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreation does not repeat the
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it. A plain list is built
        // here from the four resource arrays with the saved modes and this class name as id.
        if (!Audio454216_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio454216_track_types, R.array.Audio454216_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start gives 86400000; a recreation with dialog 2 open gives 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio454216/playlist_880775_710560_454216";
                expander = expander.addTracks(this, R.array.Audio454216_track_files, R.array.Audio454216_track_titles,
                        R.array.Audio454216_track_descriptions, R.array.Audio454216_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                // The built list goes straight to the adapter, with no broadcast to wait for.
                refreshPlaylistView();
            }
        }
        else {
            // Only recompute the expandable flag when this isn't a configuration change.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio454216_track_types,
                        R.array.Audio454216_track_files);
            }
            // Start the animation if an expand is still in progress.
            if (Audio454216_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // We want to control volume with media keys outside of the service
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad into the content layout; onDelayedAdLoad does the same again.
        AdHelper.loadAd(this, adContentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates managed dialogs: 2 shows track info, and 3 is the spinner while it loads. The
     * platform calls this once per id until removeDialog, and calls onPrepareDialog before each
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, which is saved with
                                // the instance state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a fetch runs stops it and removes the dialog, so the
                        // next showDialog(3) builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays as an always-visible action when shareVisible is set and is removed otherwise.
     * The refresh item stays only when refreshNeeded, and a spinner request that arrived earlier
     * starts on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContentLayout);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        // if trackInfoTask is running in the background, we need to stop it!
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions; ids not handled here fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save the position so that the refreshed playlist comes back to the current place.
                savePlaylistState();
                // Then asks the manager to expand again; expandPlaylist starts the spinner.
                expandPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries need a playlist; without one they are left to super.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            // Share prefers the service: listening_to with its now-playing text, then a space and
            // the current uri if it is shareable. Example: text "Song" and uri "u" give
            // listening_to("Song") + " u". Without a service track it uses describeTrack on the
            // current row, and empty text falls back to the app label.
            case R.id.share: {
                // Share now-playing information
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackInfoText = audioService.getNowPlayingText();
                    if (trackInfoText != null && trackInfoText.length() > 0 && !trackInfoText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackInfoText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Audio service not loaded; build the text from the current playlist item.
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop sends the stop action if the service is there, and always counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and player state whenever the screen goes to the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Prepares a managed dialog before it shows. For 2 it fills each section from the trackInfo
     * strings; for 3 it picks how to fetch metadata for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and once the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Set up title of track name
                TextView tvTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tvTitle != null) {
                    // An empty title shows track_has_no_title.
                    tvTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set up other track info
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow one rule: heading,
                // divider and text all show when the value is non-empty and all hide otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog content has been laid out
                            // with the new text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Getting track info
            final AudioItem item = trackInfoItem;
            // With no item, an error toast is posted instead.
            if (item != null) {
                // Live items are fetched by MetadataFetchTask unless their uri matches
                // lastFailedUrl, in which case empty metadata is shown at once.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new TrackMetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                // Asset items are read through an AssetFileDescriptor, and other items by uri with
                // StreamMetadataTask; both report to a TrackInfoLoadedCallback.
                if (item.isAsset()) {
                    // Assets file. Use AssetFileDescriptor
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        // Prefix the playlist's folder, if any
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Clearing the task and the item marks the fetch as over before the
                        // fallback runs.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // A failed open still shows the dialog. The fallback gives it the
                        // title and description only.
                        if (handler != null) {
                            handler.post(new TrackInfoFallback(this, item));
                        }
                    }
                    return;
                }

                // Get *file* metadata
                StreamMetadataTask task = new StreamMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved settings each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Mark shuffle mode item as checked
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Mark repeat mode item as checked
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request started by requestWriteStorageForRingtone. For codes 1
     * to 3 it sets the matching sound for the stored track when the first result is a grant. Other
     * codes go to super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For an expandable list coming back from stop: an EXPANDED status triggers a new expand, and
     * a SAVED status a load with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio454216_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The track info scroll is read from the live view
     * and saved only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save info to rebuild Track Info dialog
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless a bind exists or is under way, registers
     * the three receivers, then syncs the controls; onStop reverses each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcast service messages
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive broadcast messages from ringtone setter service
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register to receive broadcast messages from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Keep the display and controls in sync with what the service is doing
        updatePlayerControls();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache pass,
     * unbinds, unregisters every receiver, stops blinking, drops cached views and stops the
     * spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio454216_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToDisk();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopTitleBlink();

        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A toolbar colour of -1 leaves the strip as it is; the status colour always goes to
     * applyThemeColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusColor)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout stripView = (LinearLayout) findViewById(R.id.music_controls);
            if (stripView != null) {
                stripView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(statusColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //region Private methods

    private static String getEventCategory()
    {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share line. For example, title "Song", artist "A", no album and year "2001" gives
     * "Song (A, 2001)". When hasShareableUri is true, a space and the uri follow. An empty title
     * falls back to the uri alone, and a null item gives empty text. A non-empty result goes
     * through listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        // Without an artist the album leads: title "Song", album "B" and year
                        // "2001" give "Song (B, 2001)".
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Derives the dialog strings for a live item. With metadata, the song title goes under the
     * item title after a blank line, and the stream section lists status, listeners, peak, max and
     * bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info)
    {
        String shoutcastText;
        // TrackMetadata.empty() is compared by reference. A null result counts as no metadata,
        // leaving the title without the stream section.
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Any non-zero status reads as online.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;

        // No artist, album or year are available here
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, not from the metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Final step of a fetch. The task and item are cleared at once. Then, on the handler's thread,
     * the progress dialog is removed, the strings are filled, the scroll is reset and dialog 2 is
     * shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastFailedUrl. Example: with lastFailedUrl null,
     * any non-null uri gives true.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * Needs a bound cache service and a non-empty path; the path is mapped by getItemPath and
     * checked on the file system.
     */
    private boolean cacheFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the now-playing track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a list, and a service with no list simply takes the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service list that is a different object from playlist must still be the same
                // playlist, or the service keeps its own list. Its current track is then found in
                // the new list: the service's index if it still points at the playing item, else a
                // search by item and then by uri. Example: the service list says 3 but plays X,
                // and the new list holds X at 5, so 5 becomes current.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            playlistIndex = newPlaylist.indexOf(oldItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // Set the status to match the old playlist
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE tints the icon with iconColor; SEQUENTIAL and any other value show the plain shuffle
     * icon in inactiveIconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat icon.
     * The final filter is iconColor for ONE_TRACK and ALL_TRACKS and inactiveIconColor for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    /**
     * Applies a shuffle mode to the shown list, then to the service's list, updates the indicator,
     * saves the mode as PLAYLIST_MODE and toasts a non-empty message. Menu entries pass null, so
     * they show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from the freshly shuffled
            // shown list, or when there is no shown list, so a list held by both is not shuffled
            // twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the next getShuffleModeSetting reads the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the shown list, updates the indicator, stores it as
     * REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created on first use and reused, so each message replaces the previous text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the icon colours. -1 takes the primary text colour of the toolbar theme, keeping the
     * earlier iconColor when there is no theme; any other value is used as given.
     * inactiveIconColor starts equal to iconColor and becomes the theme's secondary text colour
     * when a theme exists. Buttons and times get iconColor, and the shuffle and repeat indicators
     * get inactiveIconColor until updateModeIndicators recolours them.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            iconColor = color;
        }
        inactiveIconColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at index, not a live stream,
     * and telephony for the ringtone type. Each failure shows its own toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws, and the callers
     * here pass only these three.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Looks the view up on first use and keeps it; a missing view leaves the call without effect.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view check, so the title reaches saved state even with no
     * view.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Back to zero progress and "0:00", used when the service reports Stopped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the manager to expand the resource track list. A list holding only the path, source,
     * saved modes and class name id goes into the manager slot first. The four resource array ids
     * and the file name go in the intent, and SAVE_AFTER_EXPANDING asks for a save when done. The
     * spinner then starts, or waits until the menu exists.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio454216_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio454216/playlist_880775_710560_454216";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();
        Audio454216_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454216_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454216_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454216_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454216_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454216_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the cache settings,
     * the files on disk and what the service is playing. The activity field must be set before
     * execute. It returns whether any record changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio454216 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // If what's loaded is the same playlist as what's playing, get the current item
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Items of another playlist are compared with AudioItem.empty() instead of the
                    // playing item.
                    AudioItem playingItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Each round checks isCancelled, so cancel(true) ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentItem = item.isSameAs(playingItem);

                        if (activity.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A cached flag stays set only while caching is enabled and
                                // the cached file still exists. Otherwise the flag is cleared.
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Then the stored state: queued items start downloading when
                            // auto-download is on and the item is downloadable and not live. A
                            // record still PLAYING or STREAMING for anything but the current track
                            // becomes STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !currentItem)) {
                                // Not playing or streaming any more
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (currentPlaylist && currentItem) {
                            // Reflect whether the current item is playing, streaming or paused
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                newStatus = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else {
                                // Neither playing nor paused: the record is left as it is.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.audioCacheService.isItemDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws only for a pass that finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts playlist into the list view, creating the adapter on the first call and swapping its
     * list later. It then scrolls to the "listIndex" position saved by savePlaylistState. With
     * both a list and a service, pending auto-play runs only if the service is stopped, or paused
     * on another list, and the request is dropped either way.
     */
    void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio454216));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int firstVisiblePosition = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the service paused on this list does not play, and
                // autoPlayTrack still becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences for shuffle and repeat, separate from the activity's own getPreferences
     * file that holds scroll and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored name that is not a RepeatMode makes valueOf
     * throw. The list or service fallback is reached only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode :
                    (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * Same for PLAYLIST_MODE, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                    (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0. With a list it
     * also stores the player state name and current index, so playlist.playerState must be
     * non-null here.
     */
    void savePlaylistState()
    {
        // Save first visible position so that we can scroll back to it later.
        if (layoutManager != null) {

            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    // Store the playlist state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service holds the same playlist as the screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE counts as absent.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner in place of the refresh item; if that item is not there yet,
     * progressPending keeps the request.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any waiting request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    // Brings the seek bar, times, title and buttons in line with the service
    private void updatePlayerControls()
    {
        // The seek bar is fetched again on each call, and nothing happens if the layout has none.
        // While the service plays this list, controls follow the service and a seek listener is
        // installed. Otherwise every control resets to no track and the list redraws.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // A loaded track sets the range to its duration. The title is replaced only when
                // there is no view yet, no status, or the no_track text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progressRunnable while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this list is still the one playing;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places playlist in the manager slot, then asks the manager to save it to
     * Audio454216_playlist.json.
     */
    private void savePlaylistToDisk()
    {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app880775.Audio454216.PlaylistManager.action.SAVE", null,
                this, Audio454216_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454216_playlist.json");
        Audio454216_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private void startTitleBlink()
    {
        // Starts the current-time blink.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    void stopTitleBlink()
    {
        // Stops only when the current-time view is known, and leaves that view visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause shows only when the service runs and plays this screen's list; otherwise play shows.
     * Example: isRunning true while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isRunning)
    {
        boolean showPause = isRunning && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //endregion Private methods
}
