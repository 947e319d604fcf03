/*
 * Shows a playlist of audio tracks with transport controls, and plays them through a bound
 * AudioService while AudioCacheService handles downloads and cache state. onCreate builds the
 * views and either builds the playlist straight from resource arrays or asks
 * Audio454209_PlaylistManager to load a saved copy. onStart binds the player and registers three
 * local broadcast receivers, and onStop undoes both. When the player connects, the activity either
 * gives the service its playlist or adopts the service's matching one, and then plays any pending
 * track. Service broadcasts drive the seek bar, title and play/pause buttons, while manager
 * broadcasts replace the playlist. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the local playlist and the service's playlist.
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
import android.support.v7.app.AlertDialog;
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
 * The activity is the click listener for every transport button and for the two callbacks of
 * PlaylistAdapter: a row tap plays that row, and a long press builds a context menu whose group id
 * picks the action later run in onContextItemSelected.
 */
public class Audio454209 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity. Its only use here is isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Passed to AppText.getName when no share text can be built from a track, so the share sheet
     * still gets a "listening to" line.
     */
    int fallbackLabelId;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) parked while a permission or write-settings
     * dialog is open. -1 means nothing is pending. Every dialog exit path resets this and
     * pendingTrackIndex together.
     */
    private int pendingRequestCode;
    /**
     * Adapter position of the track waiting for the permission step. onActivityResult resumes the
     * request only when both this and pendingRequestCode differ from -1.
     */
    private int pendingTrackIndex;

    /**
     * Set to true when the framework retains a non-configuration instance, and cleared again in
     * every onPause.
     */
    private boolean retaining;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * The toolbar's refresh item, or null when the menu has not been built yet or the refresh
     * action was removed. The refresh spinner is drawn as this item's action view.
     */
    private MenuItem refreshItem;
    /**
     * A single Toast reused by showToast, so that quick taps on shuffle or repeat swap the text of
     * the visible toast instead of queueing new ones.
     */
    private Toast toast;
    private int toolbarColor;
    /**
     * Tint for active controls and text. The constructor default is replaced by applyThemeColors.
     */
    private int primaryColor;
    /**
     * Tint for inactive shuffle and repeat indicators. It starts equal to primaryColor and is
     * derived from it by applyThemeColors.
     */
    private int secondaryColor;
    /**
     * True when a spinner was asked for before the options menu existed. onCreateOptionsMenu
     * replays the request, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set only for playlists that can be
     * expanded from resources.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track info dialog (id 2) is open. It is saved in the instance state so the
     * dialog contents and scroll position can be restored.
     */
    boolean showingTrackInfo;
    /**
     * A request to play track 0 once both the playlist and the service are ready. Whoever acts on
     * it clears it.
     */
    private boolean playFirstPending;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved and compared against the no_track string.
     */
    private String statusText;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are the fields shown by the info dialog. They are filled by
     * applyTrackMetadata and saved individually in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. While it is non-null the progress dialog (id 3) is
     * shown, and it is written to saved state so a recreated activity fetches again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata fetch, or null. It is cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * The inflated body of the info dialog. It is looked up by onPrepareDialog to fill fields and
     * by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;

    /**
     * True only between onServiceConnected and unbind or disconnect.
     */
    private boolean serviceBound;
    /**
     * True from the moment bindService is called. onStart checks both flags so it never binds
     * twice, and onStop unbinds when either is set, even if the connection never arrived.
     */
    private boolean serviceBinding;
    private boolean cacheBound;
    /**
     * Null until the player connection arrives. Almost every control checks it and quietly does
     * nothing while it is null.
     */
    private AudioService audioService;
    /**
     * When this is null, download and delete actions fall back to startService intents sent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheBinding cacheHandle;
    /**
     * The playlist being shown. It can be swapped for the service's own instance so both share one
     * current index and player state.
     */
    private Playlist playlist;
    /**
     * Whether the track list can be expanded from resource arrays. If so, the playlist is loaded
     * from and saved to a JSON file through the manager.
     */
    private boolean playlistExpandable;

    /**
     * The constructor leaves ringtone, notification and alarm off and share on. Each flag gates
     * both the context menu entry and its handler.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * whichever of onServiceConnected or refreshPlaylistView runs with both the playlist and the
     * service present, and then reset.
     */
    private int autoPlayTrack;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation;
    /**
     * Controls whether the share action is pinned to the toolbar or removed from the menu.
     */
    private boolean shareMenuVisible;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Phase of the blinking current-time label. Each blink tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Declared volatile, so a write on any thread is seen by later reads on other threads. It is
     * saved and restored with the instance state.
     */
    volatile String lastFailedUrl;

    /**
     * The seek bar and the text views are cached lazily by findViewById. onStop clears the seek
     * bar and title references so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. It is used to run dialog changes from metadata callbacks.
     */
    private final Handler handler;

    /**
     * Connection to AudioService. It reconciles the activity's playlist with the service's
     * playlist, refreshes the controls and plays any pending track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,
                                             IBinder intent) {
            // The binder carries a reference to the service, and get() may give null. The code
            // below checks audioService before every use of it.
            audioService = (AudioService) ((ServiceBinder) intent).serviceRef.get();

            serviceBound = true;
            refreshPlaybackUi();
            // A service paused on this playlist is shown by blinking the current-time label.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // With no playlist in the service, it takes this one. With the same playlist, the
            // activity adopts the service's instance and points the adapter at it, so index and
            // state stay shared. A different playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A launch-intent track beats the play-first request. Both are consumed here so
                // that a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators read the stored modes, which may differ from what the service reported.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName component) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It publishes the service and points it at the activity's
     * cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,
                                             IBinder intent) {
            cacheService = (AudioCacheService) ((ServiceBinder) intent).serviceRef.get();

            cacheBound = true;
            // The current filename is set before preloading, so the preload works against the
            // intended cache file.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.preloadCache("Audio454209_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName component) {
            cacheBound = false;
            // Dropping the cache handle together with the flag means a disconnect leaves no stale
            // handle behind.
            cacheHandle = null;
        }
    };

    /**
     * Sets the defaults the rest of the code relies on: -1 for every pending index and request
     * code, the service flags cleared, and only sharing enabled among the context actions.
     */
    public Audio454209() {
        super();

        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;
        fallbackLabelId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuVisible = true;
        autoPlayTrack = -1;
        lastRotation = -1;
        blinkVisible = false;
        handler = new Handler();
    }

    /**
     * Builds the share text for a track. If the track has a title, artist, album and year are
     * added in brackets: title "Song", artist "Band" and year "1999" with no album give "Song
     * (Band, 1999)". Web URLs then follow after a space. Without a title the uri alone is used,
     * and a null track gives an empty argument. A non-empty result goes through the listening_to
     * format.
     */
    private String describeItem(AudioItem track) {
        String title = "";
        if (track != null) {
            title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String addedInfo = title + " (";
                    if (hasArtist) {
                        addedInfo += artist;
                        if (hasAlbum) {
                            addedInfo += ", " + album;
                        }
                        if (hasYear) {
                            addedInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        addedInfo += album;
                        if (hasYear) {
                            addedInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        addedInfo += year;
                    }
                    title = addedInfo + ")";
                }
                if (track.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
            } else {
                title = "";
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    title = track.uri;
                }
            }
        }
        return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position set by onCreateItemContextMenu, and the group id picks
        // the action. An id of -1 is left to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackEvent = false;
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one pattern. If the app may write system settings, the flow goes
            // on to the storage permission step. Otherwise the user is asked for write-settings
            // access first, and the group number travels on as the request code.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4: {
                // The share text comes from describeItem. When that is empty, the app name from
                // fallbackLabelId is used, so the intent never carries an empty body.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = describeItem(track);
                            if (text.length() == 0) {
                                String name = AppText.getName(this, fallbackLabelId);
                                text = this.getString(R.string.listening_to, name);
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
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
                break;
            }
            // Opens the progress dialog (id 3). onPrepareDialog reads trackInfoItem to choose and
            // start the right metadata fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLive();
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download and then play. A PLAY intent for the service is wrapped in a PendingIntent
            // and handed to the cache, which can fire it when the file is ready. Each
            // PendingIntent gets a new IdGenerator code, so flag 0 does not hand back an earlier
            // matching PendingIntent with stale extras.
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist info = playlist;
                        String title = track.title;
                        Intent intent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                        if (info != null) {
                            intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", info.id);
                        }
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX", Audio454209_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
                        }

                        // Also passes a PendingIntent that asks the manager to load the saved
                        // playlist file.
                        Intent loadIntent = Audio454209_PlaylistManager.createLoadIntent(this, "Audio454209_playlist.json");
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly. Otherwise the same request is
                        // sent as a DOWNLOAD intent with autoplay on and the pending PLAY intent
                        // attached.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri,
                                    false,
                                    true,
                                    autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        trackEvent = true;
                    }
                }
                break;
            }
            // Plain download with autoplay off. Live streams and tracks that are not downloadable
            // are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(index);
                trackEvent = true;
                break;
            }
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track. They also turn off the service's autoplay.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets saved progress to 0. For the current track of the playing playlist the player
            // also seeks to 0. For any other track only the cache record changes, and only if the
            // cache is bound. The list is redrawn when either reset happened.
            case 18: {
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", track.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group reports true, even when its checks made it do nothing.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each branch matches one control id. Play, pause and stop need the service. Prev and next
        // fall back to moving the local cursor when the service is not playing this playlist.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the PLAY intent, so the service starts from
                // this list at its current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, it moves the track. Otherwise only the local
            // cursor moves, and the list is redrawn to show the new current row.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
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
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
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
            // Toggles between SEQUENTIAL and SHUFFLE, using the stored mode and not the playlist
            // field.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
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
                default: {
                    break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        // Teardown runs in this order: save the playlist, cancel the cache task, unbind the
        // player, unregister the receivers, then drop cached views. onStart rebuilds each of
        // these.
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio454209_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also while only binding is under way keeps the connection from landing on a
        // stopped activity.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Restores the time label before the view references are dropped, so it is not left hidden
        // mid-blink.
        resetBlink();
        titleView = null;
        seekBar = null;
        // Clears the spinner and any deferred spinner request.
        stopRefreshSpinner();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause persists the list scroll position and the current track, so
        // refreshPlaylistView can restore them.
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio454209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog's contents and state with the rest of the instance state. onCreate
        // reads them back under the same keys.
        super.onSaveInstanceState(outState);

        // A pending fetch is saved as the track itself, so the recreated activity reopens the
        // progress dialog and fetches again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is open. Otherwise the previously
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved dialog state, reads the launch extras and
        // then obtains the playlist by the path that fits.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454209_activity_title);

        // The music controls are inflated from a stub. NO_ID (-1) as the inflated id keeps the id
        // set in the inflated layout itself.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them. The other
        // buttons only need their click listener.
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

        RecyclerView rView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView = rView;
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter changes.
        rView.setHasFixedSize(true);
        LinearLayoutManager lManager = new LinearLayoutManager(this);
        layoutManager = lManager;
        rView.setLayoutManager(lManager);

        boolean showDialogOnCreate;
        // A saved info dialog or a pending info fetch marks the dialog to be shown again.
        if (savedInstanceState != null) {
            showDialogOnCreate = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showDialogOnCreate;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showDialogOnCreate = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back on screen straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showDialogOnCreate = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not replay the
        // autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle: an expandable playlist is loaded from its JSON file, which may
        // be at most one day old (86400000 ms), or any age of 0 when the info dialog is being
        // restored; a fixed playlist is built directly from resources. While the manager is busy,
        // the flags are computed on first creation only and the spinner shows during expansion.
        if (!Audio454209_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio454209_track_types, R.array.Audio454209_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long age = 86400000;
                if (showingTrackInfo || showDialogOnCreate) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio454209/playlist_880775_710560_454209";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio454209_track_files, R.array.Audio454209_track_titles, R.array.Audio454209_track_descriptions, R.array.Audio454209_track_types);
                // The built playlist takes the stored shuffle and repeat modes and uses the class
                // name as its id, which isSamePlaylist comparisons can then match.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio454209_track_types, R.array.Audio454209_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio454209_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // "window" is the WINDOW_SERVICE name.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the tint from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED broadcast, or with PLAYLIST_NOT_LOADED, which
     * makes the receiver start an expand. maxAge is passed on in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.action.LOAD", null, this, Audio454209_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454209_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. The playlist handed to the
     * manager carries the path, the id and the stored shuffle and repeat modes. The manager is
     * asked to save after expanding, and the spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454209_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio454209/playlist_880775_710560_454209";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = this.getClass().getName();
        // The manager picks up the playlist through a static setter, so it must be set before the
        // EXPAND intent is sent.
        Audio454209_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454209_track_files);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454209_track_titles);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454209_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454209_track_types);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454209_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and then consumes any
     * pending autoplay request.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once. Later calls only swap its playlist, which keeps its
        // listeners.
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454209);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by savePlaybackState. Without it, the list scrolls to 0.
            int top = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        // A pending track plays only when the service is stopped, or paused on another playlist,
        // because && binds tighter than ||. Example: paused on this same playlist means no
        // restart. Without autoPlayTrack and without playFirstPending, the method returns before
        // the flag reset.
        if (playlist != null && audioService != null) {
            boolean same;
            if (autoPlayTrack >= 0) {
                same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    return;
                }
                same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Moves the cursor, then asks the service to play that index. Nothing starts when the adapter
     * has no item there or the service is not connected.
     */
    private void playTrack(int profileIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(profileIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(profileIndex);
        }
        if (item != null && audioService != null) {
            // The service gets this playlist before the PLAY intent, so the index refers to this
            // list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", profileIndex);
            startService(intent);
            // Clearing titleView lets refreshPlaybackUi take the service's now-playing text.
            titleView = null;
            // If the player is not bound, the same intent is used to bind. onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the name used in error toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Holds the stored PLAYLIST_MODE and REPEAT_MODE settings, apart from the preferences that
     * hold the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF. valueOf throws on a stored name that is not an enum constant. The
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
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
     * Same pattern as loadRepeatMode: a missing key gives SEQUENTIAL, and the fallbacks apply only
     * without preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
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

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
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
     * Each mode picks an icon and a tint: the repeat-one icon marks ONE_TRACK, and OFF gets the
     * muted secondary tint. The final filter applies the chosen tint in SRC_IN mode, which
     * recolours the icon's opaque pixels.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            }
            case ONE_TRACK: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            }
            case ALL_TRACKS: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            }
            default: {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ringtoneType here is the sound type (1, 2 or 4). The call needs mounted external storage, a
     * playlist and a valid position. Live streams are refused, and ringtones (type 1) also need
     * telephony.
     */
    private void setSoundAs(int position, int ringtoneType) {
        // Each failure ends with a toast: no mounted storage, no playlist, no item at the
        // position, a live stream, or a ringtone on a device without telephony.
        String extState = Environment.getExternalStorageState();
        if ("mounted".equals(extState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String type = getSoundTypeName(ringtoneType);
                        String text = this.getString(R.string.unable_to_set_live_stream, type);
                        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its folder and the type go to SetRingtoneService, which reports
                    // back through RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getSoundTypeName(ringtoneType);
            String text = this.getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name. PHONE_TYPE_NONE marks a device with no voice
        // radio.
        TelephonyManager service = (TelephonyManager) getSystemService("phone");
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. SEQUENTIAL resets the
     * icon and mutes it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            }
            case SHUFFLE: {
                color = primaryColor;
                break;
            }
            default: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The local playlist is shuffled first. The service's playlist is shuffled only when its order
     * differs from the local one. When both are the same instance, the first shuffle already shows
     * in hasSameOrder, so the list is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit() writes synchronously, so an immediate loadShuffleMode already sees the
                // new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, stores it, and
     * shows a toast only when text is given. Menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist accepts as
     * this one. Most controls use it to decide between commanding the service and acting locally.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only while playing this playlist.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The file is looked up by the path the cache service gives for the name. Without the service,
     * or with a null or empty name, the result is false.
     */
    private boolean isCacheFileExisting(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * lastFailedUrl holds the uri of the last live stream whose metadata came back empty. A null url
     * counts as not different.
     */
    private boolean isDifferentFromLast(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Parks the request, then offers the system write-settings screen for this package. The result
     * comes back to onActivityResult with request code 50. Cancel, the negative button and any
     * other button clear the parked request.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * With real metadata, the title becomes the track title, a blank line and the song. Example:
     * "Radio" playing "Tune" gives "Radio", an empty line, then "Tune". The listener, peak, max
     * and bitrate figures follow, with status 0 read as offline. Empty metadata is detected by
     * reference to TrackMetadata.empty(). Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + line + line + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(line)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(line)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(line)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The fetch fields are cleared first, so saved state will not restart the fetch. The dialog
     * swap is posted through the handler: the progress dialog is removed and then the info dialog
     * is shown with a scroll offset of 0.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    // Keeps the playing position when the service already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist pendingPlaylist) {
        if (audioService != null && pendingPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // When the service holds the very same playlist object, no index work is needed.
                // Another playlist that isSamePlaylist rejects is left alone, and the method
                // returns before handing anything over.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(pendingPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item
                    // actually playing. Otherwise the playing item is searched for in the new
                    // list, by item and then by uri. Example: the playing track moved from index 2
                    // to 4 after an expand, so the new list's cursor is set to 4.
                    int srcIndex = audioPlaylist.getCurrentIndex();
                    if (srcIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(srcIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            srcIndex = pendingPlaylist.indexOf(playingItem);
                            if (srcIndex == -1) {
                                srcIndex = pendingPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            srcIndex = -1;
                        }
                    }
                    if (pendingPlaylist.isValidIndex(srcIndex)) {
                        pendingPlaylist.setCurrentIndex(srcIndex);
                    }
                }
                // The player state is copied over, so the UI reads it from the playlist the
                // service now holds.
                pendingPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(pendingPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Without a menu item the spinner cannot be drawn yet, so the request is stored for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean wait = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            wait = true;
        }
        startProgressWhenReady = wait;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the bar and the time label back to zero, for example after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again each time, because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrent = audioService != null && isPlayingCurrentPlaylist();
            // When the service is not playing this playlist, every control is reset to an idle
            // state showing no_track, and the list is redrawn so no row stays marked as current.
            if (!playingCurrent) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's now-playing text replaces the title only when there is no
                    // title view yet, no saved text, or the text is no_track, so an error message
                    // already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track))) {
                        String desc = audioService.getNowPlayingText();
                        setTrackTitle(desc);
                    }
                    String currentTimeText = "0:00";
                    // A position of -1 means unknown, and is shown as 0:00.
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentTimeText = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeText);
                    String totalTimeText = "0:00";
                    int total = audioService.getDuration();
                    if (total != -1) {
                        totalTimeText = TimeFormatter.format(total);
                    }
                    setTotalTime(totalTimeText);
                    // The progress updater is scheduled only while playing. It reschedules itself
                    // and stops by itself once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // A drag always moves the time label, but it seeks only when the service
                        // is playing this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are stored next to the list
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent
     * starts. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.action.SAVE", null, this, Audio454209_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454209_playlist.json");
        Audio454209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stops the blinking and makes the label visible, so a stop never leaves the time hidden
     * mid-blink.
     */
    void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any metadata fetch and drops the player reference. Unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding uses a START intent with auto-create, so the service exists even before anything
        // plays. The connection callback does the rest.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if absent, so a repeated onStart registers
        // nothing twice. onStop unregisters them and sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The controls are drawn from whatever the service reports before any broadcast arrives.
        refreshPlaybackUi();
    }

    /**
     * Runs every 1000 ms while the service plays, moving the bar and the label. It stops
     * rescheduling once playback is no longer playing. -1 is shown as 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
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
     * Each tick flips the current-time label between visible and invisible. resetBlink restores it
     * to visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate wait shown during a fetch.
        // onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the info dialog in either way clears the flag, so a
                                // recreated activity does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one.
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
            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded here. An EXPANDED status from the manager starts
        // a new expand. A SAVED status reloads the file with the same one-day age limit used by
        // onCreate.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio454209_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        // A background colour of -1 means none was supplied, and the controls keep their current
        // background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * -1 asks for the toolbar theme's primary text colour. If the theme attribute does not
     * resolve, primaryColor keeps its old value. secondaryColor is then derived from primaryColor,
     * and the two tints are spread over every control: secondary for shuffle and repeat, primary
     * for the rest.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        currentTime = (TextView) findViewById(R.id.time_total);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each block (artist, album, year, shoutcast, description) shows its heading, line and
        // text only when the matching field is non-empty, and hides all three otherwise.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle = trackInfoTitle;
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView viewDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (viewDescriptionText != null) {
                        viewDescriptionText.setText(trackInfoDescription);
                        viewDescriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through post, because a
                        // scroll before the text is measured would be clamped.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (viewDescriptionText != null) {
                        viewDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are fetched only when their uri differs from lastFailedUrl. A
                // repeat of that uri shows empty metadata at once.
                if (item.type.isLive()) {
                    if (isDifferentFromLast(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio454209$16(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback listener = new Audio454209$17(this, item);
                // Bundled assets are read through a file descriptor. Example: folder "music" and
                // uri "a.mp3" open "music/a.mp3", while an empty folder opens "a.mp3". An open
                // failure clears the fetch state and posts a handler callback.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String relPath = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + relPath : relPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio454209$18(this, item));
                        }
                        return;
                    }
                }
                // Anything else is fetched from its uri by the stream task.
                StreamMetadataTask strTask = new StreamMetadataTask(listener);
                trackInfoTask = strTask;
                strTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to describe, a handler callback is posted instead.
            if (handler != null) {
                handler.post(new Audio454209$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked submenu entries mirror the stored modes, so the menu always matches
                // the indicators.
                MenuItem checked = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon, or removed when hidden.
        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner asked for before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Each menu id is handled here first. Anything left unhandled falls through to the
            // base class.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // A refresh saves the list position, then rebuilds the playlist from resources.
            case R.id.refresh: {
                savePlaybackState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist. Without one they are reported unhandled and reach
            // the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // The text is built from the service's now-playing text when it has a track, plus
                // the item's uri when shareable. Otherwise it comes from the current playlist
                // item. As a last resort the app name is used.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String name = AppText.getName(this, fallbackLabelId);
                    text = this.getString(R.string.listening_to, name);
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode and still report false, so the base class also
            // receives them.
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
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Parks the request and checks storage permission. If the rationale should be shown, a confirm
     * dialog asks first. Otherwise the system prompt is requested with the group number as its
     * code. With the permission already held, the group is mapped to a RingtoneManager type, the
     * sound is set at once and the parked request is cleared.
     */
    private void requestRingtoneSet(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        final String capability = "android.permission.WRITE_EXTERNAL_STORAGE";
        int state = android.support.v4.content.ContextCompat.checkSelfPermission(this, capability);
        if (state != PackageManager.PERMISSION_GRANTED) {
            boolean showing = ActivityCompat.shouldShowRequestPermissionRationale(this, capability);
            if (showing) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio454209.this, new String[]{
                                        capability}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClick, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{capability}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setSoundAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSoundAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSoundAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group that asked for the permission: 1 is ringtone, 2 is
        // notification and 3 is alarm. setSoundAs takes the sound type instead, so group 3 becomes
        // type 4. pendingTrackIndex holds the track position parked by requestRingtoneSet, not a
        // type.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The parked request is cleared whatever the result, so a later result cannot reuse it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ignores null or empty text, and reuses the single toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Below Android M, write access to system settings is not granted at runtime, so it is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen. If access is now granted, the
        // parked request resumes with the storage permission step. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as the -1 that RecyclerView uses for no position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        // Each entry uses the adapter position as its item id and the action as its group. Info
        // (6) is offered only when the item exists. Ringtone (1) also needs telephony.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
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
     * Reacts to the manager's results. A loaded or expanded playlist replaces the current one, a
     * failed load starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needUpdate is computed before the playlist is replaced. It is true when the
                // service exists and holds no playlist, or holds one matching the old local
                // playlist.
                boolean needUpdate = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needUpdate = false;
                }
                // Stored modes override those read from the file, and the playlist is then synced
                // with the service, shown, and saved back.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio454209_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }
            if ("com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except that nothing is saved here, because the expand
                // request already asked the manager to save, and the spinner stops.
                boolean needUpdate = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needUpdate = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio454209_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (needUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app880775.Audio454209.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws when the status is not a PlaylistStatus name. Only
                // ERROR_EXPANDING changes the UI, by stopping the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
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

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state extra.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    // Preparing already shows pause and a zeroed bar, so the controls respond
                    // before the track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stop clears the title unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(Audio454209.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After every state change the list is redrawn, so row state markers follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped with a title already set, the new text
                // is replaced by an empty string.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. TRACK_CHANGED is matched by the filter but
                // changes nothing here.
                String msg = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background reconciliation between the playlist and the cache records. The activity field
     * must be set before execute, because it is read without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio454209 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Without both a playlist and a bound cache service, the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The playing item is looked up only when the service plays this playlist.
                    // Otherwise an empty item is used, which matches no row.
                    boolean playlistCurrent = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    boolean updated = false;
                    int itemCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled. Rows reached before that
                    // keep their updates.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);

                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem itemCacheState = activity.cacheService.getItem(uri);
                                // Cached items lose the flag when auto-save is off or the file is
                                // gone. Downloaded items become cached when auto-save is on and the
                                // file exists; otherwise they fall back to NONE.
                                if (itemCacheState.cached) {
                                    if (!cacheEnabled
                                            || !activity.isCacheFileExisting(itemCacheState.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (itemCacheState.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled
                                            && activity.isCacheFileExisting(itemCacheState.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state read before any flag change drives the queue and
                                // stale-play handling. Example: with auto-download on, a QUEUED
                                // downloadable row is downloaded. A row marked PLAYING that is not
                                // the current track becomes STOPPED.
                                CacheItem.CacheState upstreamState = itemCacheState.state;

                                if (autoDownload
                                        && upstreamState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((upstreamState == CacheItem.CacheState.PLAYING
                                        || upstreamState == CacheItem.CacheState.STREAMING)
                                        && (!playlistCurrent || !isPlaying)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's state is written every pass: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other player state
                            // skips the row through continue.
                            if (playlistCurrent && isPlaying) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, playingState);
                                updated = true;
                            }
                        }
                    }
                    result = updated;
                } else {
                    // Without a player, only the cached and downloaded flags are reconciled, by the
                    // same rules as above.
                    boolean updated = false;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem itemCacheState = activity.cacheService.getItem(uri);
                                if (itemCacheState.cached) {
                                    if (cacheEnabled
                                            && activity.isCacheFileExisting(itemCacheState.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else if (itemCacheState.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else if (cacheEnabled
                                        && activity.isCacheFileExisting(itemCacheState.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                    result = updated;
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean changed = (Boolean) value;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
