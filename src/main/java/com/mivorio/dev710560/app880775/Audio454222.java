/*
 * Shows one screen's audio playlist in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and sends playback commands to AudioService as started-service
 * intents. The activity binds to that service in onStart and unbinds in onStop; playerConnection
 * and AudioServiceReceiver keep the controls in step, acting only while the service holds a
 * playlist that isSamePlaylist matches. The playlist is built straight from resource arrays or
 * comes from Audio454222_PlaylistManager, which answers load, expand and save requests through
 * PlaylistManagerReceiver. Shuffle and repeat choices are stored in shared preferences and
 * override the playlist's own values.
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
 * Displays a list of audio tracks with playback controls.
 */
public class Audio454222 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Playlist storage
    private static final String PLAYLIST_FILE_NAME = "Audio454222_playlist.json";
    /**
     * Passed as the expander path both when onCreate builds a fixed playlist and when
     * expandPlaylist registers a playlist with the manager, so both routes give the playlist the
     * same path.
     */
    private static final String PLAYLIST_KEY = "Audio454222/playlist_880775_710560_454222";

    // Settings
    private static final String SETTINGS_PREFIX = "com.mivorio.dev710560.app880775.AudioActivity";
    /**
     * Keys in the getPrefs() store. Each holds an enum constant's name(), read back with valueOf
     * in getRepeatMode and getShuffleMode, so renaming a RepeatMode or ShuffleMode constant makes
     * an old stored value throw IllegalArgumentException.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These three keys go to the activity-private getPreferences store, not the SETTINGS_PREFIX
     * store used for the two mode keys; savePlaylistState writes them and refreshList reads
     * LIST_INDEX_KEY back to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Audio service broadcasts, actions and extras
    private static final String STATE_CHANGED = "com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED";
    /**
     * With STATE_CHANGED above, this action and the next three make up the five actions in the
     * filter AudioServiceReceiver is registered with in onStart; the EXTRA_ keys below name the
     * values those broadcasts and the play intents carry.
     */
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.mivorio.dev710560.app880775.broadcast.ERROR";
    /**
     * ACTION_START is used only on the bind intent in onStart and ACTION_PLAY only on the
     * download-and-play intent; the other play, pause and stop commands take their action strings
     * from the service's getters.
     */
    private static final String ACTION_START = "com.mivorio.dev710560.app880775.audio.action.START";
    private static final String ACTION_PLAY = "com.mivorio.dev710560.app880775.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev710560.app880775.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev710560.app880775.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev710560.app880775.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev710560.app880775.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app880775.extra.PLAYLIST_ID";
    /**
     * Extras put on the download-and-play intent: the playlist id, the manager's action prefix,
     * the track title and a PendingIntent that starts a load of PLAYLIST_FILE_NAME.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev710560.app880775.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Sent as EXTRA_PLAYER_TYPE on the bind intent, the play-button intent and the
     * download-and-play intent.
     */
    private static final int PLAYER_TYPE_STREAM = 0;

    // Audio cache service actions and extras
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD";
    /**
     * Used only when audioCacheService is null: download, download-and-play and delete then reach
     * AudioCacheService through startService with these extras instead of direct method calls.
     */
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev710560.app880775.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev710560.app880775.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev710560.app880775.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT";

    // Playlist manager actions, broadcasts and extras
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.LOAD";
    /**
     * LOAD is sent with a file name and maximum age, SAVE with a file name after
     * setCurrentPlaylist registers the playlist, and EXPAND with the four resource-array ids, the
     * file name and the save-after flag.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.action.EXPAND";
    /**
     * Results from the manager, handled by PlaylistManagerReceiver; PLAYLIST_ERROR carries
     * EXTRA_STATUS as a PlaylistStatus constant name.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev710560.app880775.Audio454222.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS";

    // Ringtone service actions and extras
    private static final String RINGTONE_SET = "com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET";
    /**
     * SetRingtoneService receives the item, the playlist folder and a RingtoneManager type under
     * the extras below; its result actions are RINGTONE_SET and RINGTONE_ERROR.
     */
    private static final String RINGTONE_ERROR = "com.mivorio.dev710560.app880775.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE";

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; this one is the indeterminate progress dialog shown while a metadata task
     * runs.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids
    private static final int AUDIO_CONTEXT_GROUP_ID_RINGTONE = 1;
    /**
     * A group id says which action a context-menu item performs while its item id carries the
     * track index. The ringtone, notification and alarm ids also serve as permission request
     * codes, which is how onRequestPermissionsResult knows which sound type to set.
     */
    private static final int AUDIO_CONTEXT_GROUP_ID_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_GROUP_ID_ALARM = 3;
    private static final int AUDIO_CONTEXT_GROUP_ID_SHARE = 4;
    private static final int AUDIO_CONTEXT_GROUP_ID_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_CONTEXT_GROUP_ID_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_GROUP_ID_PLAY = 14;
    private static final int AUDIO_CONTEXT_GROUP_ID_RESUME = 15;
    private static final int AUDIO_CONTEXT_GROUP_ID_PAUSE = 16;
    private static final int AUDIO_CONTEXT_GROUP_ID_STOP = 17;
    private static final int AUDIO_CONTEXT_GROUP_ID_RESTART = 18;
    private static final int AUDIO_CONTEXT_GROUP_ID_DELETE_DOWNLOAD = 19;

    // Request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), the maximum playlist age
     * onCreate and onRestart pass to loadPlaylist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static boolean firstStart = true;

    // Used to check whether parent activities can be reached
    private static ActivityHelper parentChecker = new ActivityHelper();

    // Color of the music controls background
    private int toolbarColor;

    // Status text shown as the track title
    private String statusText;

    // Store the audio service in a member variable so we can disconnect
    // from it when this activity terminates.
    private AudioService audioService;

    // Receivers used to get events from services
    private AudioServiceReceiver audioServiceReceiver;

    // Store the audio cache service in a member variable so we can disconnect
    // from it when this activity terminates.
    private boolean cacheBound;
    /**
     * Set only from cacheConnection; its callers check it for null and either fall back to intents
     * or skip the step when it is missing.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receivers exist only between onStart and onStop: onStart creates and registers each one that
     * is null, and onStop unregisters and nulls it, so each is registered at most once at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast manager for event handling
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop; doInBackground checks isCancelled before each playlist
     * item.
     */
    private CacheSyncTask cacheTask;

    // Requested track info
    private View trackInfoView;
    /**
     * Text of the track-info dialog: showTrackInfo fills these, onPrepareDialog copies them into
     * trackInfoView, and onSaveInstanceState with onCreate carries them across recreation so the
     * dialog can be redrawn without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved under "GettingTrackInfo", so a recreated
     * activity counts the dialog as active, and it is cleared when showTrackInfo runs or the fetch
     * is cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running metadata task; cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    MetadataTask currentTask;

    /**
     * URI that isNewFileName compares against before a live-stream fetch; volatile so a read on
     * any thread sees the latest write, and kept in the saved state across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * Whether the track arrays need expanding. It selects file loading over a direct build in
     * onCreate, reload or re-expansion in onRestart, and saving in onStop, and survives recreation
     * in the saved state.
     */
    private boolean playlistExpandable;

    // Whether the first track should start once the playlist is available
    private boolean autoPlayPending;

    // Indicate this activity was retained instead of recreated
    private boolean retainedInstance;

    // The recycler view that shows the track listing
    protected RecyclerView recyclerView;

    // Layout manager used for the recycler view
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, non-null only while the menu keeps it (needRefresh). progressWhenReady
     * remembers a spinner asked for before the menu existed; both flags survive recreation through
     * the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be filled; cleared by its OK button or cancel,
     * checked in onPrepareDialog and saved across recreation.
     */
    boolean showingTrackInfo;

    // The playlist
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheSession;

    // SeekBar visible widgets and associated state information
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView, so the next call looks them up again in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Label id handed to AppText.getName for the share text used when a track yields no text of
     * its own.
     */
    int fallbackLabelId = -1;

    // Permission request waiting for a result
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, carries a sound-setting request through the confirm dialog, the
     * write-settings screen and the permission result; -1 in both means no request is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one already on screen instead
     * of queueing another toast behind it.
     */
    private Toast toast = null;

    // Control tint colors
    private int tintColor = 0xDFFFFFFF;
    /**
     * Both start as the same translucent white; applyTintColor replaces them with theme-derived
     * colors, the inactive one being used for shuffle and repeat when they are off.
     */
    private int inactiveTintColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true when bindService is
     * called, so onStart does not bind a second time while a connection is pending and onStop
     * unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Use these flags to enable ringtone, notification, alarm sound and sharing
    private boolean ringtoneEnabled = false;
    /**
     * Switches for the three sound types in the context menu; onContextItemSelected checks the
     * matching one again before acting.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu keeps the share item and promotes it to the action bar.
     */
    private boolean shareMenuShown = true;

    /**
     * Visibility the blink runnable applies on its next tick; it starts false, so the first tick
     * hides the time.
     */
    private boolean titleBlinkVisible = false;

    // Handler for posting work to the UI thread
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Track to start playing when the activity is launched
    private int autoPlayTrack = -1;

    // Service connections
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Reconciles playlists once the service is reachable: a matching, non-empty service
        // playlist replaces ours so its current index and player state are shown, and an empty or
        // missing one receives ours. A non-empty service playlist that isSamePlaylist rejects is
        // left alone and ours stays local. Pending auto-play then runs, an explicit track taking
        // precedence over track 0.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may return null, which is why the later steps check
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // Already paused on this screen's playlist at connect time: blink the time just as a
            // Paused broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {

                // Get service's current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Reuse service's playlist to retain playing status
                        playlist = servicePlaylist;
                        // The start index is reset and auto play turned off whenever the service
                        // receives this screen's playlist. The same pair follows every hand-over
                        // in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Show the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // Set to current
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra; resetting
                // both markers keeps a later reconnect from starting playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }
            // Indicators follow the stored preferences, not the modes of whichever playlist the
            // service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; bindRequested stays set, so onStart binds again only after
            // onStop has reset both.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at its working file and preloads this screen's own cache
            // file as soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.preloadCache("Audio454222_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache session is dropped together with the binding.
            cacheBound = false;
            cacheSession = null;
        }

    };

    // Blinks the current time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        // Runs on each BlinkController tick: with titleBlinkVisible starting false, tick one hides
        // the time, tick two shows it, and so on until showTitle stops the blinker.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Runnable that updates the display in the background
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Refreshes the seek bar once a second: each run schedules the next only while the
            // service reports playing, so the ticks stop by themselves on pause or stop. A
            // position of -1 means none is known and shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)"; a shareable URI is appended after one space. With no title the URI alone is
     * used, and a null item gives empty text. A non-empty result goes through the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String displayText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasUri;

                // The parenthesised part lists whichever of artist, album and year exist,
                // comma-separated in that order: artist and year give "Song (Band, 1999)", album
                // alone "Song (Album)", year alone "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Only URIs that hasShareableUri accepts are appended, after a space.
                hasUri = item.hasShareableUri();
                if (hasUri) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                displayText = title;
            } else {
                // No title: the URI alone, or empty text when the URI is missing too, which makes
                // the method return "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    displayText = item.uri;
                }
            }
        }
        // Empty text stays empty, so callers can substitute their own fallback.
        return displayText.length() > 0 ? getString(R.string.listening_to, displayText) : "";
    }

    // Asks for storage permission if needed, then sets the track as a sound
    private void checkStoragePermission(int requestCode, int index) {
        // Stored first so the rationale dialog and onRequestPermissionsResult know which sound
        // type and track to set once the user answers.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation first: show it, and only the OK button makes
            // the real request with the stored code; Cancel or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Audio454222.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Direct request; the pending values stay set until onRequestPermissionsResult uses
            // and clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already granted: set the sound now. Codes other than the three sound groups
        // do nothing.
        switch (requestCode) {
            case AUDIO_CONTEXT_GROUP_ID_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_CONTEXT_GROUP_ID_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_CONTEXT_GROUP_ID_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request has been acted on, so both markers return to -1.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE_NAME with the given maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes the receiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent(ACTION_LOAD, null,
                this, Audio454222_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(load);
    }

    /**
     * Receives fetch results from the metadata listeners. The task and pending item are cleared on
     * the calling thread, while all dialog work is posted to handler so it runs on the thread that
     * created the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds it afresh through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newline = System.getProperty("line.separator");
                    // Compared by identity with TrackMetadata.empty(). With real metadata the
                    // title gains the stream's current song after a blank line, e.g. "Radio One",
                    // blank line, "Some Song", and a block of status, listener and bitrate lines
                    // is built.
                    if (info != null && info != TrackMetadata.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 picks the offline string and any other value the online
                        // one; each following line formats one listener or bitrate figure.
                        trackInfoShoutcast = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides those rows; only
                    // title, stream details and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top; onSaveInstanceState records the live
                    // scroll offset later if the activity is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFileName(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other unlisted mode reset the icon and use the inactive tint; SHUFFLE
     * keeps the current icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and, if the service has one, to the service's
     * playlist too; the service copy is reshuffled only when there is no local playlist or
     * hasSameOrder(playlist) is false. The mode is then shown, stored, and announced when toastMsg
     * has text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; getShuffleMode reads it back first, so this choice
                // outranks any mode carried by a playlist loaded later.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain icon active; any other value gets the plain icon inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist field, then redraws the indicator
     * and stores the choice; a null or empty toastMsg shows nothing, which the options-menu
     * callers rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share okListener, so listeners must check which == BUTTON_POSITIVE to tell OK
     * from Cancel; back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Show and hide the pause (now playing) or play (paused) buttons
    private void setPlayPauseVisibility(boolean isPlaying) {
        // The pause button shows only when the service is playing this screen's playlist; while
        // another playlist plays, this screen still offers play.
        boolean nowPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Show the play button only if the track is not currently playing
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the cached copy of a file exists on disk
    private boolean isCacheFilePresent(String fileName) {
        // False without a bound cache service or without a file name; otherwise the file at the
        // service's path for that name must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null URI other than lastFailedUrl. A live stream whose URI equals lastFailedUrl
     * skips the metadata fetch in onPrepareDialog.
     */
    private boolean isNewFileName(String uri) {
        return uri != null && (!uri.equals(lastFailedUrl));
    }

    // Opens the system screen that grants permission to change settings
    private void requestWriteSettings(int requestCode, int index) {
        // Records the pending request, then on OK opens the system write-settings screen for this
        // app's package; onActivityResult resumes the request under REQUEST_WRITE_SETTINGS. Cancel
        // or back clears it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs after the manager replaces the playlist. Nothing is handed over when the service
        // already holds a playlist that neither equals the current one nor isSamePlaylist the new
        // one, so playback of another list keeps going untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the playing track in the new list: the service's index if its item
                    // still matches the service's current item, else the current item found by
                    // indexOf and then indexOfUri. E.g. item B playing at old index 3 and sitting
                    // at index 5 in the new list gives setCurrentIndex(5); an index the new list
                    // rejects leaves its index unchanged.
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem active = audioService.getCurrentItem();
                        if (active != null) {
                            savedIndex = newPlaylist.indexOf(active);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOfUri(active.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // Copies the service's player state onto the new list, also when the service's
                // playlist equals the current one.
                newPlaylist.playerState = audioService.getState();
            }
            // Only startIndex is reset in this hand-over; auto play keeps whatever value the
            // service had.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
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

    // Applies the control tint; -1 takes the color from the toolbar theme
    private void applyTintColor(int color) {
        // -1 asks for the primary text color of the toolbar theme; with no such theme tintColor
        // keeps its old value. The inactive tint is the theme's secondary text color derived from
        // the active tint, or the active tint itself when there is no theme.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        inactiveTintColor = tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), tintColor);
        }
        // Every control takes the active tint except shuffle and repeat, which are reset to the
        // inactive tint; updateShuffleIndicator and updateRepeatIndicator switch them to the
        // active tint when their mode is on.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(tintColor);
        }
    }

    /**
     * Each failed check ends with a long toast naming the problem: mounted external storage, a
     * playlist, a valid item, an on-demand rather than live track, and for ringtones a phone.
     * Passing all starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(final int index, final int type) {

        // Abort if no external media is available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Abort if no playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Abort if invalid item
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Abort if not an on-demand media file
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need telephony; notification and alarm sounds are allowed without it.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start service
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(EXTRA_AUDIO_ITEM, item);
        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        startService(intent);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track locally first, so the list reflects it even without a service. The item is
     * looked up through the adapter; with both an item and a service the playlist is handed over
     * and the play action sent with the index. If the connection was lost the same intent rebinds
     * and onServiceConnected refreshes the controls; otherwise they are refreshed at once.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            actionIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(actionIntent);
            // Makes setTrackTitle look the view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Localised name of a RingtoneManager type for toasts; any other type throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    // Status text (new items) / title text (existing items)
    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing; updateControls and the service
        // receiver compare it with the no_track string to decide whether to overwrite or blank the
        // title.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Registers a bare playlist carrying the stored shuffle and repeat modes with the manager,
     * then sends it the four track resource-array ids, the file name and the save flag. The answer
     * is PLAYLIST_EXPANDED or PLAYLIST_ERROR, and the refresh spinner runs until the receiver
     * hides it.
     */
    private void expandPlaylist() {
        Intent expand = new Intent(ACTION_EXPAND, null,
                getApplicationContext(), Audio454222_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The playlist id is the class name, the same id the fixed playlist gets in onCreate.
        expander.id = getClass().getName();
        Audio454222_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra(EXTRA_FILES_RES_ID, R.array.Audio454222_track_files);
        expand.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio454222_track_titles);
        expand.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio454222_track_descriptions);
        expand.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio454222_track_types);
        expand.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist, then scrolls to the list
     * position savePlaylistState stored.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio454222));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Pending auto-play starts only when the service is stopped, or paused on some other
        // playlist (&& binds tighter than ||). Paused on this same playlist keeps the pause and
        // anything playing is not interrupted, yet the request is consumed either way. Without a
        // service both requests wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean oldEquals = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !oldEquals) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return before autoPlayPending is touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean oldEquals = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !oldEquals) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Store for the shuffle and repeat choices, named by SETTINGS_PREFIX and shared by every
     * method that reads or writes those modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(SETTINGS_PREFIX, Context.MODE_PRIVATE);
    }

    // User-set shuffle and repeat modes are tracked using settings
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins, defaulting to OFF when nothing is stored; the playlist and service
        // fallbacks apply only if the store itself is unavailable. An unknown stored name makes
        // valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored choice with SEQUENTIAL as default, then playlist and
     * service only if the store is unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index, all in the getPreferences store; nothing is written without
     * a layout manager. commit() writes synchronously before returning.
     */
    void savePlaylistState() {

        // Save the list index
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    // Save the player state
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whether it is
     * playing, paused or stopped; most service-facing actions here are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Check write settings permission
    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for this permission, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows progress on the refresh action, or defers it until the action exists
    private void showRefreshAction() {
        // With the menu item present the spinner shows now; otherwise progressWhenReady tells
        // onCreateOptionsMenu to show it when the item is created.
        boolean deferred;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            deferred = false;
        } else {
            deferred = true;
        }
        progressWhenReady = deferred;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears any deferred request, so a menu built later shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    private void updateControls() {

        // The seek bar is looked up on every call so it matches the current layout; without it
        // nothing here runs, not even the reset branch.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when none has been shown or it still reads no_track,
                    // so error or status text set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position yet: bar at 0 and "0:00"; the duration label gets the
                    // same treatment.
                    int pos = audioService.getCurrentPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTime(posText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progressUpdater loop only when playback is running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                });
                setPlayPauseVisibility(audioService.isPlaying());
                return;
            }
            // Service missing or on another playlist: disable and zero the bar, show the play
            // button and no_track, stop any blink and redraw the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTitle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is registered with the manager first, then the save request names the file;
     * PLAYLIST_SAVED or PLAYLIST_ERROR follows.
     */
    private void savePlaylist() {
        Intent save = new Intent(ACTION_SAVE, null,
                this, Audio454222_PlaylistManager.class);
        save.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
        Audio454222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Stops the blinking and shows the current time again
    void showTitle() {
        // Does nothing until the current-time view has been looked up; otherwise stops the blink
        // and leaves the time visible whichever phase it was in.
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int index) {

        // Ignore invalid positions
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Item ids hold the track index and group ids the
     * action, so onContextItemSelected can decode both; the sound types each sit behind their
     * switch, ringtones also needing telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_CONTEXT_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(AUDIO_CONTEXT_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(AUDIO_CONTEXT_GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(AUDIO_CONTEXT_GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(AUDIO_CONTEXT_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454222_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is pending,
     * continue to the storage permission check; otherwise drop the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands over the playlist and plays its current index, or 0 without a playlist.
            // Unlike playTrack it does not rebind, so it acts only when audioService is already
            // set.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    actionIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                    startService(actionIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, announcing the
                // result.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {

                // Each tap moves one step through OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, announcing the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * Dispatches context-menu choices, reading the group id as the action and the item id as the
     * track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An id of -1 does not come from onCreateItemContextMenu and goes to super.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the fetch for pendingItem.
        if (groupId == AUDIO_CONTEXT_GROUP_ID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLive();
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case AUDIO_CONTEXT_GROUP_ID_RINGTONE:
            case AUDIO_CONTEXT_GROUP_ID_NOTIFICATION:
            case AUDIO_CONTEXT_GROUP_ID_ALARM: {
                // The switch for the chosen type is checked again. Write-settings access comes
                // first, then storage permission, then setAsSound; either step may pass through a
                // dialog and resume in onActivityResult or onRequestPermissionsResult.
                boolean enabled = groupId == AUDIO_CONTEXT_GROUP_ID_RINGTONE ? ringtoneEnabled
                        : groupId == AUDIO_CONTEXT_GROUP_ID_NOTIFICATION ? notificationEnabled : alarmEnabled;
                if (enabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(groupId, index);
                    } else {
                        requestWriteSettings(groupId, index);
                    }
                }
                return true;
            }
            case AUDIO_CONTEXT_GROUP_ID_SHARE: {
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // With no text from the item, the share body falls back to the
                            // listening_to text with the app label.
                            String text = buildNowPlayingText(item);
                            String shareBody = text.length() == 0
                                    ? getString(R.string.listening_to, AppText.getName(this, fallbackLabelId)) : text;
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                return true;
            }
            // Download-and-play accepts only downloadable, non-live items. The play request is
            // wrapped in a PendingIntent handed to the cache service with the download, and each
            // PendingIntent gets a fresh IdGenerator request code so it is not matched to an
            // earlier one built from an equal intent.
            case AUDIO_CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    return true;
                }
                AudioItem item = playlist.getItem(index);
                if (item == null || !item.isDownloadable() || item.type.isLive()) {
                    return true;
                }
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;
                Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                if (currentPlaylist != null) {
                    playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                }
                playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio454222_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra(EXTRA_TITLE, title);
                }
                // A second PendingIntent, wrapping the manager's load intent for
                // PLAYLIST_FILE_NAME, travels inside the play intent.
                Intent loadIntent = Audio454222_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Bound cache service: enqueue directly; otherwise start the service with the same
                // URI, the autoplay flag and the PendingIntent as extras.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(item.uri, false, true, service);
                } else {
                    Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, service);
                    startService(downloadIntent);
                }
                // break, unlike the returns of most cases, leads to the analytics calls after the
                // switch; play and resume do the same.
                break;
            }
            case AUDIO_CONTEXT_GROUP_ID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    // Plain download with the same item rules and the same bound-or-intent choice,
                    // but with autoplay off and no play intent.
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            case AUDIO_CONTEXT_GROUP_ID_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case AUDIO_CONTEXT_GROUP_ID_PLAY:
            case AUDIO_CONTEXT_GROUP_ID_RESUME:
                playTrack(index);
                break;
            case AUDIO_CONTEXT_GROUP_ID_PAUSE: {
                // Pause acts only on the row of the track the service is playing from this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case AUDIO_CONTEXT_GROUP_ID_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // On the playing row, seek to 0 and zero the saved progress; on any other row only the
            // saved progress can be zeroed, which needs the cache service. Rows are redrawn only
            // if something changed.
            case AUDIO_CONTEXT_GROUP_ID_RESTART: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case AUDIO_CONTEXT_GROUP_ID_DELETE_DOWNLOAD: {
                // Deletes the cached copy directly when bound, otherwise through the DELETE
                // intent.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, item.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before their buttons are looked up, the
     * recycler and its layout manager exist before refreshList can run, and the tint is applied
     * last, once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454222_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        // Restore the track info state
        boolean trackInfoActive;
        // Recreation: restore the dialog, title and menu state. A pending fetch also counts as the
        // dialog being active, which changes the maximum age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is honoured only on a fresh launch, not when the activity is
        // recreated.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is loading or expanding one, an expandable one is loaded from file, and a fixed
        // one is built straight from the resource arrays.
        if (!Audio454222_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio454222_track_types,
                    R.array.Audio454222_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally a saved playlist up to a day old is accepted; while track info is
                // showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? ONE_DAY_MILLIS : 0L);
            } else {
                // Fixed playlist: built synchronously from the four resource arrays with the
                // stored modes and the class name as id, then shown.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_KEY;
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio454222_track_files,
                        R.array.Audio454222_track_titles,
                        R.array.Audio454222_track_descriptions,
                        R.array.Audio454222_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // Otherwise the manager is producing one. On a fresh start the expandable flags are
            // computed; on recreation they came from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio454222_track_types,
                        R.array.Audio454222_track_files);
            }
            if (Audio454222_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        applyTintColor(-1);
    }

    /**
     * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill;
     * OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears its state; without a
                // running task the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon when shareMenuShown; refresh is kept only
     * when needRefresh, and a spinner deferred by showRefreshAction starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and drops the references to it, the pending item and the
        // service before the base class tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the list position first, then re-expands the playlist from resources.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one the item goes on to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text prefers the service: its now-playing text unless it reads no_track, plus
            // a shareable URI of its current item. With no track in the service the local current
            // item's text is used, and empty text gets the app-label fallback.
            case R.id.share: {
                String shareBody = "";
                if (audioService != null && audioService.hasTrack()) {
                    String mediaTitle = audioService.getNowPlayingText();
                    if (mediaTitle != null &&
                            mediaTitle.length() > 0 &&
                            !mediaTitle.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, mediaTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareBody = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode but leave handled false, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // List position and player state are written on every pause.
        super.onPause();

        // Save the playlist state
        savePlaylistState();

        retainedInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are about to show.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View headingView;
        View lineView;

        switch (id) {

            case DIALOG_TRACK_INFO:

                // A managed dialog can be shown again after recreation; without the flag or the
                // inflated view nothing is filled.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are GONE.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The stored scroll offset is applied in a posted runnable, after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch for pendingItem; the progress dialog stays up until
                // showTrackInfo removes it.
                if (pendingItem != null) {

                    final AudioItem item = pendingItem;
                    // Live streams go to MetadataFetchTask with the URI; on-demand items read
                    // their data from an asset file or from the stream URI.
                    if (item.type.isLive()) {
                        // A live stream whose URI matches lastFailedUrl shows the dialog with empty
                        // metadata instead of fetching.
                        if (isNewFileName(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener listener = new Audio454222$16(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback assetListener = new Audio454222$17(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(assetListener);
                            currentTask = task;
                            try {
                                // Assets sit under the playlist folder when it has one: folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                String assetName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio454222$18(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(assetListener);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio454222$19(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code says which sound type was asked for, while the track index comes from
        // pendingTrackIndex. A denial simply ends the request, and the pending state is cleared
        // for every code.
        switch (requestCode) {
            case AUDIO_CONTEXT_GROUP_ID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_CONTEXT_GROUP_ID_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_CONTEXT_GROUP_ID_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back to an expandable playlist: if the manager's status is EXPANDED, expand
        // again; if SAVED, reload with a day's maximum age; other statuses leave the playlist as
        // it is.
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();

            // Determine whether to expand or reload the current playlist
            PlaylistStatus status = Audio454222_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog's live scroll offset is read here, and only while it is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Stored in playbackMode on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service for playback
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries ACTION_START and the stream player type; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers
        if (audioServiceReceiver == null) {
            // All three receivers are registered with LocalBroadcastManager, so only broadcasts
            // sent through it in this process arrive.
            IntentFilter filter =
                    new IntentFilter(STATE_CHANGED);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(POSITION_CHANGED);
            filter.addAction(TRACK_CHANGED);
            filter.addAction(ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter(PLAYLIST_LOADED);
            playlistFilter.addAction(PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(PLAYLIST_SAVED);
            playlistFilter.addAction(PLAYLIST_EXPANDED);
            playlistFilter.addAction(PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Syncs the controls with the service's current state, since broadcasts sent while this
        // screen was stopped were not received.
        updateControls();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // undoes what onStart set up: the cache task, the binding and the three receivers.
        super.onStop();

        // Save the current playlist for the next time
        if (playlistExpandable && !Audio454222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind to set a new connection next time
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        showTitle();

        // Reset this for next time in case things have changed
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control background alone; textColor goes to applyTintColor, where
     * -1 means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and RINGTONE_ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rcvAction = intent.getAction();
            if (!RINGTONE_SET.equals(rcvAction)) {
                RINGTONE_ERROR.equals(rcvAction);
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED adopt the manager's current playlist with the
     * stored modes, sync it to the service, redraw and refresh the indicators; LOADED also saves,
     * NOT_LOADED starts an expansion, and EXPANDED or an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rcvAction = intent.getAction();
            if (PLAYLIST_LOADED.equals(rcvAction)) {
                // Computed before playlist is replaced, so it tells whether the service held the
                // old playlist or none; only then does the service get the new one below, and it
                // guarantees audioService is non-null there.
                boolean oldEquals = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // The playlist the manager holds now; null leaves everything as it was.
                Playlist loaded = Audio454222_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // Restore user settings
                    playlist.repeatMode = newMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Save so the settings are restored on the next launch
                    savePlaylist();

                    // Tell the service to use it
                    if (oldEquals) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the controls and resumes blinking when the adopted playlist is the
                    // one paused in the service.
                    updateControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(rcvAction)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(rcvAction)) {

                boolean oldEquals = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist expanded = Audio454222_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;

                    // Restore user settings
                    playlist.repeatMode = newMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // Tell the service to use it
                    if (oldEquals) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();

            } else if (PLAYLIST_ERROR.equals(rcvAction)) {

                String loadStatus = intent.getStringExtra(EXTRA_STATUS);
                if (loadStatus != null) {
                    // The status is a PlaylistStatus constant name; only ERROR_EXPANDING stops the
                    // spinner, while load and save errors change nothing on screen.
                    switch (PlaylistStatus.valueOf(loadStatus)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for audio cache broadcasts; they are currently ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Local broadcast receiver which receives status intents from the
     * AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service holds this screen's playlist, so playback
         * of another playlist does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if (STATE_CHANGED.equals(intentAction)) {
                String updateState = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_STREAM);
                // Preparing shows the pause button and zeroes the time before sound starts;
                // Stopped resets the bar and blanks a track title; Playing reloads everything
                // through updateControls, which also restarts the progress ticks; Paused shows
                // play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(updateState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        showTitle();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        showTitle();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayPauseVisibility(true);
                        showTitle();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their display follows the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED.equals(intentAction)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED.equals(intentAction)) {
                // Empty text shows no_track. Non-empty text while the service is stopped blanks
                // the title instead, unless the title already reads no_track, in which case the
                // new text is shown.
                String displayText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                }
                setTrackTitle(displayText);
            } else if (ERROR.equals(intentAction)) {
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of the playlist items up to date
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reconciles cache records with files on disk and with the service's current track on a
         * background thread, reading the activity's fields directly; true means a record changed
         * and the rows need redrawing.
         */
        final Audio454222 activity;

        CacheSyncTask(Audio454222 activity) {
            this.activity = activity;
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, play-state marks are corrected as well as file records.
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = currentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String url = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            // For a downloaded item: a flagged record whose file is gone, or whose
                            // caching is off, is unflagged; an unflagged DOWNLOADED record becomes
                            // flagged if its file exists, otherwise it drops to NONE.
                            if (activity.audioCacheService.isItemDownloaded(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {

                                    // Check if the download is still cached
                                    boolean cached = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Convert from unflagged to flagged if item is cached
                                    boolean cached = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued items start downloading when auto download is on; PLAYING
                                // or STREAMING marks on any item other than the service's current
                                // track become STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !isServiceItem)) {

                                    // Playing and streaming only apply to the service's current track
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state; a stopped service changes nothing and leaves
                            // the changed flag alone.
                            if (currentPlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; items needing no change
                    // continue early so they do not set the changed flag.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String url = item.uri;

                            if (activity.audioCacheService.isItemDownloaded(url)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {

                                    // Check if the download is still cached
                                    boolean cached = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (cached) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);

                                } else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // Convert from unflagged to flagged if item is cached
                                    boolean cached = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only after a run that finished uncancelled, changed something, and still has
            // a list to redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
