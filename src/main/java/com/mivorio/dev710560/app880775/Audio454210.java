/*
 * Shows one audio playlist in a RecyclerView and drives a bound AudioService by sending it intents
 * for play, pause, stop, previous and next, while local broadcasts from the service keep the seek
 * bar, times, title and play/pause buttons in step. The playlist is either built directly from
 * resource arrays in onCreate or obtained from Audio454210_PlaylistManager through load, expand
 * and save requests, whose results come back as broadcasts to PlaylistManagerReceiver. onStart
 * binds the player service and registers the receivers, and onStop undoes both, so audioService is
 * usable only after playerConnection reports the connection. A long-press menu per track offers
 * ringtone, notification and alarm setting through a chain of permission prompts, sharing, a
 * track-info dialog filled by background metadata tasks, and cache actions. Shuffle and repeat
 * modes live in the shared preferences file named by MODE_SHARED_PREF, while the list scroll
 * position lives in the activity's own preferences.
 */
package com.mivorio.dev710560.app880775;

import android.Manifest;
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

/**
 * The activity itself is the click listener for the control buttons and, through
 * refreshPlaylistView, both the row-click and the context-menu listener of its PlaylistAdapter.
 */
public class Audio454210 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Permission request types
    private static final int TRACK_RINGTONE = 1;
    /**
     * The TRACK_* values are also used as permission request codes passed to
     * ActivityCompat.requestPermissions and switched on in onRequestPermissionsResult, so they
     * must stay distinct from any request code the base class handles.
     */
    private static final int TRACK_NOTIFICATION = 2;
    private static final int TRACK_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it before continuing with the storage permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int MENU_ITEM_PLAY = 14;
    /**
     * The MENU_ITEM_* values are used as menu group ids, not item ids: onContextItemSelected
     * switches on the group id and reads the playlist index back from the item id set in
     * onCreateItemContextMenu.
     */
    private static final int MENU_ITEM_PLAY_CACHED = 15;

    private static final int MENU_ITEM_TRACK_INFO = 6;

    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;

    private static final int MENU_ITEM_CACHE = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_QUEUED = 13;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_RESTART = 18;
    private static final int MENU_ITEM_DELETE_CACHED = 19;

    // 24 hours in milliseconds
    private static final long ONE_DAY_IN_MS = 24L * 60 * 60 * 1000;

    /**
     * Ids for the managed dialogs: GETTING_TRACK_INFO is the indeterminate progress shown while
     * metadata is fetched, and TRACK_INFO shows the result once showTrackInfo has filled the
     * trackInfo* fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the activity-private preferences written by savePlaylistState; STATE_LIST_INDEX is
     * read back in refreshPlaylistView to restore the scroll position.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Name of the shared preferences file, read and written through getPrefs, that holds the
     * PLAYLIST_MODE and REPEAT_MODE strings.
     */
    final static String MODE_SHARED_PREF = "com.mivorio.dev710560.app880775.AudioActivity";

    /**
     * AUTOPLAY_TRACK is the launch-intent extra giving the track index to play, and STATUS_TEXT is
     * the saved-state key for the text in the title line.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * The same file name goes with every load, save and expand request and into createLoadIntent,
     * so all of them address one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio454210_playlist.json";

    private static boolean defaultFlag = true;
    /**
     * One helper shared by every instance of the activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * These fields carry the track-info dialog content from showTrackInfo to onPrepareDialog, and
     * onSaveInstanceState stores them so a recreated activity can refill the dialog, including the
     * description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;

    /**
     * Compared by isNewHtml to decide whether a live stream's metadata is fetched again; it is
     * saved and restored under its own bundle key.
     */
    volatile String lastFailedUrl;
    /**
     * Inflated when the DIALOG_TRACK_INFO dialog is first created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * pendingItem is the track whose metadata is being fetched and pendingTask the running fetch;
     * showTrackInfo, the progress dialog's cancel handler and onDestroy clear them, and a non-null
     * pendingItem in saved state makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;

    /**
     * playlistExpandable selects the playlist-manager path over the direct resource build and is
     * saved across recreation; autoPlayPending asks for playback from the first track once both
     * list and service exist; statusText mirrors the last title text set.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    private String statusText;

    /**
     * cacheService is set only by cacheConnection and cacheBound tracks that binding; cacheTask is
     * cancelled in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private CacheBinding cacheSession;

    /**
     * Obtained from the binder in playerConnection and cleared in onDestroy, so every use checks
     * it for null.
     */
    private AudioService audioService;

    /**
     * showingTrackInfo stays true while the result dialog is meant to be visible and is cleared by
     * its OK button or cancel; fallbackLabelId is passed to AppText.getName when share text would
     * otherwise be empty.
     */
    boolean showingTrackInfo;
    int fallbackLabelId = -1;

    /**
     * normalColor colours the main controls and tintColor the inactive shuffle and repeat
     * indicators; applyControlColors recomputes both from the toolbar swatch or theme.
     */
    private int toolbarColor;
    private int normalColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * autoPlayTrack uses -1 for no request; it is read from the launch intent only on a fresh
     * start and reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar so later
     * starts look them up again.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set in onCreateOptionsMenu only when the refresh item is kept; while it is null, a spinner
     * request is remembered in progressPending instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each receiver is registered in onStart only when its field is null and is unregistered and
     * nulled in onStop, so null means not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * progressPending records a spinner request made before the options menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private boolean progressPending;
    private boolean needRefreshAction;

    /**
     * These carry a ringtone-type request across asynchronous permission prompts and the system
     * settings screen; -1 means no request in flight, and every outcome path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The activity's list; it may be replaced by the service's list in onServiceConnected or by
     * the manager's list when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate both the context-menu entries and their handlers; with the values set here,
     * ringtone, notification and alarm entries are off and share is on.
     */
    private boolean showShareAction = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding turns true when
     * bindService is called; onStart checks both to avoid a second bind, and onStop unbinds if
     * either is set, even before the connection callback has arrived.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * timeHidden holds the current blink phase; toast is one reused instance whose text showToast
     * replaces.
     */
    private boolean timeHidden = false;
    private Toast toast = null;

    /**
     * Created on the thread that constructs the activity; metadata callbacks post to it to touch
     * dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist in the background if it might have changed.
        if (playlistExpandable && !Audio454210_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToManager();
        }

        // Cancelling with interruption stops the cache pass, whose loop checks isCancelled each
        // iteration, and keeps onPostExecute from repainting the list after the activity has
        // stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Checking serviceBinding as well means a bind whose connection callback has not yet
        // arrived is still undone with the same connection object.
        if (serviceBound || serviceBinding) {
            // Unbind from the service.
            unbindService(playerConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and nulled here because onStart registers only when the field
        // is null; a stale reference would skip registration.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The rebind in onStart starts blinking again if playback is still paused.
        stopBlinking();

        // setTrackTitle looks trackTitleView up again, and a null view also makes updatePlayerUi
        // take the title from the service on the next refresh.
        trackTitleView = null;
        seekBar = null;  // will get a new reference when first started.

        // Clears the refresh spinner and any remembered spinner request.
        stopRefreshProgress();
    }

    /**
     * Builds the string audio_event by lowercasing and joining literals.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * The view is found once and cached; the layout may lack it, so the lookup result is
     * null-checked before use.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Asks the shared helper with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio454210_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and list, restores saved state, and either builds the playlist from
     * resources or hands that work to the playlist manager; the player service is not bound yet,
     * so audioService is still null throughout this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers receivers and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454210_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from the music_controls
        // layout, which onToolbarSwatchReady later looks up as a LinearLayout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every control is null-checked after lookup since the stub may not have produced the
        // controls; all of them route to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is not null-checked, so the layout must contain R.id.recycler; the adapter is
        // attached later in refreshPlaylistView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track-info dialog was showing or a metadata fetch was running when state
        // was saved; it decides how old a stored playlist may be.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was interrupted by recreation, so track info
            // counts as pending even if the dialog was not yet showing.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Showing the saved title right away keeps it visible across rotation before the
            // service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Menu-related flags are restored so onCreateOptionsMenu rebuilds the same refresh
            // item and spinner.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a recreated activity does not play
        // the launch track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is built here.
        if (!Audio454210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio454210_track_types,
                    R.array.Audio454210_track_files);
            // Worked value: with no track info pending, maxAge is 24 × 60 × 60 × 1000 = 86,400,000
            // ms, so a stored list up to a day old is accepted.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away while track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY_IN_MS : 0L);
            } else {
                // This path must match the one in expandPlaylist so both ways of building
                // the playlist refer to the same stored list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio454210/playlist_880775_710560_454210";
                // addTracks takes four parallel resource arrays: files, titles, descriptions and
                // types; the builder it returns receives the source, modes and id.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio454210_track_files,
                        R.array.Audio454210_track_titles,
                        R.array.Audio454210_track_descriptions,
                        R.array.Audio454210_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                // refreshPlaylistView attaches the adapter now; because audioService is still
                // null, its autoplay step waits until onServiceConnected.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh start computes the expandable flag while the manager is busy; a recreated
            // activity keeps the values restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio454210_track_types, R.array.Audio454210_track_files);
            }
            // The options menu does not exist yet, so updateRefreshAction only sets
            // progressPending, and onCreateOptionsMenu turns that into a spinner.
            if (Audio454210_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case displayRotation keeps -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyControlColors to take its colours from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Binds the player service and registers all three local receivers; each step is guarded so
     * repeated starts without a stop do nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a change made in settings applies after returning.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE creates
        // the service if needed, and playerConnection receives it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach the receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // At a first start the service is not connected yet, so this shows the idle state;
        // onServiceConnected calls it again once binding completes.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and player state are written on every pause, so they survive however the
     * activity is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Only lists built by the playlist manager are refreshed on restart, based on the manager's
     * last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio454210_PlaylistManager.readStatus(this);
            // EXPANDED rebuilds from resources and returns; SAVED reloads a stored list up to a
            // day old; any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MS);
            }
        }
    }

    /**
     * Stops any running metadata fetch and drops the item and service references before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 as background means no swatch colour, so the controls keep their background; the
     * foreground value is passed on, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    /**
     * With color -1, normalColor comes from the toolbar theme's primary text colour; if no theme
     * resolves it keeps its previous value, initially 0xDFFFFFFF.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }

        // tintColor starts equal to normalColor and is replaced by the theme's secondary text
        // colour, with normalColor passed as the second argument, when a theme resolves.
        tintColor = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), normalColor);
        }

        // Play, pause, previous, next, title and both times use normalColor; shuffle and repeat
        // use tintColor until their update*Indicator methods choose per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(normalColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(normalColor);
        }
    }

    /**
     * Builds the share text for one item. Worked example: title Song, empty album, artist Band,
     * year 1999 and no shareable URI give Song (Band, 1999), wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            // A missing or empty title falls back to the URI alone; album, artist, year and the
            // shareable URI are then skipped.
            if (itemTitle == null || itemTitle.length() == 0) {
                itemTitle = item.uri;
                if (itemTitle == null || itemTitle.length() == 0) {
                    itemTitle = "";
                } else {
                    itemTitle = item.uri;
                }
            } else {
                String album = item.album, artist = item.artist, year = item.year;
                if (album == null) {
                    album = "";
                }
                if (artist == null) {
                    artist = "";
                }
                if (year == null) {
                    year = "";
                }
                // Null parts were turned into empty strings above, so only length decides which
                // parts appear.
                boolean have_album = album.length() > 0, have_artist = artist.length() > 0, have_year = year.length() > 0;

                // Parts appear in album, artist, year order, with commas only between present
                // parts; for example, only a year gives Song (1999).
                if (have_album || have_artist || have_year) {
                    itemTitle += " (";
                    if (have_album) {
                        itemTitle += album;
                        if (have_artist) {
                            itemTitle += ", " + artist;
                        }
                        if (have_year) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (have_artist) {
                        itemTitle += artist;
                        if (have_year) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (have_year){
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // A shareable URI is appended after a space, such as Song (Band) followed by the
                // URI.
                if (item.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            }
        }

        // An empty result lets callers detect that there was nothing to say and substitute their
        // own text.
        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }

    /**
     * For each TRACK_* code, a grant retries setAsSound with the index stored in
     * pendingTrackIndex; an empty result array from a cancelled prompt or a denial does nothing.
     * For example, code 2 granted calls setAsSound with TYPE_NOTIFICATION.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The request code is the TRACK_* type stored in requestStoragePermission. The track
            // index is read from pendingTrackIndex.
            case TRACK_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case TRACK_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case TRACK_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // if this request doesn't need permission, call super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared for every request code, including codes passed to the
        // base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores type and index first, because the permission prompt answers only with the request
     * code. With permission already granted it sets the sound at once; otherwise it asks, via a
     * rationale dialog when the platform says one should be shown.
     */
    private void requestStoragePermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        // Make sure we have write-external-storage permission

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The platform returns true here after an earlier denial without the never-ask-again
            // choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingRequestType at
                                        // click time, so it is the TRACK_* value stored when this
                                        // method started.
                                        ActivityCompat.requestPermissions(
                                                Audio454210.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType
                                        );
                                        break;
                                    }
                                    // The negative button lands here and drops the pending
                                    // request; dismissal by back or outside touch goes to the
                                    // cancel listener instead.
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio454210.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType
                );
            }
        }
        else {

            // An unknown type sets nothing, but the pending fields are still reset below.
            switch (type) {
                case TRACK_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                case TRACK_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TRACK_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener receives OK and Cancel, so callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clicker)
                .setNegativeButton(android.R.string.cancel, clicker)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast instance gets the new text
     * and is shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, that the device has telephony. It then
     * hands item, folder and type to SetRingtoneService, which answers with a broadcast.
     */
    private void setAsSound(int index, int type) {

        // Make sure we have external storage
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range index yields a null item and the error toast below.
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs telephony; notification and alarm sounds pass on
                // any device.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The playlist folder travels with the item so the service can locate the track's
                // file.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the three RingtoneManager types map to names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }
    /**
     * With the menu built, the refresh item shows the progress layout at once; without it,
     * progressPending asks onCreateOptionsMenu to do so later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    /**
     * Below API level 23 (M) the answer is always true; from M on it is Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }

        return retVal;
    }
    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Stores the request, then asks for confirmation before opening the write-settings screen; the
     * outcome is checked in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // On Android 6.0 and later the user must grant the write-settings
        // permission in the system settings screen.

        pendingRequestType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * The write-settings outcome is judged by calling canWriteSettings again, not by resultCode;
     * success continues the chain with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // Both pending values must still be set, since the confirm dialog's negative path
                // or a cancel clears them.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * playVisible is true when the service is playing and holds this activity's list; then the
     * play button hides and pause shows. For example, with the service playing another list, play
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playVisible = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved in state and
     * compared against no_track later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Compares lists with isSamePlaylist; it does not check whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * blinkTimer is a field initializer, so it exists before any lifecycle method runs; the null
     * check is defensive.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restores the time label only when it has been looked up; timeHidden keeps its value, so
     * after a stop in the hidden phase the next blink tick leaves the label visible and flips the
     * phase back.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes all player controls from the service; the seek bar is looked up fresh each time
     * and nothing happens without it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // When not bound or bound to another list, every control returns to the idle state and
            // the list is repainted so row states clear.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's text only after a view reset, with no
                    // title yet, or when it shows no_track, so an error message set earlier
                    // survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position, shown as 0 and 0:00; duration -1 is
                    // likewise shown as 0:00.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The first progress tick follows one second later, and progressUpdater keeps
                    // rescheduling itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh; only user drags act, and they seek
                // the service only when it holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // The time label follows the drag whenever the service is bound, even when
                        // no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Toggles the current-time view while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label: in the visible phase it becomes INVISIBLE and timeHidden
            // turns true, and on the next tick it becomes VISIBLE again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Polls the service once a second while playing; the chain stops when playback stops, when the
     * service reference is null, or when onStop has dropped seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is passed to setProgress, which clamps it into the bar's
                    // range, and the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * on every showDialog and does the real work.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A new content view is inflated only when the dialog is created; onPrepareDialog
                // refills the same view on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling this progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // The removal happens only when a task is running; with no task the cached
                        // dialog instance is kept.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * maxAge is in milliseconds; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylist = new Intent(
                "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.action.LOAD",
                null,
                this,
                Audio454210_PlaylistManager.class);
        loadPlaylist.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylist.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylist);
    }

    /**
     * Sends a SAVE request for PLAYLIST_FILENAME; the list itself is handed over through a static
     * setter rather than the intent.
     */
    private void savePlaylistToManager() {
        Intent savePlaylist = new Intent(
                "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.action.SAVE",
                null,
                this,
                Audio454210_PlaylistManager.class);
        savePlaylist.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Must run before startService so the manager finds the current list when it handles SAVE.
        Audio454210_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylist);
    }

    /**
     * True only for a non-null URL that differs from lastFailedUrl; a null URL gives false.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Requires a bound cache service and a non-empty name; the path comes from the service and
     * existence is checked on disk.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * Reconciles cache records with the files on disk and with playback state for every item in
     * the list, returning a Boolean that says whether rows need repainting. The activity field
     * must be set before execute, because doInBackground dereferences it and reads its fields from
     * the background thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio454210 activity;

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a non-null Boolean, so unboxing here is sound; a
            // cancelled task skips the repaint.
            Boolean refreshUi = (Boolean) result;
            if (!isCancelled() && refreshUi && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Do nothing.
        }

        /**
         * Returns false without doing anything unless both the playlist and the cache service are
         * present.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean refreshAdapter = false;

            // Settings are read once per pass, so a change during the loop applies to the next
            // pass.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item stands in as the current
                    // item for the comparisons below.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUrl = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only items the cache service knows about have their cache flags and
                        // states changed; the current-item update further down runs for all items.
                        if (activity.cacheService.isItemDownloaded(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                            // A cached download keeps its flag only while offline keeping is on
                            // and its file is still on disk.
                            if (cacheItem.cached) {
                                // Worked example: cached true with offline keeping off clears the
                                // flag even if the file still exists.
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(itemUrl, false);
                                    refreshAdapter = true;
                                }
                            } else {
                                // An uncached DOWNLOADED entry is marked cached if offline keeping is
                                // on and the file exists. Otherwise it is reset to NONE so the
                                // list stops showing it as cached.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reset the cache status if the file doesn't actually exist
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                            }

                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // QUEUED items are started only with auto-download on and only if
                            // downloadable and not live; PLAYING or STREAMING on any item that is
                            // not currently playing here becomes STOPPED.
                            if (autoDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                refreshAdapter = true;
                            }
                        }

                        // The current item's state follows the service: playing gives STREAMING or
                        // PLAYING per isStreaming, paused gives PAUSED, and any other state skips
                        // the item without requesting a repaint.
                        if (isSamePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(itemUrl, activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            refreshAdapter = true;
                        }
                    }
                } else {
                    // Without a service only the cache flags are reconciled; play states are left
                    // alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.uri;
                        if (activity.cacheService.isItemDownloaded(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                            // Trace: cached with the file present and keeping on is skipped;
                            // cached otherwise is unflagged; DOWNLOADED is flagged or reset to
                            // NONE; any other state is skipped. Every change requests a repaint.
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(itemUrl, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Reset the cache status if the file does not actually exist
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            refreshAdapter = true;
                        } // if item is in cache
                    } // for each item in playlist
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean is what onPostExecute checks before repainting.
            return new Boolean(refreshAdapter);
        }
    }
    /**
     * Selects the track in the activity list, then, if the adapter has the item and the service is
     * bound, hands over the list and asks the service to play that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The activity's current index moves even when playback cannot start, so the
            // highlighted row still follows the tap.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter blocks playback.
        AudioItem item = adapter == null ? null : adapter.getItem(index);
        if (item != null && audioService != null) {
            // The service always receives the activity list before the play intent, so the
            // TRACK_INDEX extra refers to this list.
            audioService.setPlaylist(playlist);

            // Index 0 as start position, and autoplay off: the TRACK_INDEX extra below picks the
            // track instead.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playTrack = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass()
            );
            playTrack.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
            startService(playTrack);

            // Nulling the title view makes updatePlayerUi take the new track's title from the
            // service.
            trackTitleView = null;

            // If not bound, the play intent also binds and the connection callback refreshes the
            // UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playTrack, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Registers an empty builder-made list with the same path, id and modes as onCreate, then
     * sends resource ids rather than contents, so the manager builds the tracks; the result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandPlaylist = new Intent(
                "com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio454210_PlaylistManager.class);

        // No tracks are added here; the manager fills the list from the resource ids in the
        // intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Keep this path equal to the one in onCreate. It names the same stored playlist.
        builder.path = "Audio454210/playlist_880775_710560_454210";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Set before startService so the manager finds the list when handling EXPAND.
        Audio454210_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylist.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454210_track_files);
        expandPlaylist.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454210_track_titles);
        expandPlaylist.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454210_track_descriptions);
        expandPlaylist.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454210_track_types);
        expandPlaylist.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING is set together with the playlist file name.
        expandPlaylist.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylist);

        updateRefreshAction();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, and consumes any autoplay
     * request once both the list and the service exist.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as row-click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this, playlist,
                    R.layout.audio_list_row_audio454210
                    ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row index stored by savePlaylistState is restored here, defaulting to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // An explicit autoplay index takes precedence over autoPlayPending.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads "stopped, or (paused and on another
                // list)". Autoplay therefore fires whenever the service is stopped, but when paused
                // only if it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                // Worked case: index 3 requested while the service is paused on this same list, so
                // nothing plays, yet the request is still cleared and is not retried later.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same precedence as above: autoplay from the first track runs if the service is
                // stopped, or if it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim tintColor; SHUFFLE keeps the current icon in
     * normalColor; any other mode gets the shuffle icon in tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = normalColor;
                    break;
                }
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity list and to the service's list separately, since they can
     * be different objects, then persists it and shows desc when given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String desc) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If the service holds the same object, shuffling the activity list already reordered it,
        // so hasSameOrder holds and it is not shuffled a second time.
        Playlist theList = audioService != null ? audioService.getPlaylist() : null;
        if (theList != null) {
            theList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the service's list unless it matches the activity's list.
                if (playlist == null || !theList.hasSameOrder(playlist)) {
                    theList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so the mode is stored before the next getShuffleMode call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor; ONE_TRACK shows repeat-one in normalColor;
     * ALL_TRACKS shows the repeat icon in normalColor once the final filter is applied; any other
     * mode falls back to the repeat icon in tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator;
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                }
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the activity list, indicator and stored preference; desc
     * is toasted only when non-empty, which only the button path supplies.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String desc) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (desc != null && desc.length() > 0) {
            showToast(desc);
        }
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL when nothing is stored; an unknown stored
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // The list or service fallback applies only when no preferences object was returned.
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode
                    : audioService != null ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Both mode keys live in this named file, separate from the activity preferences used for the
     * scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(MODE_SHARED_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Stores the first completely visible row plus the list's player state and current index in
     * the activity preferences, synchronously.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            // Save the position.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, such as with an empty list, and is stored
            // as 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(STATE_LIST_INDEX, firstItem);

                    // Record the player state and the current track.
                    if (playlist != null) {
                        // Player state is stored by enum name.
                        ed.putString(STATE_PLAYER, playlist.playerState.name());
                        ed.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service, first carrying over the service's current track when
        // both lists hold the same playlist. Callers pass the playlist field itself, so the equals
        // test compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist theList = audioService.getPlaylist();
            if (theList != null) {

                // A service list different from the new one is handled only when it holds the same
                // playlist; otherwise the method returns without changing the service.
                if (!theList.equals(playlist)) {
                    if (!theList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Worked example: the service's list has index 4, and its item 4 matches the
                    // service's current item, so the new list also gets index 4.
                    int index = theList.getCurrentIndex();

                    // If getCurrentIndex doesn't represent the current track,
                    // look the service's current track up in the new list.
                    if (index == -1
                            || !AudioItem.areSame(theList.getItem(index), audioService.getCurrentItem())) {
                        // Otherwise the current item is searched in the new list by item, then by
                        // URI, and -1 leaves the new list's index unchanged.
                        AudioItem targetTrack = audioService.getCurrentItem();
                        if (targetTrack != null) {
                            index = newPlaylist.indexOf(targetTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(targetTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a list.
                newPlaylist.playerState = audioService.getState();
            }

            // The service gets newPlaylist even when the lists differ and the index was not carried
            // over, or when the service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Play hands the list to the service and starts at its current index; pause and stop only send
     * actions; previous and next use the service when it holds this list and otherwise move the
     * list's cursor locally; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play needs a bound service, and the start index falls back to 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same routing as previous; the local advance passes AdvanceReason.MANUAL.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle is decided from the stored mode, not from the list's field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle order: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action constant as group id and the track index as item id, which is how
     * onContextItemSelected recovers both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Called to create context menu for a long-click.

        if (playlist != null && playlist.isValidIndex(index)) {
            // The track-info entry is offered only when the item exists.
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_ITEM_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ITEM_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ITEM_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Keeps or removes the share and refresh items according to the flags and stores the refresh
     * item so spinner requests can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Checks the radio entries of the shuffle and repeat submenus from the stored modes each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Make sure the shuffle and repeat items in the menu show the correct mode.

        MenuItem item;
        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem m = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // The repeat-off id is the default, so any other mode checks it.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        break;
                }

                MenuItem m = sub.findItem(id);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * done marks an item handled; otherwise the base class gets it. Repeat entries count as
     * handled only with a playlist, and shuffle entries leave done false, so the base class also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass()
                    );
                    startService(stop);
                }

                done = true;
                break;
            }
            case R.id.refresh: {
                // Save the current playlist state.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;
            }
            // Menu selections pass a null description, so no toast appears.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            }
            // setPlaylistMode runs even without a playlist, updating the service list, the
            // indicator and the preference.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.share: {
                String text = "";

                // Share text comes from the service's track, then from the playlist's current
                // item. If both give nothing, the AppText name is used.
                if (audioService != null && audioService.hasTrack()) {
                    // Worked example: service text X with a shareable URI U gives listening_to
                    // applied to X, then a space and U; if the service text is no_track, the
                    // result is U alone.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the app name from AppText, with fallbackLabelId
                // starting at -1.
                String msg = text.length() == 0
                        ? getString(R.string.listening_to, AppText.getName(this, fallbackLabelId))
                        : text;

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);

                done = true;
                break;
            }
            // Reports that there is no current track whenever this item is chosen.
            case R.id.goto_current_track: {
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                done = true;
                break;
            }
            default: {
                // Nothing to do since 'done' is initialized to false.
            }
        }

        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Routes a long-press action by group id; the item id is the playlist index, and -1 means the
     * item is not one of this activity's entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;

        final int index = item.getItemId();
        // Entries with item id -1 go to the base class.
        if (index == -1) {    // top-level menu in a context menu has no group or item id
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, and the item id carries the playlist index given in
        // onCreateItemContextMenu.
        switch (item.getGroupId()) {
            // Without write-settings access the user is sent to the settings screen first, and
            // onActivityResult then continues with the storage permission step.
            case MENU_ITEM_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(TRACK_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(TRACK_RINGTONE, index);
                    }
                }
                break;
            }
            case MENU_ITEM_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(TRACK_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(TRACK_NOTIFICATION, index);
                    }
                }
                break;
            }
            case MENU_ITEM_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(TRACK_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(TRACK_ALARM, index);
                    }
                }
                break;
            }
            // The share intent is started only if the item was found and text was built.
            case MENU_ITEM_SHARE: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String text = nowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // pendingItem must be set before showDialog, because onPrepareDialog for the progress
            // dialog starts the fetch from it.
            case MENU_ITEM_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Download goes through the bound cache service when available; otherwise an intent to
            // AudioCacheService with autoplay off starts the download.
            case MENU_ITEM_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Live streams and items that are not downloadable are never downloaded.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Queues a download whose completion starts playback: the play intent carries index,
            // player type, playlist id, manager prefix and title, and is wrapped in a
            // PendingIntent for the cache service to fire.
            case MENU_ITEM_CACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        // Request codes come from IdGenerator so this PendingIntent stays
                        // distinct; PendingIntents whose intents differ only in extras and share a
                        // request code are treated as one.
                        int requestId = IdGenerator.next();

                        Playlist listToPlay = playlist;

                        String itemTitle = selectedItem.title;

                        // The play intent targets AudioService with the PLAY action.
                        Intent streamIntent = new Intent(
                                "com.mivorio.dev710560.app880775.audio.action.PLAY",
                                null, this,
                                AudioService.class
                        );

                        Intent playlistLoadIntent;

                        streamIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
                        streamIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);

                        if (listToPlay != null) {
                            streamIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID",
                                    listToPlay.id);
                        }

                        streamIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio454210_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            streamIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", itemTitle);
                        }

                        // The audio service uses this intent to reload the playlist if needed.
                        playlistLoadIntent = Audio454210_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // A second PendingIntent, with its own request id, wraps a load intent for
                        // PLAYLIST_FILENAME inside the play intent.
                        streamIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        playlistLoadIntent,
                                        0));

                        // The cache service sends this intent once the download has finished.
                        PendingIntent streamPending = PendingIntent.getService(this, requestId, streamIntent, 0);
                        // A null PendingIntent only shows an error; no download is queued.
                        if (streamPending == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // Without a bound cache service, the same request goes out as a
                            // DOWNLOAD intent carrying the play PendingIntent as its autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(selectedItem.uri, false, true, streamPending);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT",
                                        streamPending);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback.
            case MENU_ITEM_CANCEL_QUEUED: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // The service's start index and autoplay are reset before the pause action is sent.
            case MENU_ITEM_PAUSE: {
                boolean sameList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // Pause and stop act only when the service plays this list and the index is
                // the current one there.
                boolean validIndex = sameList && playlist.isCurrentIndex(index);

                // Pause is sent only for the track the service is currently on in this list.
                if (validIndex) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            // Worked example: index 2 current on this list seeks to 0 and, with the cache service
            // bound, zeroes stored progress; index 5 not current only zeroes progress, and only
            // with the cache service bound.
            case MENU_ITEM_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean validIndex = sameList && playlist.isCurrentIndex(index);

                    // Seeking to zero only applies when the service plays this list and the index
                    // is the current one. Stored progress is reset in both cases, provided the cache
                    // service is bound.
                    if (validIndex) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        restarted = true;
                    }

                    // Rows are repainted only when something was reset.
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Stop follows the same current-track rule as pause.
            case MENU_ITEM_STOP: {
                boolean sameList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean validIndex = sameList && playlist.isCurrentIndex(index);

                if (validIndex) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Both play entries start the track at this index.
            case MENU_ITEM_PLAY:
            case MENU_ITEM_PLAY_CACHED: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Deletion goes through the bound cache service or a DELETE intent to
            // AudioCacheService.
            case MENU_ITEM_DELETE_CACHED: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev710560.app880775.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every recognised group counts as handled, even when its feature flag blocked the action.
        return true;
    }

    /**
     * For the result dialog, fills each section from the trackInfo* fields; for the progress
     * dialog, starts the metadata fetch for pendingItem, since this runs on every showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The result dialog is filled only while showingTrackInfo is set and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView view;
                    String text;

                    // An empty title shows track_has_no_title.
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        view.setText(text);
                    }
                    // Show the 'artist' section if info for it exists.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each of the artist, album, year, shoutcast and description sections shows
                    // its heading, rule and text only when its field is non-empty and hides all
                    // three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(text = trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the 'album' section if info for it exists.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(text = trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the 'year' section if info for it exists.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(text = trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the 'shoutcast' section if info for it exists.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(text = trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // Show the 'description' section if info for it exists.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(text = trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the track info.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the dialog's content has been
                            // laid out, since scrolling earlier would be clamped.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Without a pending item, as after recreation without one, a callback is posted to the
            // handler instead of fetching.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // For a live stream, metadata is fetched unless its URL equals lastFailedUrl; in
                // that case the dialog shows at once with empty metadata.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        // Handle track-metadata retrieval for a stream.

                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio454210$16(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        // Metadata for this stream could not be found recently, so
                        // just show what's known for it.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoCallback m = new Audio454210$17(this, item);

                    // Asset tracks are read through an asset file descriptor; other tracks are
                    // fetched by URI.
                    if (item.isAsset()) {
                        AssetMetadataTask metadataTask = new AssetMetadataTask(m);
                        pendingTask = metadataTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Worked example: folder tracks and URI a.mp3 open tracks/a.mp3; a
                            // null or empty folder uses the URI as is.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // An IOException from opening the asset clears the pending fetch and
                            // posts a callback to the handler.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            metadataTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio454210$18(this, item));
                            }
                        }
                    } else {
                        // Each task is stored in pendingTask so a dialog cancel or onDestroy can
                        // stop it.
                        StreamMetadataTask metadataTask = new StreamMetadataTask(m);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio454210$19(this));
                }
            }
        }
    }

    /**
     * Clears the pending fetch, then on the handler removes the progress dialog, fills the
     * trackInfo* fields and shows the result dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackMetadata md) {

        // These are cleared on the calling thread, before the posted work runs.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Worked example: item title Radio and song title Live Set give Radio, two
                    // line breaks, then Live Set.
                    String newLine = System.getProperty("line.separator");
                    String streamString;
                    // Metadata is compared by identity with the shared empty instance, so only a
                    // real result builds the stream section.
                    if (md != null && md != TrackMetadata.empty()) {
                        // Create the title from item title + new line + stream title,
                        // if a stream title is available.
                        if (md.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + md.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status value counts as online.
                        String onLine = getString(md.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        streamString = onLine;

                        // Each stream line (status, listeners, peak, maximum, bitrate) comes from
                        // a format string and starts on a new line.
                        String listenersString = getString(R.string.metadata_current_listeners,
                                md.currentListeners, md.uniqueListeners);
                        streamString += newLine + listenersString;

                        String peakString = getString(R.string.metadata_peak_listeners,
                                md.peakListeners);
                        streamString += newLine + peakString;

                        String maxString = getString(R.string.metadata_max_listeners,
                                md.maxListeners);
                        streamString += newLine + maxString;

                        String bitrateString = getString(R.string.metadata_bitrate,
                                md.bitrate);
                        streamString += newLine + bitrateString;
                    } else {
                        trackInfoTitle = item.title;
                        streamString = "";
                    }

                    // Set up a dialog and show it.
                    trackInfoShoutcast = streamString;
                    // Artist, album and year are always cleared here, and the description comes
                    // from the item; the scroll offset restarts at 0.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes the keys that onCreate reads back; they must stay identical on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // A fetch in progress is saved as its item so the recreated activity treats track info as
        // pending.
        if (pendingItem != null) {
            // Save the current track item being acquired info for.
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastFailedUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the result dialog is showing; onCreate defaults
        // it to 0 otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so onCreateOptionsMenu can restore the spinner and the refresh item.
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connects the activity to the player service and reconciles the two playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef; onStart guards the binding with
            // serviceBinding, which stays set until onStop.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            // Blinking resumes if the service is paused on this list.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            boolean switchingToSavedPlaylist = playlist != null && audioService != null;
            if (switchingToSavedPlaylist) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets the activity's list; a service on the same playlist
                // supplies its own list object, whose order may be shuffled; a service on another
                // list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a list, so give it the activity's list.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's list, which may have been shuffled.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistView, autoplay here does not check the service's state; an
                // explicit index takes precedence over autoPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; serviceBinding stays set, so onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // Setting the current file name and preloading the activity's cache file assume the
            // binder yields a non-null service.
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.preloadCache("Audio454210_cache.dat");
        }

        // cacheSession is dropped with the binding.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This also covers a null audioService, since isPlayingCurrentPlaylist requires it.
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about other playlists don't affect this activity's UI.
                return;
            }

            if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(stateString);

                // Playing does a full refresh; Preparing shows the new title and resets position;
                // Paused shows play and blinks; Stopped resets position and clears the title. The
                // list is repainted after every state.
                switch (playbackState) {
                    case Playing: {
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Paused leaves seek and time as they are and starts the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the title unless it already shows "no track"
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; non-empty text while the service is stopped and any
                // title other than no_track is showing results in an empty title.
                String msg = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                }
                else {
                    // Do not overwrite a status message with now-playing text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist-manager results: adopts loaded or expanded lists, expands when loading
     * failed, and stops the spinner on expansion or its error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On PLAYLIST_LOADED the manager's list replaces the activity's, the current modes are
            // applied, and the list is synchronised with the service, redrawn and saved back.
            if ("com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The service takes the loaded list only if it has no list or already plays this one.
                boolean playlistJustLoaded = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The hand-over flag above is computed against the old list, so it must come
                // before the replacement; the modes are read from preferences here as well.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the loaded playlist and use it to refresh the display.
                Playlist loadedList = Audio454210_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;

                    // The saved list doesn't keep the modes, so apply the current ones.
                    playlist.repeatMode = repeatMode;
                    // Modes are applied before syncServicePlaylist so the service receives them
                    // with the list.
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // May also consume a pending autoplay, since the service can be bound by now.
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after a load writes the list back with its applied modes.
                    savePlaylistToManager();

                    // The service receives the list again only if it had none or was playing this
                    // one.
                    if (playlistJustLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Couldn't load the saved list, so ask the list manager to expand the current list.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over rule as for a load, computed before the list is replaced.
                boolean playlistJustExpanded = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the expanded playlist and use it to refresh the display.
                Playlist loadedList = Audio454210_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the load path, nothing is saved here and the player UI is not
                    // refreshed.
                    if (playlistJustExpanded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after every expansion broadcast, even when no list came back.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after a successful save.
            }
            else if ("com.mivorio.dev710560.app880775.Audio454210.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner; an unknown status
                // string makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus thisStatus = PlaylistStatus.valueOf(status);
                    switch (thisStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the action of the ringtone service's result broadcasts but changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app880775.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
