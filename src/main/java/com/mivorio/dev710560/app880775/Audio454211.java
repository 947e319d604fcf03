/*
 * Shows a playlist of audio tracks with playback controls, and drives playback through a bound
 * AudioService and cached downloads through a bound AudioCacheService. The playlist is either
 * built directly from four resource arrays or loaded and expanded by the
 * Audio454211_PlaylistManager service. That service reports back over local broadcasts, and the
 * result is read from its static current playlist. The activity and the playback service can end
 * up holding the same Playlist object, so the current index, shuffle order and repeat mode are
 * shared; both modes are also persisted in preferences and reapplied whenever a playlist arrives.
 * Service broadcasts drive the seek bar, time labels, play and pause buttons and the blinking
 * paused time. Context menu actions run track info through metadata tasks and two managed dialogs,
 * and run ringtone, notification and alarm setting through write-settings and storage permission
 * steps before starting SetRingtoneService.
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

/**
 * Row clicks and row context menus arrive from PlaylistAdapter through the two listener
 * interfaces, and the transport buttons arrive through onClick.
 */
public class Audio454211 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The "getting" dialog
     * is shown first while metadata is fetched, and showTrackInfo removes it before showing the
     * info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Last real colour passed to onToolbarSwatchReady; it is painted behind the music controls. A
     * colour of -1 never reaches this field.
     */
    private int toolbarSwatch;
    /**
     * Mirrors the last text given to setTrackTitle and survives recreation through the saved
     * bundle. Several paths compare it with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Taken from the binder when the playback connection is made, and cleared in onDestroy. It
     * stays null until the first connection, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection; the cache service field itself is what the rest of the
     * code null-checks.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache states. onStop cancels it and drops the reference so
     * no result is applied after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per dialog creation in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Text shown by the track info dialog. setTrackInfo fills these fields, and they round-trip
     * through the saved bundle so the dialog can be redrawn with the same content and scroll
     * offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a fetch was started or requested.
     * It is saved as a parcelable, and onPrepareDialog reads it to decide which metadata task to
     * run.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared in showTrackInfo.
     */
    MetadataTask currentTask;
    /**
     * Compared with a live item's URI by isNewFailedUrl. When they match, the network fetch is
     * skipped and empty metadata is shown instead. It is volatile because task callbacks may touch
     * it from other threads.
     */
    volatile String lastFailedUrl;

    /**
     * True when the resource arrays call for expansion by the playlist manager. In that case the
     * playlist is loaded from and saved to the json file instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available;
     * onServiceConnected and refreshPlaylistView clear it after use.
     */
    private boolean firstTrackPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item that can show a progress view. It is null before the menu is built and
     * when the refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was requested before refreshItem existed. onCreateOptionsMenu
     * applies it once the item is available, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. onServiceConnected may replace it with the service's own object
     * when both describe the same playlist, after which changes to one are changes to the other.
     */
    private Playlist playlist;
    private CacheBinding cacheHolder;

    /**
     * View references are looked up lazily by their setters. onStop clears seekBar and
     * trackTitleView so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Label id passed to AppText.getName when the share text would otherwise be empty.
     */
    int fallbackLabelId = -1;
    /**
     * Ringtone request carried across dialogs, the settings screen and the permission prompt. -1
     * in either field means nothing is pending, and every exit path of the flow resets both fields
     * to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid taps on the mode buttons replace the message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls. applyToolbarTheme overwrites them from the toolbar theme
     * whenever the theme attribute resolves, so these initial values only remain when it does not.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is true from bindService until onStop, while serviceBound is true only after
     * the connection callback. onStop unbinds when either is true, because bindService has already
     * been called in both cases.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries that set sounds and share. onContextItemSelected checks
     * the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Phase of the blink cycle. Each blinker tick shows the label when this is true, hides it when
     * false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction on the UI thread. It is used to move dialog work from metadata
     * task callbacks onto that thread.
     */
    private final Handler mainHandler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent, or -1. It is consumed once, by onServiceConnected or
     * refreshPlaylistView, and then reset to -1 so a track is not started again.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this activity's playlist with the service's when the connection is made, and
     * plays a track that was requested before the service was available.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder wraps a reference to the service object. The null checks below cover the
            // case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Called before the playlists are reconciled, so the controls first reflect whatever
            // the service is doing.
            updatePlaybackUi();
            // A service left paused on this playlist gets the blinking time label back after the
            // activity returns.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service's playlist is adopted only when it is non-empty and the same
                // playlist, so both sides share one object. A different non-empty playlist is left
                // alone, and an empty or missing one is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start index 0 and autoplay off are set on every handover, so only an
                        // explicit play request starts audio.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent takes priority over the first-track request.
                // Both requests are cleared here so refreshPlaylistView does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    firstTrackPending = false;
                } else if (firstTrackPending) {
                    playTrack(0);
                    firstTrackPending = false;
                }
            }
            // Runs even without a playlist, so the shuffle and repeat icons always match the
            // stored modes after connecting.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Once the cache service is connected, the current cache file name is set and the
            // activity's own cache file is preloaded.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.preloadCache("Audio454211_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The cache reference is dropped only here, when the connection is lost.
            cacheHolder = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTimeText, so a tick can run before it
            // exists and then does nothing.
            if (currentTimeView != null) {
                int visibility;
                // INVISIBLE keeps the label's space, so
                // the controls do not shift while it blinks.
                if (blinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the position once per second while audio plays. It reschedules itself through the seek
     * bar only while the service reports playing, and updatePlaybackUi starts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                String string = "0:00";
                // -1 means the position is unknown. Both branches pass the raw value to the bar,
                // but the label shows "0:00" for -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    string = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(string);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio454211.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Obtained first, because onStart registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454211_activity_title);
        // Replaces the stub with the music controls layout. An inflated id of -1 leaves the
        // inflated view with the id its own layout gives it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when not already set, so the same views are reused by
        // updatePlayPauseButtons.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // Restores state saved by onSaveInstanceState, using the same keys. A saved pending item
        // also counts as pending track info, so the playlist load below asks for age 0.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Only a saved title is pushed to the view; otherwise the title is filled later from
            // the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not replay the
        // auto-play request.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        firstTrackPending = false;
        // When the manager is not already loading, the playlist is chosen here. An expandable
        // playlist is loaded from the json file with a maximum age of 86400000 ms, which is 24
        // hours, or age 0 while track info is showing or pending. Otherwise the playlist is built
        // directly from the four resource arrays.
        if (!Audio454211_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454211_track_types, R.array.Audio454211_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio454211/playlist_880775_710560_454211";
                builder = builder.addTracks(this, R.array.Audio454211_track_files, R.array.Audio454211_track_titles, R.array.Audio454211_track_descriptions, R.array.Audio454211_track_types);
                // Modes come from preferences and the id is the activity's class name, the same
                // values expandPlaylist uses for its builder.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                // Binds the adapter now, because no load broadcast will arrive for a directly
                // built playlist.
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading, for example when the activity is recreated mid-load.
            // Only a fresh start recomputes the flags; with a bundle the restored values stay.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454211_track_types, R.array.Audio454211_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio454211_PlaylistManager.isExpanding(this)) {
                // refreshItem is still null at this point, so this only sets progressPending, and
                // onCreateOptionsMenu turns that into the progress view.
                startRefreshProgress();
            }
        }
        // STREAM_MUSIC makes the volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation of the default display, captured once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarTheme to derive the control colours from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an unknown adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454211_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared helper with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as intents;
     * previous and next go to the service only when it is playing this playlist, and otherwise
     * move the local index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the local playlist to the service and starts at the playlist's
                    // current index, or 0 without a playlist. The intent targets the service's
                    // runtime class.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction());
                    intent.setClass(this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(audioService.getPauseAction()).setClass(this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(audioService.getStopAction()).setClass(this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service playing another playlist or absent, previous only moves the
                // local current index and redraws the rows; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction()).setClass(this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction()).setClass(this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes. Any mode other than SEQUENTIAL switches back
                // to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For
                // example, a tap while at ONE_TRACK stores ALL_TRACKS and shows the
                // repeating_all_songs toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. The result code is not used; the permission is checked
        // again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access granted, the remembered request moves on to the storage
                // permission step. Denial clears it.
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    handleStoragePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing is pinned to the action bar with a fixed icon; otherwise the item is removed.
        if (this.shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (!(item == null || item == null)) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists. A progress request recorded
        // before the menu existed is applied now that the item is available.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked radio items follow modes changed through the
     * buttons. Repeat modes other than ONE_TRACK and ALL_TRACKS check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int i;
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    i = R.id.shuffle_mode_off;
                } else {
                    i = R.id.shuffle_mode_on;
                }
                findItem = subMenu.findItem(i);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        i = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatMenu.findItem(i);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        Intent intent;
        switch (menuItem.getItemId()) {
            // Refresh saves scroll position and player state first, then asks the manager to
            // rebuild the playlist from the resource arrays.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track placeholder, plus the current item's URI when that item can share it.
                // Without a service track, the local current item is described through
                // buildNowPlayingText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String serviceText = this.audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // Nothing to describe falls back to the listening_to string built from
                // AppText.getName.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppText.getName(this, this.fallbackLabelId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                // The shuffle items are applied but still reported as unhandled, so the base class
                // also sees the selection.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sequential, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat items only act when a playlist exists; otherwise the selection falls
                // through to the base class.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(audioService.getStopAction()).setClass(this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to the base class, whose answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Group ids encode the action and item ids encode the row position; onContextItemSelected
     * decodes the same pairs. Group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound and 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since ringtones need a phone.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with no position id belong to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog starts
        // the matching metadata task.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(itemId);
                if (infoItem != null) {
                    infoItem.type.isLive();
                    this.pendingItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent;
        switch (groupId) {
            // Each sound group first makes sure the app may write system settings. If not, the
            // user is asked and the request waits in the pending fields.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    // intent stays null on any failure, so only a fully built share intent starts
                    // an activity.
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String nowPlayingText = buildNowPlayingText(shareItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppText.getName(this, this.fallbackLabelId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Group 11 downloads a track and then plays it. A PendingIntent for AudioService
            // carries the track index, playlist id, manager prefix, optional title and a nested
            // PendingIntent that reloads the playlist json. Live and non-downloadable items are
            // skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                        // Fresh request codes keep each PendingIntent distinct, because intents
                        // that differ only in extras would otherwise resolve to the same
                        // PendingIntent and reuse old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY");
                        playIntent.setClass(this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX", Audio454211_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio454211_PlaylistManager.createLoadIntent(this, "Audio454211_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly. Otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // PendingIntent and the autoplay flag set.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(downloadItem.uri, false, true, pendingIntent);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD");
                            downloadIntent.setClass(getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                            break;
                        }
                        // Reached only when the PendingIntent could not be created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Group 12 downloads without playing: directly through the bound cache service, or
            // through a DOWNLOAD intent with autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem queueItem = this.playlist.getItem(itemId);
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(queueItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", queueItem.uri);
                            intent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            // Group 13 cancels a download and requires the cache service to be bound already.
            case 13:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(itemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                return true;
            // Groups 14 and 15 play the row. They break out of the switch, so the analytics calls
            // after it run, as they do for a started group 11 download.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            // Groups 16 and 17 pause or stop only when the row is the current item of the playlist
            // the service holds; otherwise they do nothing.
            case 16:
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction()).setClass(this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction()).setClass(this, audioService.getClass()));
                    return true;
                }
                return true;
            // Group 18 rewinds: a current row is sought to 0 in the player and its stored progress
            // is zeroed. Any other row only gets its stored progress zeroed, which needs the cache
            // service. The rows are redrawn only when something was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached file, directly or through a DELETE intent to the cache
            // service.
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Binds the playback service and registers the three local receivers. Each registration is
     * guarded by a null field, and onStop unregisters and nulls that field, so registrations and
     * unregistrations stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while one is pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent uses the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.mivorio.dev710560.app880775.audio.action.START");
            intent.setClass(this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Refreshes the controls at once. They are updated again once the connection arrives.
        updatePlaybackUi();
    }

    /**
     * Scroll position and player state are saved on every pause, so they survive even if the
     * activity is killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless a save is already running.
        if (this.playlistExpandable && !Audio454211_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Blinking stops and the view references are dropped, so the lookups run again when the
        // activity restarts.
        stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an expandable playlist is brought in line with the manager's last status.
        // EXPANDED triggers a new expansion, and SAVED triggers a load accepting files up to 24
        // hours old.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio454211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the same keys onCreate reads. The dialog scroll position is captured only while track
     * info is showing and its view exists; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any metadata fetch and drops the references the task callbacks would use.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            // Request codes are the menu groups 1 to 3 sent by handleStoragePermission, and group
            // 3 maps to sound type 4. An empty result
            // array counts as denied.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later grant cannot act on a
        // stale track.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch was found. The text colour is still applied, and -1 makes
        // applyToolbarTheme use the theme colours.
        if (color != -1) {
            this.toolbarSwatch = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Named preferences hold the shuffle and repeat modes. Scroll position and player state go to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to "OFF", so stored "ONE_TRACK" yields ONE_TRACK. The
     * playlist, then the service, then OFF are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode fromString;
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            fromString = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            fromString = null;
        }
        if (fromString == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
            return repeatMode;
        }
        return fromString;
    }

    /**
     * Same scheme as getRepeatMode under the key "PLAYLIST_MODE", with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode fromString;
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            fromString = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            fromString = null;
        }
        if (fromString == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            return shuffleMode;
        }
        return fromString;
    }

    /**
     * Stages a playlist shell with path, source, modes and id in the manager's static slot, then
     * asks the manager to fill it from the four resource arrays and save it to the json file. The
     * refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Audio454211_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio454211/playlist_880775_710560_454211";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio454211_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454211_track_files);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454211_track_titles);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454211_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454211_track_types);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454211_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Saves the first fully visible row, and the player state and current track when a playlist
     * exists. commit writes synchronously, so the values are on disk before the activity can be
     * stopped.
     */
    void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and it is stored
            // as 0.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Binds or rebinds the adapter, restores the saved scroll row, then honours a pending
     * auto-play or first-track request once the service is available.
     */
    void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, click listener and
            // context menu listener; later calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio454211));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist. For example, a service
                // paused on this same playlist does not restart, but the request is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.firstTrackPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service existed. Without a service the request
            // waits for onServiceConnected.
            this.firstTrackPending = false;
        }
    }

    /**
     * maxAge goes to the manager in milliseconds; onCreate and onRestart pass 86400000 or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio454211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454211_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static slot, so it is staged there before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio454211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454211_playlist.json");
        Audio454211_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * True only when both sides exist and the service holds the same playlist. Most control
     * updates are skipped when it is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Looked up every time, because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When the service is missing or plays another playlist, the controls show an idle
            // state: disabled bar, zero times, no_track title and play button.
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service text replaces the title only when no view is cached yet, no status
                // exists or the status is the no_track placeholder. An error or blank title set by
                // a receiver stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String positionText = "0:00";
                int position = this.audioService.getCurrentPosition();
                // -1 from the service means unknown, and the label falls back to "0:00".
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTimeText(positionText);
                String durationText = "0:00";
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                }
                setTotalTimeText(durationText);
                // The polling runnable is scheduled only while playing; it stops rescheduling
                // itself once playback ends.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio454211.this.audioService != null) {
                        if (Audio454211.this.isPlayingCurrentPlaylist()) {
                            Audio454211.this.audioService.seekTo(progress);
                        }
                        Audio454211.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            // Final button state from the service once the bar is set up.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Acts only when the time view exists, and forces the label visible so a blink cannot leave it
     * hidden.
     */
    void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: the bar goes back to 0 and the label to "0:00".
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons see the
     * latest text.
     */
    private void setTrackTitle(String output) {
        this.statusText = output;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(output);
        }
    }

    private void setCurrentTimeText(String output) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(output);
        }
    }

    private void setTotalTimeText(String output) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(output);
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, updates the icon and
     * persists the mode. A toast appears only when text is given; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // After onServiceConnected both fields can hold one object. That object is already
                // shuffled above, has the same order, and is not shuffled twice.
                if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint. SHUFFLE keeps the current
     * drawable with the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through its setter, and the local playlist through its field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. Both active modes end with the accent tint,
     * and OFF uses the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Swaps the refresh action for a progress view. Without the item, the request is only
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressPending = false;
    }

    /**
     * Selects the index, hands the playlist to the service and sends a play intent with that
     * index. It does nothing unless the adapter has an item at the index and the service is
     * connected.
     */
    private void playTrack(int index) {
        AudioItem audioItem;
        if (this.playlist != null) {
            // The index is set before the adapter lookup. Nothing is sent unless the row at index is a
            // track and the service is bound.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction());
            intent.setClass(this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to find the view again, which lets updatePlaybackUi overwrite
            // the title with the new track's text.
            this.trackTitleView = null;
            // Not bound yet: the same play intent is also used to bind, so onServiceConnected
            // finishes the UI update.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    // Hands this activity's playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds another object describing the same playlist, its current
                // item is located in the new playlist. The service's index is used if it still
                // points at the playing item; otherwise the new playlist is searched by item and
                // then by URI. A different playlist in the service returns without handing
                // anything over.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, service index 3 pointing at the playing item keeps index 3. If
                    // that item moved to row 5 in the new playlist, indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached also when the service already holds this same object. Only the state is
                // copied then, before the handover below.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Resolves the cache file name through the cache service and checks that the file exists on
     * disk. It is false for a null or empty name or an unbound cache service.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then explains why write access is needed. OK opens the system
     * write-settings screen for this package with request code 50; any other outcome clears the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio454211.this.pendingRingtoneType = -1;
                        Audio454211.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                        Audio454211.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio454211.this.pendingRingtoneType = -1;
                        Audio454211.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio454211.this.pendingRingtoneType = -1;
                Audio454211.this.pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts the RingtoneManager types 1, 2 and 4 and throws for any other value, including 3,
     * which is a menu group number rather than a RingtoneManager type.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Second step of the sound flow. With storage access granted, menu groups 1, 2 and 3 map to
     * the ringtone, notification and alarm types and the service starts at once. Otherwise access
     * is requested with the group as request code, after a rationale dialog when the system asks
     * for one.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared right away on the granted path; the other paths keep the pair for
            // onRequestPermissionsResult.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio454211.this.pendingRingtoneType = -1;
                            Audio454211.this.pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio454211.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio454211.this.pendingRingtoneType);
                            return;
                        default:
                            Audio454211.this.pendingRingtoneType = -1;
                            Audio454211.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio454211.this.pendingRingtoneType = -1;
                    Audio454211.this.pendingTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and the device has telephony or the type is not a ringtone. Each failure
     * shows its own toast. For example, a notification sound on a device without a phone still
     * proceeds.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing this playlist, so
     * audio from another playlist leaves play showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1 and a resolvable toolbar theme, the accent becomes the theme's primary text colour;
     * otherwise the given colour is used. The inactive colour is then the theme's secondary text
     * colour derived from the accent.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.accentColor = toolbarColor;
            }
        } else {
            this.accentColor = toolbarColor;
        }
        this.inactiveColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.accentColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode icons start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // recolour them for active modes.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created lazily and its text replaced
     * on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Applies playlist manager results. Load and expand results replace the local playlist, while
     * save broadcasts are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handOver;
                // Decided before the playlist field is replaced: the service gets the new playlist
                // only when it has none, or holds the same playlist as the old local one.
                if (audioService == null) {
                    handOver = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handOver = true;
                } else {
                    handOver = false;
                }
                // The stored modes are reapplied, so a loaded file cannot override the user's
                // shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio454211_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    Audio454211.this.playlist.repeatMode = repeatMode;
                    Audio454211.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio454211.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is saved again right away through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt through expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handOver;
                if (audioService == null) {
                    handOver = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handOver = true;
                } else {
                    handOver = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio454211_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    Audio454211.this.playlist.repeatMode = repeatMode;
                    Audio454211.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio454211.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Unlike the load branch, savePlaylist is not called here; the expand request
                    // already set SAVE_AFTER_EXPANDING.
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev710560.app880775.Audio454211.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app880775.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playback broadcasts only while the service plays this playlist, so updates about
     * another playlist never reach these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum name string and is converted with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringExtra);
                    switch (state) {
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // On stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the new track's text and the pause button, and zeroes
                        // the bar before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn for every state change, so the current row's display can
                    // follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While stopped with a real title, a new text is
                    // replaced by a blank.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        Audio454211 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in for the current item, and
                    // playingThisPlaylist also guards the state update below.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached flag is dropped when caching is off or the file
                                // is gone.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto download on and
                                // when downloadable and not live. A playing or streaming mark on
                                // any item other than the current one is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING, PLAYING or PAUSED from the
                            // service's state. Any other state skips the item and leaves its mark
                            // as set above.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached flags are reconciled with
                    // caching and file presence.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Items whose cache state already agrees skip the changed
                                    // flag, so no needless redraw is requested.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boxed result reaches onPostExecute on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a completed pass that changed something and while the
            // list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so recreation after either does not
                        // show the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling clears the task and the pending item and removes the dialog so it is
                // rebuilt next time. Nothing happens when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields, but only while it should be showing.
        // Each optional section, with its heading, rule and text, is hidden as a group when its
        // value is empty.
        if (id == DIALOG_TRACK_INFO) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String string;
                // An empty or missing title falls back to the track_has_no_title string.
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    string = getString(R.string.track_has_no_title);
                } else {
                    string = this.trackInfoTitle;
                }
                textView.setText(string);
            }
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            // The scroll is applied through post because the new text is not yet laid out. Only
            // the description branch restores the saved offset.
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                    return;
                }
                return;
            }
            return;
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // A live stream is queried through MetadataFetchTask unless its URI equals the
                    // last failed one; then empty metadata is shown without a request.
                    if (isNewFailedUrl(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio454211$16(this, audioItem));
                        this.currentTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // Non-live items share one callback, built from this activity and the item,
                // whichever task runs.
                TrackInfoCallback callback = new Audio454211$17(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.currentTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist.folder;
                        // Asset path: with folder "music" and uri "a.mp3" it is "music/a.mp3";
                        // with a null or empty folder it is just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Audio454211$18(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read through StreamMetadataTask.
                StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                this.currentTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            } else if (this.mainHandler != null) {
                this.mainHandler.post(new Audio454211$19(this));
            }
        }
    }

    /**
     * Formats "title (album, artist, year)" with empty parts dropped. For example, title "Song",
     * album "Live" and year "1999" give "Song (Live, 1999)". Remote items also get a space and
     * their URI. Without a title, the URI alone is used. A non-empty result is wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String nowPlayingText = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                } else {
                    nowPlayingText = title;
                }
                if (selectedItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + selectedItem.uri;
                }
            } else if (selectedItem.uri != null && selectedItem.uri.length() > 0) {
                nowPlayingText = selectedItem.uri;
            }
        }
        // An empty description stays "", so callers can substitute the app-name fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void setTrackInfo(AudioItem item, TrackMetadata result) {
        String shoutcastInfo;
        // Null, or the same object TrackMetadata.empty() returns (compared by reference), counts
        // as no metadata. Then only the item title and description are used.
        if (result != null && result != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is appended after a blank line. For example, item title "Radio" and
            // song "Tune" give "Radio", a blank line, then "Tune".
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

            // A status of 0 shows as offline, any other value as online.
            String connectivity = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
            // The five status lines are joined with the platform line separator into the shoutcast
            // section.
            shoutcastInfo = connectivity + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap to the UI thread, since callbacks
     * may arrive from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    // A new result always starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URL. For example, with lastFailedUrl "u1", "u2" gives true and "u1" gives
     * false.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }
}
