/*
 * Runs the player screen for one playlist. It builds the track list or loads it, binds to
 * AudioService to play it and to AudioCacheService for downloads, and keeps the seek bar, time
 * labels, title and play/pause buttons in step with the service. The list is either built at once
 * from resource arrays or requested from Audio454224_PlaylistManager, whose local broadcasts
 * install a new Playlist and pass it to the service through attachPlaylist. AudioServiceReceiver
 * acts on service broadcasts only while isPlayingPlaylist() holds. The binding and the three
 * receivers are set up in onStart and torn down in onStop, so every UI refresh checks the service
 * and the cached views for null. Shuffle and repeat choices are stored in SharedPreferences and
 * read back on each use.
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
 * Player screen for one playlist. It shows the track list, transport controls and seek bar, and
 * mirrors AudioService, which does the playing. The controls follow the service only while it
 * plays a list that isSamePlaylist() as this activity's own Playlist.
 */
public class Audio454224 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static {
        // One ActivityHelper is created per process and shared by every instance of this screen;
        // isParentReachable asks it whether the parent screen can be reached.
        Audio454224.enabled = true;
        Audio454224.activityHelper = new MivorioActivity.ActivityHelper();
    }

    private static boolean enabled;
    private static MivorioActivity.ActivityHelper activityHelper;
    /**
     * Set only by onToolbarSwatchReady when the vibrant swatch is not -1, and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the last text given to setTrackTitle, even when the view is missing. bindPlayerState
     * and AudioServiceReceiver compare it with R.string.no_track to decide whether to overwrite
     * the title. It is saved as "StatusText" and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It is null until
     * the first connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until the cache service connects. The download and delete menu actions then fall back
     * to startService intents for AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync pass never outlives the visible screen.
     */
    private Audio454224.CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset, so both skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is reset to 0 for each new track and saved and
     * restored across recreation, so a rotated dialog reopens at the same spot.
     */
    int trackInfoScrollY;
    /**
     * These six strings are filled by fillTrackInfo and drawn by onPrepareDialog, which hides any
     * section whose string is null or empty. Each is saved under its own key in
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. A non-null value means the progress dialog 3 is
     * pending. It is saved as a Parcelable, so a recreated activity still knows a fetch was in
     * progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. Its cancel(true) is called when the progress dialog is cancelled
     * and in onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Compared by isNewTrackUrl so that a stream whose metadata fetch failed is not fetched again.
     * Declared volatile, so each read sees the latest write from any thread.
     */
    volatile String lastFailedUrl;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It routes
     * loading through the playlist manager, makes onStop save the list and lets onRestart reload
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next connection or adapter refresh starts track 0. It is cleared once acted
     * on, so a later reconnect does not restart playback.
     */
    private boolean startFromBeginning;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu. It is null before the menu exists or when refresh
     * was removed, which is why showRefreshSpinner can only defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for while refreshItem was still null. onCreateOptionsMenu
     * shows the spinner once the item exists. The flag is also saved and restored with instance
     * state.
     */
    private boolean progressRunning;
    /**
     * Decides whether the options menu keeps the refresh action. Only expandable playlists set it.
     */
    private boolean needRefresh;
    /**
     * True while track info dialog 2 is open. onPrepareDialog refuses to fill the dialog without
     * it, and onCreate uses it to load the list with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by this screen. It is swapped for the service's own instance when both are
     * the same playlist, and replaced whenever the playlist manager reports a loaded or expanded
     * list.
     */
    private Playlist playlist;
    private CacheBinding cacheSession;
    /**
     * These cached views are looked up lazily by the setters that use them. onStop clears seekBar
     * and trackTitleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String id passed to AppText.getName when a share text would otherwise be empty. It stays -1
     * here.
     */
    int fallbackLabelId;
    /**
     * Together with pendingTrackIndex, this remembers which menu action and track started a
     * permission round trip, so the request can resume after the settings screen or permission
     * dialog. Both go back to -1 when the request ends or is refused.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType streamType;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast;
    /**
     * baseTint colours the main buttons and time labels. accentTint marks the shuffle and repeat
     * indicators in their inactive state. Both start as the constructor value until
     * applyToolbarColors sets them from the theme or the swatch.
     */
    private int baseTint;
    private int accentTint;
    /**
     * serviceBound is set when the connection arrives. serviceBinding is set when bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate the context menu entries and their handlers. The constructor turns
     * ringtone, notification and alarm off and sharing on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    /**
     * Flipped on every blink tick, so the current time label alternates between hidden and shown.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it.
     * showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. onServiceConnected or
     * refreshAdapter plays it once and resets it to -1.
     */
    private int autoPlayTrack;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Started while our playlist is paused, and stopped by scheduleTitleHide.
     */
    private BlinkController hideTitleHandler;
    /**
     * Reposts itself every second while the service plays, keeping the seek bar and current time
     * moving.
     */
    private Runnable progressUpdater;

    /**
     * Only field defaults and callbacks are set up here. No view exists yet, so each callback
     * looks up its views or checks them for null when it runs.
     */
    public Audio454224() {
        // -1 marks "none" for the fallback label, the pending permission request, the pending track,
        // the display rotation and the auto-play track.
        this.fallbackLabelId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        // STREAM is only a default until onStart reads the player type from PodcastPreferences.
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // The Android colour 0xDFFFFFFF is white with an alpha of 0xDF, that is 223 of 255. It is
        // kept until applyToolbarColors derives real tints.
        this.baseTint = 0xDFFFFFFF;
        this.accentTint = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect this caches the service and refreshes the controls, then makes the activity's
        // list and the service's list agree. Last, it starts any auto-play track that is waiting.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The reference obtained here may still be null, so every following step checks
                // audioService again.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // The controls are refreshed from the service's current state before the lists are
                // reconciled.
                bindPlayerState();
                if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (hideTitleHandler != null) {
                        hideTitleHandler.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service holds no list, or an empty one, so it gets ours without starting
                    // playback; startIndex 0 and auto-play off keep it idle.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending auto-play index takes precedence over startFromBeginning, and both
                    // are cleared. For example, a launch with AutoPlayTrack 3 calls playTrackAt(3)
                    // and sets autoPlayTrack back to -1.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        startFromBeginning = false;
                    }
                    else if (startFromBeginning) {
                        playTrackAt(0);
                        startFromBeginning = false;
                    }
                }
                // The indicators come from the stored preferences rather than from the service, so
                // they match what the user last chose.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps pointing at the old instance until
                // onDestroy.
                serviceBound = false;
            }
        };
        // Connects to AudioCacheService, records that it is bound and hands it two cache
        // filenames. The filename and preload calls depend on the binder having produced a service
        // object.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFilename("audio_cache.dat");
                audioCacheService.preloadCache("Audio454224_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Dropping cacheSession here keeps a disconnected cache from being used through an
                // old session.
                cacheSession = null;
            }
        };
        // Blinks the current time while playback is paused
        this.hideTitleHandler = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until setCurrentTimeText or scheduleTitleHide has looked up the
                // time label.
                if (currentTimeView != null) {
                    int vis;
                    // INVISIBLE keeps the label's
                    // space, so the controls do not shift while it blinks.
                    if (blinkOn) {
                        vis = View.VISIBLE;
                    }
                    else {
                        vis = View.INVISIBLE;
                    }
                    currentTimeView.setVisibility(vis);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Reads the service position on each run. It reposts itself only while isPlaying() is
        // true, so the loop ends by itself on pause or stop and bindPlayerState starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // -1 means the service has no position yet.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            String label = TimeFormatter.format(position);
                            setCurrentTimeText(label);
                        }
                        else {
                            // ProgressBar.setProgress clamps its argument to the range 0 to max,
                            // so -1 shows as an empty bar beside a "0:00" label.
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Posting on the seek bar ties the timer to that view's message queue.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item as "title (year, artist, album)" plus the uri when the
     * item can be shared, wrapped in R.string.listening_to. For example, title "Song", empty year,
     * artist "Band" and album "LP" give "Song (Band, LP)". A null item gives an empty string, so
     * callers can substitute their own fallback.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String year = item.year;
                String artist = item.artist;
                String album = item.album;
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                // Parentheses are added only when at least one of year, artist or album is
                // non-empty, and the separators are arranged so no comma leads or trails.
                if (hasYear || hasArtist || hasAlbum) {
                    title += " (";
                    if (hasYear) {
                        title += year;
                        if (hasArtist) {
                            title += (", " + artist);
                        }
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasAlbum) {
                                title += (", " + album);
                            }
                        }
                        else {
                            if (hasAlbum) {
                                title += album;
                            }
                        }
                    }
                    title += ")";
                }
                // The uri is appended only when hasShareableUri() allows it, separated by one
                // space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                // Without a title the raw uri is used on its own, and here hasShareableUri is not
                // consulted.
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // The wrapper string is applied only to non-empty text, so "nothing to say" stays an empty
        // string.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Stores the request and track so the permission flow can finish later. With storage write
     * permission already granted it sets the sound at once. Otherwise it either explains first
     * through a dialog or asks directly, and onRequestPermissionsResult completes the request with
     * the same id.
     */
    private void requestRingtonePermission(final int requestId, final int trackIndex) {
        this.pendingRequestCode = requestId;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog asks again only on the positive button. It passes
                // pendingRequestCode, which still holds requestId.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio454224.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio454224.this.pendingRequestCode);
                                return;
                            }
                            // The negative button, like the cancel listener below, abandons the
                            // request by resetting both pending fields.
                            default: {
                                Audio454224.this.pendingRequestCode = -1;
                                Audio454224.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio454224.this.pendingRequestCode = -1;
                        Audio454224.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set here; onRequestPermissionsResult reads the track index
            // and then clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestId);
        }
        else {
            // Request ids 1, 2 and 3 select ringtone, notification and alarm. Any other id sets
            // nothing but still clears the pending state.
            switch (requestId) {
                case 1: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAgeMillisec as its
     * max age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter makes PlaylistManagerReceiver expand the list from resources.
     */
    private void loadPlaylist(final long maxAgeMillisec) {
        final Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.action.LOAD", null, this, Audio454224_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454224_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        this.startService(intent);
    }

    /**
     * Fills the dialog strings from an item and its stream metadata. Metadata counts as present
     * only when it is non-null and not the same object as TrackMetadata.empty(). With a song title
     * the dialog title becomes the item title, two line separators, then the song title; for
     * example "Station" and "Tune" give "Station", a blank line, then "Tune".
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcast;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline status (any non-zero status counts as online),
            // current and unique listeners, peak, maximum and bitrate.
            shoutcast = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // for every track.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item at once, so a cancel arriving later finds nothing to cancel. The
     * dialog work is posted through handler, which closes the progress dialog 3 before opening
     * info dialog 2 with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio454224.this.removeDialog(3);
                    Audio454224.this.fillTrackInfo(audioItem, metadata);
                    Audio454224.this.trackInfoScrollY = 0;
                    Audio454224.this.showingTrackInfo = true;
                    Audio454224.this.showDialog(2);
                    Audio454224.this.isNewTrackUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, gets the shuffle icon in accentTint. SHUFFLE keeps the
     * current drawable and changes only the tint, to baseTint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.accentTint;
                    shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    tint = this.baseTint;
                    shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.accentTint;
                    shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, refreshes the
     * indicator, stores the mode and shows toastMsg if it is non-empty. Either list may be null
     * and is then skipped.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no activity list or
                // hasSameOrder returns false, so a list already shuffled just before is not
                // shuffled a second time.
                final boolean reshuffle = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The mode is stored by enum name and read back with valueOf, which throws for a
                // name that is no longer a constant. commit() writes before returning.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon in accentTint, ALL_TRACKS shows it in
     * baseTint, and ONE_TRACK switches to the repeat-one icon in baseTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.accentTint;
                    repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The colorPrimary filter is replaced by the baseTint filter right after it,
                    // so baseTint is the one that shows.
                    repeatIndicator.setColorFilter(tint);
                    tint = this.baseTint;
                    repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.baseTint;
                    repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.accentTint;
                    repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the activity's list, so both agree
     * before the indicator and stored preference are updated.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart through its which argument. Back
     * or a touch outside the dialog reaches only onCancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service is playing this activity's list.
     * View.GONE lets only one of the two buttons take space.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean isPlaying = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            int vis;
            if (isPlaying) {
                vis = View.GONE;
            }
            else {
                vis = View.VISIBLE;
            }
            this.playButton.setVisibility(vis);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            int vis;
            if (isPlaying) {
                vis = View.VISIBLE;
            }
            else {
                vis = View.GONE;
            }
            this.pauseButton.setVisibility(vis);
        }
    }

    // False for the stream whose metadata page last failed to load
    private boolean isNewTrackUrl(final String url) {
        // A null url also yields false. For a live item without a uri, onPrepareDialog then shows
        // the dialog with empty metadata instead of starting a fetch.
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Stores the pending request, then offers the system screen for changing system settings.
     * Request code 50 comes back to onActivityResult, which continues with
     * requestRingtonePermission once canWriteSettings() is true.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // A package: uri opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                        Audio454224.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio454224.this.pendingRequestCode = -1;
                        Audio454224.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio454224.this.pendingRequestCode = -1;
                Audio454224.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded list to the service. If the service already plays an unrelated list
     * (not isSamePlaylist), that list is left alone. Otherwise the new list's current index is pointed at
     * the track being played, and the service's playback state is copied over. If the service has
     * no list yet, the new one is handed over as is.
     */
    private void attachPlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Callers assign this.playlist before calling, so this compares the service's list
                // with the freshly loaded one. When they are equal, only the player state is
                // copied.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's current index is reused when it still names the item
                    // being played. Otherwise the new list is searched for that item, first by
                    // item and then by uri. For example, if the playing item is at index 2 of the
                    // new list, setCurrentIndex(2) follows.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem searchFor = this.audioService.getCurrentItem();
                        if (searchFor != null) {
                            index = playlist.indexOf(searchFor);
                            if (index == -1) {
                                index = playlist.indexOfUri(searchFor.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A result of -1, or any out-of-range index, leaves the new list's current
                    // index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets savePlaybackState store the service's real state under
                // "playerState".
                playlist.playerState = this.audioService.getState();
            }

            // Every path that did not return early hands over the new list, including when the
            // service had none.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(final String message) {
        // Null or empty messages are ignored, so callers can pass an optional text.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * A baseTint of -1 means "take it from the toolbar theme". If the theme has no toolbar_theme
     * attribute, the previous baseTint is kept. Because -1 is also opaque white (0xFFFFFFFF), a
     * pure white swatch takes the theme path too.
     */
    private void applyToolbarColors(final int baseTint) {
        if (baseTint == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.baseTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.baseTint = baseTint;
        }
        this.accentTint = this.baseTint;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // accentTint falls back to baseTint and is replaced by the theme's secondary text
            // colour when a toolbar theme exists.
            this.accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.baseTint);
        }
        ImageView icon = (ImageView) this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.baseTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.baseTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.baseTint);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.baseTint);
        }
        icon = (ImageView) this.findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.baseTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) this.findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.baseTint, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get accentTint here. The next updateShuffleIndicator
        // or updateRepeatIndicator call may switch them to baseTint according to the mode.
        icon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.baseTint);
        }
    }

    /**
     * Checks what SetRingtoneService needs before starting it, and reports the first failure in a
     * long toast. ringtoneType must be 1, 2 or 4, because getRingtoneTypeName throws
     * for any other value.
     */
    private void setAsRingtone(final int audioItemId, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state stops here
        // with a toast.
        if (!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // The index is checked before getItem, so a stale track index from a finished permission
        // round trip gives the "could not get item" toast.
        if (this.playlist.isValidIndex(audioItemId)) {
            item = this.playlist.getItem(audioItemId);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams cannot be stored as a sound file, so they are refused with a toast naming
        // the sound type.
        if (item.type.isLive()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Type 1 (ringtone) is refused when hasTelephony returns false. The context menu
        // hides that item under the same condition.
        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
        // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(serviceIntent);
    }

    private void setTotalTimeText(final String timeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeString);
        }
    }

    /**
     * Makes the index current in the activity's list and, when the adapter yields an item and the
     * service exists, hands the list to the service and starts PLAY for that index. Without a
     * service or item, only the current index changes and nothing plays.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final RecyclerView recyclerView = this.recyclerView;
        // recyclerView is set in onCreate, so this must not be called before it.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping trackTitleView makes bindPlayerState take its "view missing" branch and
            // show the service's now-playing text for the new track.
            this.trackTitleView = null;
            if (this.serviceBound) {
                this.bindPlayerState();
            }
            else {
                this.serviceBinding = true;
                // serviceBinding keeps onStart from binding a
                // second time.
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(final String timeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeString);
        }
    }

    /**
     * Gives "audio_event": the lower-cased activity type plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(typeName);
    }

    /**
     * statusText is recorded even when the view cannot be found, so the title can be restored
     * later from saved state.
     */
    private void setTrackTitle(final String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Builds an empty shell playlist with this screen's path, modes and id, publishes it through
     * setCurrentPlaylist, then asks the manager to expand the four resource arrays into it and
     * save the result. The spinner runs until PlaylistManagerReceiver handles PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio454224_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio454224/playlist_880775_710560_454224";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        // The class name is also the id that onCreate gives a list built directly, so both ways of
        // building yield the same id.
        playlistExpander.id = this.getClass().getName();
        Audio454224_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454224_track_files);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454224_track_titles);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454224_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454224_track_types);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454224_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Points the adapter at the current list, creating the adapter on first use, and scrolls back
     * to the row saved as "listIndex". Then it handles a waiting auto-play. That runs only when
     * the service is stopped, or paused on a different list, so a playing service is never
     * interrupted. For example, autoPlayTrack 2 while the service plays another list is dropped
     * without playing.
     */
    void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() != null) {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        else {
            // The activity serves as click and context-menu listener for each row.
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio454224);
            this.recyclerView.setAdapter(adapter);
        }
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int scrollIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // The waiting track is discarded whether or not it was played.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.startFromBeginning) {
                    return;
                }
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(0);
                }
            }
            this.startFromBeginning = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, while scroll position and player state
        // go to getPreferences().
        return this.getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. valueOf either returns a constant or throws, so
     * the fallback chain below runs only when getPrefs() returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedMode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (savedMode == null) {
            if (this.playlist != null) {
                savedMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                savedMode = this.audioService.getRepeatMode();
            }
            else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedMode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (savedMode == null) {
            if (this.playlist != null) {
                savedMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                savedMode = this.audioService.getShuffleMode();
            }
            else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Saves the first fully visible row and, when a list exists, its player state name and current
     * index, through this activity's own getPreferences file. It runs on every onPause and before
     * a refresh, so a recreated screen returns to the same scroll spot.
     */
    void savePlaybackState() {
        if (this.layoutManager == null) {
            return;
        }
        int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION occurs when no row is fully visible, for example while the list is empty; 0
        // is saved instead.
        if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
        }
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisible);
                if (this.playlist != null) {
                    prefsEditor.putString("playerState", this.playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * True only when the service's list isSamePlaylist as ours. Most updates from the service are
     * acted on only while this holds.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API level 23 (M) there is no separate write-settings permission, so writing is
        // assumed to be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when there is no TelephonyManager, or when the phone type is anything but
     * TelephonyManager.PHONE_TYPE_NONE. Only a device reporting no phone radio gives false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            // The refresh action's icon is replaced by the refresh_progress layout until
            // hideRefreshSpinner clears it.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressRunning = false;
        }
        else {
            // Started once the refresh action exists
            this.progressRunning = true;
        }
    }

    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.progressRunning = false;
    }

    /**
     * Looks up the seek bar again, then either resets the controls to "no track" when the service
     * is not playing our list, or mirrors the service's track, position, duration and play state.
     */
    private void bindPlayerState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // Shows zero times and the "no track" title, stops any blink and redraws the rows so none
        // appears as playing.
        if (this.audioService == null || !this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.scheduleTitleHide();
            final RecyclerView recyclerView = this.recyclerView;
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The seek bar's maximum is the service's duration, so its progress uses the same
                // unit as getCurrentPosition.
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view was dropped, no status exists, or the
                // status is still "no track". Any other text the receiver set stays visible.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                String timeString;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else {
                    this.seekBar.setProgress(0);
                    timeString = "0:00";
                }
                this.setCurrentTimeText(timeString);
                final int duration = this.audioService.getDuration();
                String durationTimeString;
                if (duration != -1) {
                    durationTimeString = TimeFormatter.format(duration);
                }
                else {
                    durationTimeString = "0:00";
                }
                this.setTotalTimeText(durationTimeString);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each call. Only user drags (fromUser) seek, so the
            // progressUpdater's own setProgress calls never trigger a seek. The label follows the
            // drag even when another list plays.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio454224.this.audioService != null) {
                        if (Audio454224.this.isPlayingPlaylist()) {
                            Audio454224.this.audioService.seekTo(progress);
                        }
                        final String timeString = TimeFormatter.format(progress);
                        Audio454224.this.setCurrentTimeText(timeString);
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the list through the manager's static current playlist, then starts SAVE into the
     * same JSON file that loadPlaylist reads. PlaylistManagerReceiver ignores the PLAYLIST_SAVED
     * reply.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.action.SAVE", null, this, Audio454224_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454224_playlist.json");
        Audio454224_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blink and leaves the current time visible. It does nothing until the time label
     * has been looked up.
     */
    void scheduleTitleHide() {
        if (this.hideTitleHandler != null && this.currentTimeView != null) {
            this.hideTitleHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrackAt(trackIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id to name the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and its item id to carry the track index. onContextItemSelected decodes
     * both.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        final AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row's item exists.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed && this.hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio454224_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio454224.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code requestWriteSettingsPermission starts the settings screen with.
        // resultCode is not consulted; canWriteSettings() decides whether the pending request
        // continues into the storage permission step.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators.
     */
    @Override
    public void onClick(final View view) {
        RecyclerView.Adapter adapter = null;
        Playlist.ShuffleMode mode = null;
        String desc = null;

        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands our list to the service and starts the list's current index, or 0 when there
        // is no list. Player type 0 matches the value onStart binds with.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                Audio454224.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent to the service whichever list it is playing.
            if (this.audioService != null) {
                final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // With our list playing, the service moves to the previous track. Otherwise only the
            // local list's index moves back and the rows are redrawn; nothing starts playing.
            if (this.isPlayingPlaylist()) {
                final Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(prevIntent);
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView recyclerView = this.recyclerView;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Mirrors previous: the service advances only while it plays our list, otherwise the
            // local index moves with AdvanceReason.MANUAL.
            if (this.isPlayingPlaylist()) {
                final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(nextIntent);
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView recyclerView2 = this.recyclerView;
                adapter = recyclerView2.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between two modes and names the new state in a toast.
            final Playlist.ShuffleMode currentMode = this.getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                desc = this.getString(R.string.audio_shuffle_is_on);
                this.setShuffleMode(mode, desc);
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                desc = this.getString(R.string.audio_shuffle_is_off);
                this.setShuffleMode(mode, desc);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a
            // stored ALL_TRACKS becomes OFF with the "repeat is off" toast.
            final Playlist.RepeatMode currentMode = this.getRepeatMode();
            Playlist.RepeatMode repeatMode;
            switch (currentMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    desc = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(repeatMode, desc);
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    desc = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(repeatMode, desc);
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    desc = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(repeatMode, desc);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the track index and the group id selects the action. An id of -1 is
     * handed to the superclass unchanged.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: {
                // Setting a sound needs write-settings permission first and then storage
                // permission. Without write-settings permission the settings screen opens and the
                // request resumes in onActivityResult.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, trackIndex);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, trackIndex);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, trackIndex);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            }
            case 4: {
                // Shares the describeTrack text for the chosen row, or the app name wrapped in
                // listening_to when that text is empty. A missing list or item produces a toast
                // and no share.
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String data = this.describeTrack(audioItem);
                            if (data.length() == 0) {
                                data = this.getString(R.string.listening_to, AppText.getName(this, this.fallbackLabelId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", data);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                // Track info stores the item and opens progress dialog 3. onPrepareDialog then
                // starts the fetch that ends in showTrackInfo.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrackAt(trackIndex);
                Audio454224.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause is sent only when the service plays our list and this row is its current
            // track; any other row is ignored but still reported as handled.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    boolean doPause = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (!doPause) {
                        return true;
                    }
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean doStop = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (!doStop) {
                        return true;
                    }
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                return true;
            }
            // Restart seeks the current track to 0 and resets its cached progress. A row that is
            // not current only has its cached progress reset, which needs the cache service. The
            // rows are redrawn only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView recyclerView = this.recyclerView;
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Download-and-play covers only downloadable, non-live items. It builds a PLAY intent
            // for the track, wraps it in a PendingIntent and gives that to the cache service,
            // which can fire it once the file is stored.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem == null) {
                        return true;
                    }
                    if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
                        return true;
                    }
                    // PendingIntents that match in intent and request code are merged by the
                    // system, so IdGenerator supplies a fresh code for each request.
                    final int requestId = IdGenerator.next();

                    final Playlist playlistRef = this.playlist;
                    final String title = audioItem.title;

                    final Intent playIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                    if (playlistRef != null) {
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", playlistRef.id);
                    }
                    playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX", Audio454224_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
                    }
                    // A second PendingIntent carries a load request for this screen's playlist
                    // file, passed along as PLAYLIST_LOAD_INTENT.
                    final Intent pIntent = Audio454224_PlaylistManager.createLoadIntent(this, "Audio454224_playlist.json");
                    final PendingIntent contentIntent = PendingIntent.getService(this, IdGenerator.next(), pIntent, 0);
                    playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT", contentIntent);
                    final PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(cacheIntent);
                        }
                        Audio454224.getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Download-only uses the bound service when available, otherwise a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem == null) {
                        return true;
                    }
                    if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri);
                    }
                    else {
                        final Intent cacheIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem == null) {
                        return true;
                    }
                    this.audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }
            // Delete goes through the bound cache service, otherwise through a DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem == null) {
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteItem(audioItem.uri);
                    }
                    else {
                        final Intent cacheIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                        this.startService(cacheIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Group ids 1 to 4 end here when their flag is off or sharing failed, and the menu item
        // still counts as handled.
        return true;
    }

    /**
     * Inflates the controls, wires the buttons, restores saved dialog and title state, then
     * obtains the playlist. When the manager is idle, an expandable list is loaded through it and
     * any other list is built here from the resource arrays. A busy manager is left to finish and
     * report by broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio454224_activity_title);
        // The control buttons live in the stub's music_controls layout, so it is inflated before
        // any of them are looked up.
        final ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View controlsView = musicControlsStub.inflate();
            if (controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip relayout when adapter contents change without
        // changing its size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        final boolean isConfigChange = savedInstanceState != null;
        boolean trackInfoLoadStarted = false;
        if (isConfigChange) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoLoadStarted = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The launch extras are read only on a fresh start, so a recreated screen does not
        // auto-play again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startFromBeginning = false;
        // Starting another load while the manager is already loading or expanding is avoided; its
        // broadcast will deliver the list.
        if (!Audio454224_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454224_track_types, R.array.Audio454224_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A max age of 0 is passed when track info is open or being fetched, otherwise
                // 86400000 ms, that is 24 hours.
                final long maxAge = (this.showingTrackInfo || trackInfoLoadStarted) ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            }
            else {
                // Lists that need no expansion are built directly from the resource arrays, so the
                // adapter gets its list without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio454224/playlist_880775_710560_454224";
                expander = expander.addTracks(this, R.array.Audio454224_track_files, R.array.Audio454224_track_titles, R.array.Audio454224_track_descriptions, R.array.Audio454224_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // The chained assignment sets playlistExpandable and needRefresh to the same
                // value, so the refresh action appears exactly when the list is expandable.
                this.playlistExpandable = (this.needRefresh = Playlist.isExpandable(this, R.array.Audio454224_track_types, R.array.Audio454224_track_files));
            }
            if (Audio454224_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        final WindowManager wm = (WindowManager) this.getSystemService("window");
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded when the window manager returns a display.
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take its tints from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Managed dialogs
     * are created once and reused, with onPrepareDialog run before each showing, so content is
     * filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio454224.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio454224.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling clears state and removes the dialog only when a task exists.
                        // removeDialog makes the next showDialog(3) build a fresh dialog.
                        if (Audio454224.this.infoTask != null) {
                            Audio454224.this.infoTask.cancel(true);
                            Audio454224.this.infoTask = null;
                            Audio454224.this.pendingItem = null;
                            Audio454224.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Pins the share action when sharing is enabled, otherwise removes it. The refresh action
     * stays only when needRefresh is true, and a spinner deferred earlier is shown now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.showRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * The task is cancelled and references are dropped; unbinding and receiver removal already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            // Prefers the service's now-playing text and item uri whenever the service has a
            // track, even one from another list. Otherwise it describes our current item, and last
            // uses the app name.
            case R.id.share: {
                String data = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String name = this.audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(this.getString(R.string.no_track))) {
                        data = this.getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (data.length() > 0) {
                            data += " ";
                        }
                        data += audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = this.playlist.getCurrentItem();
                    data = this.describeTrack(audioItem);
                }
                if (data.length() == 0) {
                    data = this.getString(R.string.listening_to, AppText.getName(this, this.fallbackLabelId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", data);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // This action only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll and player state are saved before expanding, so refreshAdapter can
            // restore them when the new list arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            // The shuffle entries report handled as false, so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            // Repeat entries apply only when a list exists; otherwise the selection goes to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // An unhandled item returns the superclass's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * State is saved on every pause, the last callback that is sure to run before the process may
     * be killed on older platforms.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        String text = null;
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream info, description) appears only when its text
        // is non-empty. Its heading, divider and text are hidden together with View.GONE.
        if (id == 2) {
            // Filling is skipped when the dialog is not meant to be showing or its view has not
            // been inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title shows R.string.track_has_no_title instead.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                titleTextView.setText(text);
            }
            final View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            final View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            final View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            final View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            final View descriptionLabel = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out its new text;
                        // scrolling at once would be clamped against the old height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio454224.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Runs each time the progress dialog is shown and starts the fetch for pendingItem.
            // Without an item, an error toast replaces the progress dialog.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem == null) {
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorToast(this));
                }
                return;
            }
            // Live streams fetch their metadata with MetadataFetchTask. A url that last failed
            // gets the dialog at once with empty metadata.
            if (audioItem.type.isLive()) {
                final String audioUrl = audioItem.uri;
                if (this.isNewTrackUrl(audioUrl)) {
                    this.pendingItem = audioItem;
                    final MetadataFetchTask.ResultListener metadataCallback = new ShowTrackInfoListener(this, audioItem);
                    final MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                    this.infoTask = task;
                    task.execute(new String[]{audioUrl});
                    return;
                }
                this.showTrackInfo(audioItem, TrackMetadata.empty());
                return;
            }
            this.pendingItem = audioItem;
            // Non-live items share one callback, which receives the result of either the asset
            // task or the stream task.
            final TrackInfoCallback metadataCallback = new Audio454224$17(this, audioItem);
            // Asset items are opened as an AssetFileDescriptor. The playlist folder is prefixed,
            // so folder "f" and uri "t.mp3" open "f/t.mp3".
            if (audioItem.isAsset()) {
                final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataCallback);
                this.infoTask = assetMetadataTask;
                try {
                    String assetName = audioItem.uri;
                    final String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                    if (playlistFolder != null && !"".equals(playlistFolder)) {
                        assetName = playlistFolder + "/" + assetName;
                    }
                    assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.infoTask = null;
                    this.pendingItem = null;
                    if (this.handler != null) {
                        this.handler.post(new ShowTrackInfoFallback(this, audioItem));
                    }
                    return;
                }
            }
            // Every other item has its metadata read from its uri by StreamMetadataTask.
            final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataCallback);
            this.infoTask = streamMetadataTask;
            streamMetadataTask.execute(new String[]{audioItem.uri});
        }
    }

    /**
     * Checks the radio entries that match the stored modes: shuffle off for SEQUENTIAL and on for
     * anything else, repeat off unless ALL_TRACKS or ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        int optionId = 0;
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                optionId = R.id.shuffle_mode_on;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    optionId = R.id.shuffle_mode_off;
                }
                final MenuItem selectedOption = shuffleSubMenu.findItem(optionId);
                if (selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                optionId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        optionId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        optionId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem selectedOption = repeatSubMenu.findItem(optionId);
                if (selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults is empty when the request was interrupted.
                // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4,
                // as in requestRingtonePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable list, an EXPANDED status expands again and a SAVED status reloads
     * with a 24-hour max age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio454224_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the system keeps an object across a configuration change, and cleared again in
        // onPause.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when non-null; onCreate's getParcelable then returns null
        // and no fetch is assumed.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows, so a closed
        // dialog does not save an old offset.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService, registers the service, ringtone and playlist receivers with
     * LocalBroadcastManager, then refreshes the controls. Until the connection arrives,
     * bindPlayerState finds no service and shows "no track".
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Skipped while already bound or binding. BIND_AUTO_CREATE creates
        // AudioService if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only while its field is null, and onStop clears the field, so
        // repeated starts never register twice.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // The receivers are registered before this refresh, so no broadcast is missed between the
        // refresh and registration.
        this.bindPlayerState();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds,
     * unregisters the receivers, stops the blink and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && Audio454224_PlaylistManager.getStatus(this) != PlaylistStatus.SAVING) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A binding still in progress is also released, because bindService registered the
        // connection as soon as it was called.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.scheduleTitleHide();
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int vibrant, final int accent) {
        // -1 means no vibrant swatch, so the controls keep their background.
        if (vibrant != -1) {
            this.toolbarColor = vibrant;
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Brings each cached item's flag and state into line with the files on disk and, when a
     * service exists, with what it is playing. It queues any auto-downloads that are due. It
     * returns whether anything changed, so onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio454224 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean foundItems = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // activePlaylist tells whether the service plays this screen's list; otherwise
                    // the playing item is AudioItem.empty(), which isSameAs compares against.
                    final boolean activePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

                    final AudioItem playingItem;
                    if (activePlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }
                    final int count = this.activity.playlist.size();
                    int pos = 0;
                    while (pos < count && !this.isCancelled()) {
                        final AudioItem audioItem = this.activity.playlist.getItem(pos);
                        if (audioItem == null) {
                            ++pos;
                        }
                        else {
                            final String url = audioItem.uri;
                            final boolean isThisItemPlaying = audioItem.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isItemDownloaded(url)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(url);
                                if (item.cached) {
                                    // An item flagged as cached loses the flag when caching is
                                    // off, it has no file name or its file is missing.
                                    if (!cacheEnabled || this.activity.audioCacheService == null || item.fileName == null || item.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getItemPath(item.fileName)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        foundItems = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(item.fileName)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    foundItems = true;
                                }
                                final CacheItem.CacheState existingState = item.state;
                                // With auto-download on, a queued item is downloaded when it is
                                // downloadable and not live.
                                if (autoDownload && existingState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((existingState == CacheItem.CacheState.PLAYING || existingState == CacheItem.CacheState.STREAMING) && (!activePlaylist || !isThisItemPlaying)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    foundItems = true;
                                }
                            }
                            // The playing item's state is set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused.
                            if (activePlaylist && isThisItemPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    foundItems = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    foundItems = true;
                                }
                            }
                            ++pos;
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    int pos = 0;
                    while (pos < count && !this.isCancelled()) {
                        final AudioItem audioItem = this.activity.playlist.getItem(pos);
                        if (audioItem == null) {
                            ++pos;
                        }
                        else {
                            final String url = audioItem.uri;
                            if (this.activity.audioCacheService.isItemDownloaded(url)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(url);
                                if (item.cached) {
                                    if (!cacheEnabled || this.activity.audioCacheService == null || item.fileName == null || item.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getItemPath(item.fileName)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        foundItems = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.audioCacheService.getItemPath(item.fileName)).exists()) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    foundItems = true;
                                }
                            }
                            ++pos;
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }

            return new Boolean(foundItems);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final boolean itemsChanged = (boolean) ((Boolean) result);
            // onPostExecute runs on the UI thread, so the adapter can be notified directly. A
            // cancelled task or an unchanged pass redraws nothing.
            if (!this.isCancelled() && itemsChanged && this.activity.recyclerView != null) {
                final RecyclerView recyclerView = this.activity.recyclerView;
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Handles the playlist manager's broadcasts. A load or expansion installs the new list and
     * keeps the stored modes, NOT_LOADED starts an expansion, and the ERROR status ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean alreadyAttached = true;
                // Computed before the list is replaced. It is false when there is no service, or
                // when the service holds a list that isSamePlaylist does not match with the old
                // list.
                if (Audio454224.this.audioService == null || (Audio454224.this.audioService.getPlaylist() != null && !Audio454224.this.audioService.getPlaylist().isSamePlaylist(Audio454224.this.playlist))) {
                    alreadyAttached = false;
                }
                final Playlist.RepeatMode savedRepeatMode = Audio454224.this.getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio454224.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio454224_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio454224.this.playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file holds, so the user's last
                    // choice wins.
                    Audio454224.this.playlist.repeatMode = savedRepeatMode;
                    Audio454224.this.playlist.shuffleMode = savedShuffleMode;
                    Audio454224.this.attachPlaylist(Audio454224.this.playlist);
                    Audio454224.this.refreshAdapter();
                    Audio454224.this.updateShuffleIndicator(Audio454224.this.getShuffleMode());
                    Audio454224.this.updateRepeatIndicator(Audio454224.this.getRepeatMode());
                    // The loaded list is saved straight back to the same file.
                    Audio454224.this.savePlaylist();
                    // When the service was already on our list, it is given the new instance even
                    // when attachPlaylist returned early.
                    if (alreadyAttached) {
                        Audio454224.this.audioService.setPlaylist(Audio454224.this.playlist);
                        Audio454224.this.audioService.startIndex = 0;
                    }
                    Audio454224.this.bindPlayerState();
                    if (Audio454224.this.audioService != null && Audio454224.this.isPlayingPlaylist() && Audio454224.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio454224.this.hideTitleHandler != null) {
                            Audio454224.this.hideTitleHandler.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is built again from the resource arrays.
                Audio454224.this.expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyAttached = true;
                if (Audio454224.this.audioService == null || (Audio454224.this.audioService.getPlaylist() != null && !Audio454224.this.audioService.getPlaylist().isSamePlaylist(Audio454224.this.playlist))) {
                    alreadyAttached = false;
                }
                final Playlist.RepeatMode savedRepeatMode = Audio454224.this.getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio454224.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio454224_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio454224.this.playlist = expandedPlaylist;
                    Audio454224.this.playlist.repeatMode = savedRepeatMode;
                    Audio454224.this.playlist.shuffleMode = savedShuffleMode;
                    Audio454224.this.attachPlaylist(Audio454224.this.playlist);
                    Audio454224.this.refreshAdapter();
                    Audio454224.this.updateShuffleIndicator(Audio454224.this.getShuffleMode());
                    Audio454224.this.updateRepeatIndicator(Audio454224.this.getRepeatMode());
                    if (alreadyAttached) {
                        Audio454224.this.audioService.setPlaylist(Audio454224.this.playlist);
                        Audio454224.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager produced no list.
                Audio454224.this.hideRefreshSpinner();
            }
            else if (!"com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app880775.Audio454224.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status travels as an enum name; valueOf throws for any other text.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Audio454224.this.hideRefreshSpinner();
                            return;
                        }
                        default:
                            return;
                    }
                }
            }
        }

    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is dropped while the
     * service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String nowPlayingText = null;
            final String action = intent.getAction();
            if (!Audio454224.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name.
                final AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
                switch (currentState) {
                case Playing: {
                    // A full rebind restarts the progress loop, which ended itself when playback
                    // last paused.
                    Audio454224.this.bindPlayerState();
                    Audio454224.this.updatePlayPauseButtons(true);
                    Audio454224.this.scheduleTitleHide();
                    break;
                }
                case Paused: {
                    Audio454224.this.updatePlayPauseButtons(false);
                    if (Audio454224.this.hideTitleHandler != null) {
                        Audio454224.this.hideTitleHandler.start();
                        break;
                    }
                    break;
                }
                // Stopping resets the bar and time and clears the title, unless it already shows
                // "no track".
                case Stopped: {
                    if (Audio454224.this.seekBar == null) {
                        Audio454224.this.seekBar = (SeekBar) Audio454224.this.findViewById(R.id.seekbar);
                    }
                    if (Audio454224.this.seekBar != null) {
                        Audio454224.this.seekBar.setProgress(0);
                    }
                    Audio454224.this.setCurrentTimeText("0:00");
                    Audio454224.this.updatePlayPauseButtons(false);
                    Audio454224.this.scheduleTitleHide();
                    if (Audio454224.this.statusText != null && !Audio454224.this.statusText.equals(Audio454224.this.getString(R.string.no_track))) {
                        Audio454224.this.setTrackTitle("");
                        break;
                    }
                    break;
                }
                // The pause button is shown while preparing, so a tap during buffering can pause.
                case Preparing: {
                    if (Audio454224.this.audioService != null) {
                        Audio454224.this.setTrackTitle(Audio454224.this.audioService.getNowPlayingText());
                    }
                    Audio454224.this.updatePlayPauseButtons(true);
                    Audio454224.this.scheduleTitleHide();
                    if (Audio454224.this.seekBar != null) {
                        Audio454224.this.seekBar.setProgress(0);
                    }
                    Audio454224.this.setCurrentTimeText("0:00");
                    break;
                }
                default:
                    break;
                }
                // Every state change redraws the rows so their playing markers follow.
                final RecyclerView recyclerView = Audio454224.this.recyclerView;
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio454224.this.seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    final int position = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
                    Audio454224.this.seekBar.setProgress(position);
                    final String timeString = TimeFormatter.format(position);
                    Audio454224.this.setCurrentTimeText(timeString);
                }
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                boolean keepValue = true;
                nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". A real text is blanked while the
                // service is stopped and the title shows something other than "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    keepValue = false;
                }
                if (!keepValue) {
                    nowPlayingText = Audio454224.this.getString(R.string.no_track);
                }
                else {
                    if (Audio454224.this.audioService != null && Audio454224.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio454224.this.statusText != null && !Audio454224.this.statusText.equals(Audio454224.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                Audio454224.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    Audio454224.this.setTrackTitle(nowPlayingText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
