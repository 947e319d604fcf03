/*
 * Shows an audio playlist and controls its playback through a bound playback service; all
 * transport commands are intents sent to that service. The playlist is built directly from
 * resource arrays, or, when those arrays call for expansion, a playlist manager service loads or
 * expands it and reports back by local broadcast. The broadcast receivers swap in the new list and
 * hand it to the playback service while keeping that service's current track. The screen learns
 * about playback from service broadcasts and from a once-a-second position poll, and it keeps
 * shuffle and repeat choices in shared preferences. Context-menu actions cover track-info dialogs
 * filled by background metadata tasks, ringtone setting behind a two-step permission flow,
 * sharing, and cache downloads. onStart binds the service and registers the receivers; onStop
 * saves the playlist, unbinds and unregisters, and the next onStart repeats the setup.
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

public class Audio454221 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    static private boolean enabled = true;
    /**
     * Static, so every instance of the activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    static private MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Passed to AppText.getName for share text when an item gives no text.
     */
    int fallbackLabelId = -1;

    /**
     * The request code is a context-menu group (1 ringtone, 2 notification sound, 3 alarm sound),
     * and the request type is the playlist position it applies to. -1 in either means nothing is
     * pending. Both values outlive the trip to the system write-settings screen and the runtime
     * permission prompt, and each path resets them once the request is finished or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until serviceConnection connects and again after onDestroy, so callers check it before
     * use.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. While it is null, the cache actions in
     * onContextItemSelected start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop, so a sync never outlives the visible screen.
     */
    private PlaylistCacheSyncTask cacheTask;

    /**
     * Obtained in onCreate. Each receiver below is created and registered in onStart only while
     * its field is null, and onStop unregisters it and nulls the field so the next onStart
     * registers a fresh one.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace the text shown
     * rather than queueing a new toast each time.
     */
    private Toast toast = null;

    /**
     * State of the track-info dialog. onSaveInstanceState writes these fields and onCreate reads
     * them back, so an open dialog reappears with the same text after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose information is being fetched while the progress dialog is up; non-null means
     * a fetch is pending. It is parcelled across recreation so onPrepareDialog can restart the
     * fetch.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * Compared by hasNewHtml to skip a live-stream fetch for this URL. Declared volatile so a
     * write made on another thread is visible to the main thread.
     */
    volatile String lastFailedUrl;

    protected RecyclerView playlistView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * Reset to false in onCreate. onServiceConnected and refreshPlaylistView consume it and clear
     * it once the first track has been started.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays require the playlist manager to build the list. The flag then
     * decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * The refresh action from the options menu, or null while the menu is absent or the action was
     * removed. Animations swap this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed; onCreateOptionsMenu applies
     * it once the refresh item is available.
     */
    private boolean startProgressPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action. It is set only for playlists that the
     * manager expands.
     */
    private boolean needRefreshAction;
    /**
     * The last title passed to setTrackTitle. It is kept even when the title view cannot be found
     * and is saved across recreation.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * ARGB colours used until applyThemeColors, called at the end of onCreate, sets them from the
     * toolbar theme.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private boolean cacheServiceBound;

    /**
     * serviceBinding is set when bindService is called and cleared only in onStop. onStart
     * therefore won't bind twice, and onStop also unbinds a connection that has not yet arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Flipped on every blink tick, so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so the runnables posted to it run there and
     * can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView runs first with a playlist consumes it once and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private CacheBinding cacheSession;

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The binder carries a reference to the service object, which is read through
        // serviceRef.get(); the code below checks the result for null before using it.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now that the service is known, this fills the seek bar, times, title and buttons, or
            // resets them if the service plays another list.
            updateServiceState();
            // Reconnecting to a paused session of this playlist resumes blinking of the current
            // time label.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Make sure the service uses this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist svc_playlist = audioService.getPlaylist();
                // There are three cases. If the service has no tracks, it takes this playlist. If
                // it holds the same playlist, the activity adopts the service's instance so both
                // share one current index and state, and the adapter is switched to it. If it
                // holds a different playlist, the service is left alone.
                if (svc_playlist == null || svc_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svc_playlist)) {
                    playlist = svc_playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svc_playlist);
                    }
                }
                // A track index from the launching intent takes priority over the generic autoplay
                // of track 0. Both flags are cleared once used, so a later reconnect does not
                // restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed from the stored settings, since the service may have
            // changed its modes while the activity was unbound.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // When connected, the cache service is told which cache file to use and asked to
            // preload this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.preloadCache("Audio454221_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheSession is dropped together with the binding because it belongs to that
            // connection.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time label on and off while paused.
    private BlinkController blinkController = new BlinkController(
            new Runnable() {

                @Override
                public final void run() {
                    // Each run applies the current flag and then inverts it, so successive calls
                    // alternate the label's visibility. Nothing happens until the label view has
                    // been looked up.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // Polls the service position into the seek bar and time label. It reposts itself every
            // 1000 ms only while the service reports playing, so the loop ends on its own once
            // playback stops. A position of -1 means none and the label then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Before API 23 the system-settings permission is granted at install, so true is returned;
     * from API 23 it is a user toggle that Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as phone-capable. Otherwise a device whose phone type
     * is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, gives false, which hides the ringtone menu
     * entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play always hands this activity's playlist to the service first, then sends the
        // service's play action with the playlist's current index (0 when there is no playlist)
        // and player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                startService(intent);

                String action = buildEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track.
            // Otherwise only the local current index moves and the list is redrawn, so the
            // highlighted row changes without any playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Allow moving through the playlist without a service.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors prev. The local fallback advances with reason MANUAL, so the playlist knows
            // the user chose the move.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Allow moving through the playlist without a service.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A two-state toggle; each press persists the new mode and shows a toast naming it.
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                String toastText = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, toastText);
            } else {
                String toastText = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press steps to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            switch (repeatMode) {
                case OFF:
                    String toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                    break;
                case ONE_TRACK:
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                    break;
                case ALL_TRACKS:
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is going away,
        // are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String action = buildEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id tells onContextItemSelected which action was chosen, and the item id
        // carries the playlist position. Group 6 is track info, 1 to 3 are the sound types, and 4
        // is share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the allowed flag and a device with telephony.
            if (ringtoneAllowed && hasPhoneService()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // getItemId carries the playlist position set in onCreateItemContextMenu. -1 is not a
        // position, so it goes to super.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Track info does not fetch anything here. It stores the item and shows the progress
        // dialog, and onPrepareDialog starts the fetch for pendingItem.
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLive();
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Breaking out of this switch still reaches the final return true, so a known group whose
        // preconditions fail counts as handled. Only unknown groups reach super.
        switch (groupId) {
            case 1: {
                // Writing a system sound needs two grants in order: first the write-settings
                // permission, checked here, then external storage. If settings are already
                // writable, the flow goes straight to the storage step; otherwise it starts with
                // the settings dialog. The group id becomes the request code and the position the
                // request type.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorageFor(1, position);
                    } else {
                        requestWriteSettingsFor(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorageFor(2, position);
                    } else {
                        requestWriteSettingsFor(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorageFor(3, position);
                    } else {
                        requestWriteSettingsFor(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // If buildShareText returns an empty string, because the item has
                            // neither a title nor a uri, the text becomes listening_to with the
                            // app name looked up for fallbackLabelId.
                            String title = buildShareText(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Group 11 downloads a track and then plays it. Live items and items that
                    // cannot be downloaded are skipped.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        // The request code identifies the PendingIntent. Taking a fresh value from
                        // IdGenerator keeps this autoplay intent from matching, and so replacing,
                        // an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = trackItem.title;
                        // The PLAY intent that will fire once the download completes. It names the
                        // track position, the playlist id and the manager's action prefix, and it
                        // carries the title only when the title is not empty.
                        Intent playIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio454221_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
                        }
                        // A nested PendingIntent for the manager's load action on the saved
                        // playlist file, so playback can rebuild the list if it is no longer in
                        // memory.
                        Intent loadIntent = Audio454221_PlaylistManager.createLoadIntent(this,
                                "Audio454221_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When bound, the cache service is called directly; otherwise it is
                            // started with a DOWNLOAD intent that carries the same uri, the
                            // autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            String action = buildEventName();
                            String label = getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
                        // Group 12 downloads only; the intent fallback passes AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download works only through the bound cache service. With no
                // binding the case breaks and still reports handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both play the chosen position.
                playTrack(position);
                String action = buildEventName();
                String label = getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop (17) act only when the service plays this playlist and the chosen
                // row is its current track, so a menu on another row cannot pause the track that
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean updatePlaylist = false;
                    // Group 18 restarts a track. For the current track of this playlist in the
                    // service it seeks to 0 and also clears the stored progress. For any other row
                    // only the stored progress is cleared, and that needs the cache service. The
                    // list is redrawn so the rows show the reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updatePlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updatePlaylist = true;
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Group 19 deletes the cached copy: directly when bound, otherwise through
                        // a DELETE intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.mivorio.dev710560.app880775.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsFor. If the
        // grant is now present, the saved code and position continue to the storage-permission
        // step; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestWriteStorageFor(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454221_activity_title);
        // The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
        // from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up once the controls are inflated, and the fields
        // cache them for updatePlayPauseButtons.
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

        // The recycler view is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the dialog and title state written by onSaveInstanceState. A parcelled
            // pendingItem means a track-info fetch was in progress.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay extras are read only on first creation, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is not already loading, the playlist is set up here. An expandable
        // playlist is loaded from the saved file with a maximum age of 86400000 ms (24 × 60 × 60 ×
        // 1000, one day). While a track-info dialog is shown or being fetched, maxAge is 0
        // instead.
        if (!Audio454221_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio454221_track_types, R.array.Audio454221_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Otherwise the list is built straight from the resource arrays with the stored
                // modes, and its id is the activity class name, which identifies it when compared
                // with the service's list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio454221/playlist_880775_710560_454221";
                expander = expander.addTracks(this, R.array.Audio454221_track_files,
                        R.array.Audio454221_track_titles, R.array.Audio454221_track_descriptions,
                        R.array.Audio454221_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading. On first creation the expandable flags are computed
            // again. If it is expanding, the spinner is requested, and it waits for the menu
            // through startProgressPending.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio454221_track_types, R.array.Audio454221_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio454221_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The track-info view is inflated once per dialog creation and kept in trackInfoView,
        // because onPrepareDialog fills it each time the dialog is shown. OK and cancel both clear
        // showingTrackInfo, so the dialog is not restored after recreation.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog gettingDialog = new ProgressDialog(this);
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the fetch and removes the
                                // dialog so the next showDialog builds a fresh one. This happens
                                // only while a task is recorded.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return gettingDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the app bar with its icon, or removed entirely when share
        // is hidden.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for a playlist the manager expands. Its reference is
        // stored for the spinner, and a spinner requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad once the base class decides a delayed load is due.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and drops the item and service references. Unbinding has
        // already been done in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            String action = buildEventName();
            String label = getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            String title = "";
            // The service's title is used unless it is empty or equals the no-track label. The
            // current item's uri is then appended after a space.
            if (audioService != null && audioService.hasTrack()) {
                String audioTitle = audioService.getNowPlayingText();
                if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, audioTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = buildShareText(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are stored whenever the screen leaves the
        // foreground, so refreshPlaylistView can restore the scroll later.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, info text and description) shows its
        // heading, divider and value only when the text is not empty; otherwise all three are set
        // to GONE. An empty title is shown as track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoArtist);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoAlbum);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoYear);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoShoutcast);
                        valueTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setText(trackInfoDescription);
                        valueTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the info dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable runnable = new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueTextView != null) {
                        valueTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch behind the progress dialog. A live item uses the stream-info fetch
            // unless its URL equals lastFailedUrl. An asset item reads tags from the packaged
            // file. Any other item reads them from its stream. Each path ends in a callback that
            // shows the info dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // For a live stream, the fetch is skipped when its URL equals lastFailedUrl, the
                    // last one whose fetch failed. Empty metadata is then shown at once.
                    boolean newHtml = hasNewHtml(item.uri);
                    if (newHtml) {
                        pendingItem = item;
                        TrackLoadCallback callback = new TrackLoadCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio454221$17(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException if the asset cannot be opened as a
                            // descriptor, for example a wrong path. The catch then clears the
                            // fetch state and posts TrackInfoRunnable for the item.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // The dialog was shown with no pending item, for example after a cancel, so the
                // error runnable is posted instead of a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entry that matches the stored shuffle and repeat
        // settings is checked, so the menu reflects changes made with the on-screen buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                int resId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types chosen in requestWriteStorageFor, and
        // pendingRequestType holds the playlist position. A denial does nothing. The pending
        // values are reset after every result, including those passed to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen the manager's status decides the action: EXPANDED runs the
        // expansion again, and SAVED reloads the file with a one-day maximum age. Any other status
        // leaves the playlist as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio454221_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The flag is cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match the ones onCreate reads. The dialog's scroll offset is taken from the
        // live view, so recreation returns to the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running. The START action and player
        // type 0 go into the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers listen only on the local broadcast manager, so they hear broadcasts sent
        // inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Called before the binding connects on a fresh start, audioService may still be null, and
        // the controls then show the idle state until onServiceConnected runs it again.
        updateServiceState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written to its file unless the manager is already saving.
        if (playlistExpandable && !Audio454221_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The service is unbound whether its binding is still pending or has connected.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so later lookups find the current views,
        // and the spinner is stopped because the menu item may not survive.
        resetBlinker();
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the layout, which must provide the views that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int secondaryColor) {
        // -1 means no background colour was supplied. The controls bar then keeps its colour,
        // while the text and icon tints are still refreshed from secondaryColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout;
            if ((layout = (LinearLayout) findViewById(R.id.music_controls)) != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454221_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in a string array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    private String buildShareText(AudioItem item) {
        String text = "";
        // The title is followed by the available details in parentheses. For example, title "Song"
        // with artist "A" and year "2000" gives "Song (A, 2000)"; with only album "B" it gives
        // "Song (B)". A shareable uri is appended after a space. With no title the uri alone is
        // used. The result is wrapped in listening_to, or is empty when nothing is available.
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
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setTrackTitle(String value) {
        // statusText is recorded before the view lookup, so the text survives even when the title
        // view is missing. The view is looked up once and cached.
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        // The view is looked up only while the field is null; onStop does not clear this field.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void updateServiceState() {
        // The seek bar is looked up again on every call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // When the service has a track, the seek bar spans its duration and shows its
                // position. The title is replaced only when the view has not been cached yet or
                // shows nothing or no_track, so an error message set by a broadcast stays. A
                // position or duration of -1 is shown as 0:00.
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track's duration.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String formattedPos;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        formattedPos = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        formattedPos = "0:00";
                    }
                    setCurrentTimeText(formattedPos);

                    int duration = audioService.getDuration();
                    String formattedDuration;
                    if (duration != -1) {
                        formattedDuration = TimeFormatter.format(duration);
                    } else {
                        formattedDuration = "0:00";
                    }
                    setTotalTimeText(formattedDuration);

                    // If playing, update the seek position every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. A drag seeks only when the service plays
                // this playlist, but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    // Only seek when the service plays this activity's playlist.
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String formattedPos = TimeFormatter.format(progress);
                                    setCurrentTimeText(formattedPos);
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // The buttons are set from the service's playing state once the service is known.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this playlist: disable the SeekBar and reset the controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is visible only while playing this activity's playlist; in every other state play
        // is visible. Exactly one of the two buttons shows.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void resetBlinker() {
        // Stops the blinking and forces the label visible, so it is never left hidden halfway
        // through a blink. Nothing happens until the time label has been looked up.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context-menu listener.
        // Later calls only give it the new playlist.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454221);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll row comes from the activity's own preferences (getPreferences), not
        // from the named file used for the mode settings.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }

        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // an active or paused session of this list is never interrupted. The flags are cleared
        // either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(svcPlaylist);
                // && binds tighter than ||. The track plays when the service is stopped, or when it
                // is paused on a different playlist.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void expandPlaylist() {
        // The manager receives a list with the path, modes and id set but no tracks, plus the
        // resource array ids to fill it from and the file to save to afterwards. The spinner runs
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio454221_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio454221/playlist_880775_710560_454221";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.id = getClass().getName();
        Playlist compactPlaylist = expander.build();

        Audio454221_PlaylistManager.setCurrentPlaylist(compactPlaylist);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454221_track_files);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454221_track_titles);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454221_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454221_track_types);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454221_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Both lists are shuffled. The service's list is not shuffled when hasSameOrder says it
            // holds this playlist's tracks.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    needShuffle = !svcPlaylist.hasSameOrder(playlist);
                }
                if (needShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by name with commit, which writes synchronously, so
                // getShuffleModeSetting reads the new value at once.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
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

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The repeat mode goes to the service, the local playlist, the indicator and the
        // REPEAT_MODE preference, in that order.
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int filter;
            // SEQUENTIAL resets the icon and dims it with secondaryColor. SHUFFLE keeps the
            // current drawable and tints it with primaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filter = secondaryColor;
                    break;
                case SHUFFLE:
                    filter = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int filter;
            // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with
            // primaryColor, and OFF is dimmed with secondaryColor.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filter = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filter = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filter = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(filter, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through a static setter on the manager, and the intent
        // carries only the action and file name.
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.action.SAVE", null,
                this, Audio454221_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454221_playlist.json");
        Audio454221_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service already holds a list equal to the activity's playlist, only the playback
        // state is copied. If it holds another playlist identity, nothing changes. Otherwise the
        // service's current index is kept while it still points at the service's current item. If
        // not, the item is searched for in the new list by object, then by uri. For example, index
        // -1 with the current item at position 5 of the new list gives 5. An invalid index leaves
        // the new list's own index.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playerIndex = svcPlaylist.getCurrentIndex();
                    if (playerIndex == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(playerIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            playerIndex = newPlaylist.indexOf(currentTrack);
                            if (playerIndex == -1) {
                                playerIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            playerIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playerIndex)) {
                        newPlaylist.setCurrentIndex(playerIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The service takes the new list whenever it exists, even when it had no playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the adapter lookup, so the local highlight moves even if no
            // service is bound yet.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling titleView makes the next updateServiceState replace the title with the
            // service's now-playing text. If the service is not bound, the play intent doubles as
            // the bind intent.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    private void requestWriteSettingsFor(int requestCode, int requestType) {
        // The dialog's OK button opens the system write-settings screen for this package with
        // request code 50, which onActivityResult picks up. The negative button or a cancel drops
        // the pending request.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dlg, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), okHandler, cancelHandler);
    }

    private void requestWriteStorageFor(int requestCode, int requestType) {
        // While storage permission is missing, this returns with the pending values still set. The
        // request goes either through a rationale dialog or straight to the system, using the
        // ringtone group as request code, and onRequestPermissionsResult finishes the job. With
        // the permission granted, the sound is set at once and the pending values are cleared.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okHandler =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dlg, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio454221.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(requestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(requestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(requestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
        // One listener serves both buttons and tells them apart by the button argument. Dismissing
        // the dialog by back or outside touch goes to cancelHandler.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void setRingtoneFromItem(int pos, int type) {
        // Setting a sound needs mounted external storage and a valid playlist item. Live streams
        // are refused, and a ringtone is refused on a device without telephony. SetRingtoneService
        // receives the item, the playlist folder and the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // Don't allow setting a stream as a ringtone.
                        String label = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // No ringtones on a device without telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage.
            String label = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, label),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types used by this screen are mapped; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    private void startRefreshAnimation() {
        // With the refresh item present, its action view becomes the progress layout. Without it,
        // the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and the playlist exist and the service's list has the
        // same identity as this one, as isSamePlaylist decides.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void applyThemeColors(int color) {
        // -1 means the primary colour is taken from the toolbar theme's primary text colour. If
        // the theme attribute resolves to 0, primaryColor keeps its current value. secondaryColor
        // starts equal to primaryColor and is then derived from the theme. Play, pause, prev, next
        // and the time labels use primaryColor; the shuffle and repeat indicators use
        // secondaryColor.
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), this.primaryColor);
        }

        ImageView playPauseIcon = (ImageView) findViewById(R.id.play);
        if (playPauseIcon != null) {
            playPauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playPauseIcon = (ImageView) findViewById(R.id.pause);
        if (playPauseIcon != null) {
            playPauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }

        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }

        playPauseIcon = (ImageView) findViewById(R.id.prev);
        if (playPauseIcon != null) {
            playPauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playPauseIcon = (ImageView) findViewById(R.id.next);
        if (playPauseIcon != null) {
            playPauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playPauseIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playPauseIcon != null) {
            playPauseIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        playPauseIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (playPauseIcon != null) {
            playPauseIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager reads the saved file, which maxAge limits in milliseconds, and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.action.LOAD", null,
                this, Audio454221_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454221_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (-1), as in an empty list, is
            // stored as 0. The playlist's player state name and current index are saved with it.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the repeat and shuffle settings, separate from the
        // activity-private preferences used for scroll state.
        return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // A missing key gives OFF. valueOf throws for an unknown name rather than returning
            // null, so the fallback chain below runs only when getPrefs returns null.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Same rule as getRepeatModeSetting: SEQUENTIAL by default, and the playlist and
            // service are consulted only without preferences.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Brings the cache states of the playlist items in line with the cache files and the audio service.
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it on a background thread.
         */
        Audio454221 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean listDirty = false;
            // For each item with a downloaded cache entry: a pinned entry whose file is gone, or
            // whose caching is off, loses its pin. An unpinned DOWNLOADED entry becomes pinned if
            // its file exists and is reset to NONE if not. Then the playback statuses are matched
            // against the service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean matchingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another list in the service, the code consults isCurrent only together
                    // with matchingList, so no row of this playlist counts as current.
                    AudioItem currentItem = matchingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    for (int index = 0; index < listSize; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    // Make sure pinned items are in fact downloaded.
                                    boolean itemStreamedAgain = !cacheEnabled ||
                                            activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (itemStreamedAgain) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean streamed = !cacheEnabled ||
                                            activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (streamed) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        // Convert a downloaded file into a pinned item
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    listDirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are downloaded right away,
                                // except live ones and those that cannot be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLive()) {
                                            activity.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this list is set to STOPPED.
                                    if (!matchingList || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        listDirty = true;
                                    }
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (matchingList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    listDirty = true;
                                    activity.audioCacheService
                                            .setItemStatus(url,
                                                    activity.audioService.isStreaming() ?
                                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    listDirty = true;
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; no playback statuses
                    // change.
                    int listSize = activity.playlist.size();
                    for (int index = 0; index < listSize; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // Make sure pinned items are in fact downloaded.
                                    boolean itemStreamedAgain = !cacheEnabled ||
                                            activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (itemStreamedAgain) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        listDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean streamed = !cacheEnabled ||
                                            activity.audioCacheService == null ||
                                            cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (streamed) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        // Convert a downloaded file into a pinned item
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    listDirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(listDirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn on the main thread only when some entry changed and the task was
            // not cancelled.
            if (!isCancelled() && result) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    // True unless the URL is the one last recorded as bad.
    private boolean hasNewHtml(String url) {
        // A null URL gives false, so no fetch starts.
        return url != null && !url.equals(lastFailedUrl);
    }

    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The task state is cleared at once, and the dialog work is posted to the main-thread
        // handler, so callbacks from a worker thread can call this.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable trackUpdater = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String infoText;
                    // Metadata is compared by identity with TrackMetadata.empty(). For real data
                    // the title becomes the item title, two line separators and the song title
                    // when that is not empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String summary = metadata.getSongTitle();
                        String title = item.title;
                        if (summary.length() > 0) {
                            title = title + newLine;
                            title = title + newLine;
                            title = title + summary;
                        }
                        trackInfoTitle = title;
                        // infoText holds five lines: the online or offline status, the current and
                        // unique listeners, the peak listeners, the maximum listeners and the
                        // bitrate. metadata.status counts as online when it is non-zero.
                        infoText = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        infoText = infoText + newLine;
                        infoText = infoText + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        infoText = infoText + newLine;
                        infoText = infoText + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        infoText = infoText + newLine;
                        infoText = infoText + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        infoText = infoText + newLine;
                        infoText = infoText + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        infoText = "";
                    }
                    // Only the title, the trackInfoShoutcast text and the description are filled.
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            };
            handler.post(trackUpdater);
        }
    }

    private static String buildEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String text;
            final String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so a second screen's playback does
            // not disturb these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows the title and the pause button and resets the position. Stopped
                // resets the controls and blanks the title unless it already shows no_track.
                // Playing runs updateServiceState, which also restarts the position poll. Paused
                // shows play and starts blinking. Every state change then redraws the list.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateServiceState();

                        updatePlayPauseButtons(true);

                        resetBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the seek bar and time label to the broadcast position;
                // without the extra the position is 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped the title is blanked,
                // matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                // An error message replaces the track title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed before the swap. It is false with no service or when the
                // service holds a different list; a service with no list counts as the same,
                // because && binds tighter than ||. Any true result therefore has a non-null
                // service. The new list takes the stored modes, goes to the service and the
                // adapter, and is saved to the file.
                boolean isSame = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSame = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio454221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    savePlaylist();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateServiceState();

                    // Restarts blinking when the reload lands on a paused session of this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without saving, since the expand intent asked
                // the manager to save, and the spinner is stopped even when no new list arrives.
                boolean isSame = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isSame = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist newPlaylist = Audio454221_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev710560.app880775.Audio454221.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING has an effect,
                // which is to stop the spinner.
                String error = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

}
