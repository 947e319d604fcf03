/*
 * Drives one audio playlist screen: a RecyclerView of tracks, transport controls, a seek bar and a
 * title, all kept in step with a bound AudioService through local broadcasts. The list is either
 * built at once from resource arrays or obtained from Audio454225_PlaylistManager, which is
 * started by intent, passes lists through its static current playlist and answers by broadcast.
 * Shuffle and repeat modes are stored in shared preferences and read back on every query. Row
 * context menus lead to ringtone setting behind a permission chain, to sharing, to a track-info
 * dialog filled by background tasks, and to cache actions. onStart binds and registers receivers;
 * onStop unbinds and unregisters them.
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev710560.app880775.Playlist.AdvanceReason;
import com.mivorio.dev710560.app880775.Playlist.PlaylistExpander;
import com.mivorio.dev710560.app880775.Playlist.PlaylistSource;
import com.mivorio.dev710560.app880775.Playlist.RepeatMode;
import com.mivorio.dev710560.app880775.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and refreshList passes it to
 * PlaylistAdapter, which calls back into onItemClick for taps and onCreateItemContextMenu for long
 * presses on rows.
 */
public class Audio454225 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created in onCreate; its callbacks are the only code shown that assigns cacheService and
     * cacheBound, so cache work stays disabled or falls back to starting AudioCacheService by
     * intent until it connects.
     */
    private ServiceConnection cacheConnection;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so these updates only reach the screen
     * while it is started. Each branch touches views that may not be looked up yet, which is why
     * most of them go through the lazy setter helpers.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts from a service that is playing some other list are dropped here, so
            // another screen's playback never changes this screen's title, buttons or seek bar.
            // The check fails whenever the service or the playlist is still null.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state extra must hold the exact name of an AudioService.PlaybackState constant;
            // valueOf throws on a null or unknown name, and the switch then never runs.
            if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(sState)) {
                    // Preparing means a new track is starting: the title comes from the service,
                    // the pause button shows, any blinking from a paused state stops, and the
                    // position is reset to the start.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitleText(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop sets seekBar to null, so it is looked up again here before resetting
                    // the position to the start.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A title already showing the no-track string is left alone; any other
                        // title is blanked, so a stopped player does not keep showing the last
                        // track's name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // updatePlayerUi reloads duration, position and title from the service and
                    // starts the one-second progress ticker when the service reports playing.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // While paused, the current-time text blinks; stopTitleBlink in the other
                    // states restores it to visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, since the row for the current track shows
                // the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string; otherwise, when the service
                // is stopped and the title does not already show no-track, the title is blanked to
                // match the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null) {
                    if (playerService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(Audio454225.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if (!"com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is subscribed in onStart but falls
                // through without any action. The error message replaces the title text.
                String msg = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for every track of this playlist with the files on
     * disk and with what the player is doing, off the UI thread, then redraws the list once if any
     * entry changed. The activity field must be assigned before execute, because doInBackground
     * reads it first; onStop cancels the task held in metadataLoadTask.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio454225 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // True when the player service is playing this very playlist; only then can a row be
            // marked as playing, streaming or paused.
            boolean removeFlag;
            Playlist localPlaylist = activity.playlist;
            boolean dataChanged = false;
            if (localPlaylist != null && activity.cacheService != null) {
                // Both cache settings are read once per run, so a change made while the loop runs
                // applies on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    removeFlag = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service is on another list, an empty AudioItem is compared in place
                    // of the current track.
                    AudioItem currentTrack = removeFlag ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    int i = 0;
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop between items rather than mid-update.
                    while (i < len && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameTrack = item.isSameAs(currentTrack);
                            // Tracks the cache service does not know as downloaded are skipped for
                            // the flag and status fixes below.
                            if (activity.cacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached flag is kept only while caching is enabled and the file
                                // named in the entry still exists under the cache path; otherwise
                                // the flag is cleared and the list must be redrawn.
                                if (cacheItem.cached) {
                                    boolean clearFlag = true;
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        clearFlag = false;
                                    }
                                    if (clearFlag) {
                                        activity.cacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry is downloaded only when
                                // the item is downloadable and not a live stream. The state
                                // checked is the one read before the fixes above.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!removeFlag || !sameTrack)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. For example, service on this
                            // list, item 2 current and streaming gives STREAMING and dataChanged
                            // true. In any other state the entry is left as it is.
                            if (removeFlag && sameTrack) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int len = activity.playlist.size();
                    int i = 0;
                    while (i < len && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean clearFlag = true;
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        clearFlag = false;
                                    }
                                    if (clearFlag) {
                                        activity.cacheService.setItemFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localCacheService = activity.cacheService;
            }
            // The result is boxed so onPostExecute on the UI thread can decide whether a redraw is
            // needed.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // No redraw when the task was cancelled, when nothing changed, or when the list view
            // is gone.
            if (!isCancelled() && dataChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE intents this activity
     * starts; the new list itself is read from the manager's static current playlist, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist playerList;
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, against the old list: true when
                // the service has no list yet or holds the same list as this screen, so the new
                // list should become the service's list.
                boolean onCurrent = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from shared preferences, so the user's latest choices override
                // whatever modes the loaded file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                playerList = Audio454225_PlaylistManager.getCurrentPlaylist();
                if (playerList != null) {
                    playlist = playerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service gets the new list with its current track carried over, then the
                    // rows and indicators are redrawn. savePlaylist right after a load rewrites
                    // the file through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (onCurrent) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this list needs the blinking time display restarted,
                    // because updatePlayerUi does not start it.
                    if (playerService != null && isPlayingCurrentPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays;
                // expandPlaylist shows the spinner and the answer comes back as PLAYLIST_EXPANDED
                // or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without savePlaylist because the expand intent
                // already asks the manager to save after expanding. The spinner is hidden even
                // when no list arrived.
                boolean onCurrent = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                playerList = Audio454225_PlaylistManager.getCurrentPlaylist();
                if (playerList != null) {
                    playlist = playerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (onCurrent) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR the status extra must name a
                // PlaylistStatus constant, since valueOf throws otherwise; only an expanding error
                // has visible effect, which is ending the spinner.
                String sStatus = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    switch (PlaylistStatus.valueOf(sStatus)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            return;
                        default:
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

    private static boolean enabledByDefault = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static ActivityHelper themeChecker = new ActivityHelper();
    /**
     * Set when cacheConnection connects; while null, the cache menu actions start
     * AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService cacheService;
    private ServiceConnection playerConnection;
    /**
     * Set in onServiceConnected and cleared in onDestroy; almost every use is guarded by a null
     * check because the bind completes asynchronously after onStart.
     */
    private AudioService playerService;
    private AudioServiceReceiver playerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask metadataLoadTask;
    private View trackInfoView;
    /**
     * scrollY and the track* strings below hold the contents of the track-info dialog, so
     * onPrepareDialog can refill it and onSaveInstanceState can carry it across recreation.
     */
    int scrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while track information for this item is being fetched behind the progress dialog;
     * it is saved as a parcelable, and onCreate treats a restored value as an open dialog.
     */
    AudioItem gettingTrackItem;
    MetadataTask metadataTask;
    /**
     * URL whose live-stream metadata fetch last failed; isNewHtml compares against it. volatile
     * makes a write from another thread visible to later reads on the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * True when the list is built and stored by the playlist manager instead of directly from
     * resource arrays; it turns on loading, expanding, refreshing and saving on stop.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate and consumed by refreshList and onServiceConnected, which start
     * track 0 when it is set.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu shows it
     * once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is saved and restored with
     * the instance state.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheSession;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppText.getName for the share text when no track description is available.
     */
    int fallbackLabelId = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * permissionRequestCode and pendingTrackIndex carry the chosen menu code (1, 2 or 3) and row
     * across the permission dialogs, the system settings screen and their callbacks; -1 in either
     * means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the shown text instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xDF (223 of 255); applyToolbarTheme replaces both values from the
     * theme or the toolbar swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set as soon as bindService
     * is called. onStop unbinds when either is true and clears both, and onStart binds only when
     * both are false, so one connection is active at a time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick; true means the next tick shows the time text.
     */
    private boolean titleBlinkState = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from metadata callbacks run
     * on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it is used once by
     * refreshList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Blinks the current-time text, not the title, by toggling VISIBLE and INVISIBLE;
     * INVISIBLE keeps its space so the controls do not shift.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTimeText, so ticks before that do
            // nothing. Each tick applies the current state and then flips it, so the view
            // alternates between visible and invisible.
            if (currentTimeView != null) {
                TextView textView;
                int visibility;
                if (titleBlinkState) {
                    textView = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Builds the share line for one item: the title with artist, album and year in parentheses,
     * plus the URI when the item says it is shareable. For example title "Intro", artist "Band",
     * album "Live" and no year give "Intro (Band, Live)". Empty or null parts are skipped, and an
     * item without a title is described by its URI alone.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null;
                if (hasArtist) {
                    hasArtist = artist.length() > 0;
                }
                boolean hasAlbum = album != null;
                if (hasAlbum) {
                    hasAlbum = album.length() > 0;
                }
                boolean hasYear = year != null;
                if (hasYear) {
                    hasYear = year.length() > 0;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                result = item.hasShareableUri() ? title.length() > 0 ? title + " " + item.uri : title + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        result = item.uri;
                    }
                }
            }
        }
        // Returns an empty string rather than a formatted one when nothing is known, so callers
        // can test the length and fall back to the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Maps menu codes to ringtone types: 1 ringtone, 2 notification, 3 alarm. The pending values
     * are stored first so the permission callbacks can resume. With storage permission granted the
     * service starts at once and the pending values are cleared; otherwise either a rationale
     * dialog or a direct request follows, and both use the menu code as request code so
     * onRequestPermissionsResult can map it back.
     */
    private void startRingtoneSetting(int rtp, int trackIndex) {
        permissionRequestCode = rtp;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio454225.this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (rtp) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(Audio454225.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // showConfirmDialog gives this listener to both buttons, so the button id is
                    // what tells OK from Cancel here.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio454225.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                            return;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, rtp);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing the maximum age in
     * milliseconds; the answer comes back as a broadcast to PlaylistManagerReceiver. Callers pass
     * 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long expirationAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.action.LOAD", null, this, Audio454225_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454225_playlist.json");
        loadIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * May be called from a metadata callback, so the dialog work is posted to the handler.
     * Clearing metadataTask and gettingTrackItem first means a later cancel of the progress dialog
     * does nothing and onSaveInstanceState no longer saves the fetch.
     */
    void showTrackInfo(final AudioItem info, final TrackMetadata metadata) {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // A reference comparison: the object returned by TrackMetadata.empty() counts
                    // as no metadata, just like null.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // For streams, the song currently playing is appended under the station
                        // title, separated by a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = info.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackTitle = info.title;
                        }
                        // Status nonzero reads as online. The listener counts and bitrate become
                        // one summary line each, shown in the dialog's shoutcast section.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSep + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSep + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSep + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackTitle = info.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = info.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    // Artist, album and year are blanked above so onPrepareDialog hides those
                    // sections; showDialog(2) makes it fill the dialog from these fields.
                    showDialog(2);
                    isNewHtml(info.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value show the plain shuffle icon in the dimmer iconTint; SHUFFLE
     * keeps the current drawable and uses the full iconColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The activity's list and the service's list are both shuffled when shuffle is turned on; the
     * service list is left alone when it already has the same order as the activity's shuffled
     * list. The mode is then written with commit, a synchronous write, under PLAYLIST_MODE, where
     * getShuffleMode reads it back.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (playerService != null) {
            serviceList = playerService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in iconTint; ALL_TRACKS shows it in
     * iconColor; ONE_TRACK switches to the repeat-one icon in iconColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service, the playlist and the indicator get the mode first, then it is committed under
     * REPEAT_MODE so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        // The OK listener is also used for Cancel, so it must branch on the button id; the cancel
        // listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk).setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing this list. GONE
     * lets the two share one slot.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is only shown when the service is playing this list; a playing service on another
        // list leaves the play button visible. The buttons are looked up lazily below.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasCachedFile(String path) {
        // The name stored in a cache entry is turned into a full path by the cache service; no
        // service, a null name or an empty name count as not cached.
        if (cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists()) {
            return true;
        }
        return false;
    }

    private boolean isNewHtml(String url) {
        // True for any non-null URL other than the one whose live metadata fetch last failed;
        // onPrepareDialog uses it to decide whether to fetch again.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * On Android M and later, changing system sounds needs the WRITE_SETTINGS grant, which only
     * the system settings screen can give. OK opens that screen for this package with request code
     * 50, and onActivityResult resumes the pending request from there.
     */
    private void requestWriteSettingsPermission(int rtp, int trackIndex) {
        permissionRequestCode = rtp;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                        Audio454225.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a newly loaded playlist to the player service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and the new list exist. Every hand-over in this
        // activity resets startIndex to 0 right after setPlaylist.
        if (playerService != null && newPlaylist != null) {
            Playlist serviceList = playerService.getPlaylist();
            if (serviceList != null) {
                // The service list is compared with the list this screen held before the new one.
                // When it differs but is the same playlist, the current track is carried over:
                // first by its stored index, then by item, then by URI. For example, if the
                // current item moved from index 3 to index 5 in the new list, indexOf returns 5
                // and the new list starts at 5.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // The service is playing another screen's list, so it is not replaced.
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the list so savePlaylistState can
                // store it.
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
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
     * The view is looked up on first use and kept afterwards.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * -1 means no override: the icon color is the primary text color of the toolbar_theme
     * attribute, or stays as it is when the attribute is missing. The tint is that theme's
     * secondary text color, derived from the icon color. Buttons, title and times get iconColor;
     * shuffle and repeat get iconTint until updateShuffleIndicator and updateRepeatIndicator
     * recolor them by mode.
     */
    private void applyToolbarTheme(int overrideTint) {
        if (overrideTint != -1) {
            this.iconColor = overrideTint;
        } else {
            int iconThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (iconThemeAttr != 0) {
                this.iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, iconThemeAttr));
            }
        }
        this.iconTint = this.iconColor;
        int tintThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tintThemeAttr != 0) {
            this.iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, tintThemeAttr), this.iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.iconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.iconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.iconColor);
        }
    }

    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Checked in order: mounted external storage, a playlist, an item at a valid index, not a
        // live stream, then voice capability. Voice capability only matters for TYPE_RINGTONE, so
        // a device reporting PHONE_TYPE_NONE can still set alarm or notification sounds but gets
        // the wifi-only message for ringtones.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isVoiceCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the ringtone type are the whole
                        // request; SetRingtoneService reports back through broadcasts that
                        // SetRingtoneReceiver receives.
                        intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The playlist's current index moves even when nothing is played. The item comes from the
     * adapter, so trackIndex is an adapter position; with no item or no bound service the call
     * ends there.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startIndex = 0;
            this.playerService.setAutoPlay(false);
            // The intent targets the running service's own class and play action, with the index
            // as TRACK_INDEX. Auto-play is turned off before the explicit play.
            Intent playIntent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Cleared so the next setTrackTitleText looks the title view up again.
            this.trackTitleView = null;
            // If the service is not bound yet, binding with the play intent is requested (with
            // BIND_AUTO_CREATE). The UI then updates in onServiceConnected.
            if (this.serviceBound) {
                updatePlayerUi();
            } else {
                this.bindRequested = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The view is looked up on first use; the blinker and stopTitleBlink work on the same cached
     * view.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this class are named; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is recorded even when the view is missing, because other code compares it
        // with the no-track string and onSaveInstanceState saves it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The manager is given a list with id, path, source and modes but no tracks through its static
     * current playlist, and the intent carries the resource array ids to fill it from. The id is
     * the class name, the same id onCreate gives a list built directly. The spinner shows until
     * PLAYLIST_EXPANDED or an expanding error hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454225_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Audio454225/playlist_880775_710560_454225";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio454225_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454225_track_files);
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454225_track_titles);
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454225_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454225_track_types);
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454225_playlist.json");
        expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, then only has its list swapped, so scroll position and view
        // holders survive a reload.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio454225));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The first visible row saved by savePlaylistState is restored from the activity's own
        // preferences, a file separate from getPrefs.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int pos = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }
        if (this.playlist != null && this.playerService != null) {
            // A requested track, or track 0 for a plain pending auto-play, starts only when the
            // service is stopped or is paused on another list. It never interrupts playback
            // already running, and the request is used up either way.
            if (this.autoPlayTrack >= 0) {
                boolean onCurrent = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                if (this.playerService.isStopped() || (this.playerService.isPaused() && !onCurrent)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            } else if (this.pendingAutoPlay) {
                boolean onCurrent = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                if (this.playerService.isStopped() || (this.playerService.isPaused() && !onCurrent)) {
                    playTrackAt(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // One preference file holds the repeat and shuffle modes; list position and player state
        // go to getPreferences instead.
        return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // The stored name must match a RepeatMode constant or valueOf throws. With a default
            // supplied, the fallbacks below only run when the preference file is null.
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.playerService != null) {
                repeatMode = this.playerService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Same scheme as getRepeatMode: a stored name or SEQUENTIAL, and the playlist or
            // service fallbacks only run when the preference file is null.
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.playerService != null) {
                shuffleMode = this.playerService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    void savePlaylistState() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored as listIndex; NO_POSITION, as with an empty
            // list, stores 0. The list's player state and current index go in the same commit.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and the playlist both exist and the service holds the same
        // playlist; every other case counts as not playing this list.
        return (this.playerService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.playerService.getPlaylist())) ? false : true;
    }

    private boolean canWriteSettings() {
        // Before Android M, WRITE_SETTINGS is granted at install time, so only M and later ask
        // Settings.System.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as capable; PHONE_TYPE_NONE does not.
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner() {
        // Without the refresh menu item the request is only remembered, and onCreateOptionsMenu
        // calls this again once the item exists.
        boolean pending = false;
        if (this.refreshMenuItem == null) {
            pending = true;
        } else {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
        this.progressPending = pending;
    }

    private void hideRefreshSpinner() {
        // Clears a remembered request too, so a spinner asked for before the menu existed does not
        // appear later.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    private void updatePlayerUi() {
        // Looked up again on every call, since onStop sets it to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Not playing this list: the bar is disabled, the times and title reset to the idle
            // state, any blinking stops and the rows are redrawn.
            if (this.playerService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String timeText;
                this.seekBar.setEnabled(true);
                if (this.playerService.hasTrack()) {
                    // The bar's range is the track duration, the same unit used for seeking and
                    // for position broadcasts.
                    this.seekBar.setMax(this.playerService.getDuration());
                    // The service's title only replaces a missing or no-track title, so a title
                    // set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(this.playerService.getNowPlayingText());
                    }
                    int pos = this.playerService.getCurrentPosition();
                    // -1 from the service means no position, shown as the start.
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    pos = this.playerService.getDuration();
                    if (pos != -1) {
                        timeText = TimeFormatter.format(pos);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // Progress is refreshed once a second while playing; progressUpdater
                    // reschedules itself.
                    if (this.playerService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on each call. Only user drags seek, and only while
                // the service still plays this list; the time text follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(this.playerService.isPlaying());
            }
        }
    }

    /**
     * Runs on the seek bar's message queue every 1000 ms and stops rescheduling itself once the
     * service is no longer playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null && seekBar != null) {
                String time;
                int pos = playerService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(pos);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The list is handed to the manager through its static current playlist before the SAVE intent
     * starts, because the intent only carries the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.action.SAVE", null, this, Audio454225_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454225_playlist.json");
        Audio454225_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    void stopTitleBlink() {
        // Stopping the blinker could leave the time hidden mid-blink, so it is forced visible.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row, which
        // onContextItemSelected reads back. With the default flags (ringtone, notification and
        // alarm off, share on) a valid row offers track info and share only.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a call ringtone also needs a device with phone capability.
            if (this.ringtoneAllowed && isVoiceCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454225_activity_title);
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
        // Reachability of the parent screen is decided by the shared ActivityHelper for the
        // "material" style.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. If the grant was given, the
        // pending request is resumed through startRingtoneSetting, which then checks the storage
        // permission. If not, the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    startRingtoneSetting(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent i;
            int id = view.getId();
            // Play hands this list to the service and plays its current index, or index 0 with no
            // list, so pressing play on this screen always takes over the service from another
            // list.
            if (id == R.id.play) {
                if (this.playerService != null) {
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.startIndex = 0;
                    i = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    i.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they just move the list's current index and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass()));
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
                    startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes as stored in preferences.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Item ids carry the track position, and -1 means the item is not bound to a track. Group ids
     * pick the action: 1–4 and 6 come from onCreateItemContextMenu; groups 11–19 must also put the
     * position in the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items without a track position are left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent audioIntent;
        switch (item.getGroupId()) {
            // Groups 1 to 3 act only when that sound type is allowed. The system settings grant
            // comes first, then startRingtoneSetting handles the storage permission.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSetting(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSetting(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        startRingtoneSetting(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Sharing uses describeTrack, or the app-name fallback when the item yields no text.
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if (shareItem != null) {
                            String text = describeTrack(shareItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppText.getName(this, this.fallbackLabelId))
                                    : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Remembering the item and showing dialog 3 makes onPrepareDialog start the metadata
            // fetch behind the progress dialog.
            case 6:
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if (infoItem != null) {
                        infoItem.type.isLive();
                        this.gettingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the track and plays it when done: a PendingIntent for the audio service
            // carries the index, the playlist id, the manager's action prefix, the title and a
            // PendingIntent that reloads the saved list.
            case 11:
                if (this.playlist != null) {
                    AudioItem info = this.playlist.getItem(itemId);
                    if (info != null && info.isDownloadable() && !info.type.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // intents differing only in extras would otherwise share one
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist plist = this.playlist;
                        String title = info.title;
                        audioIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                        if (plist != null) {
                            audioIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", plist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX", Audio454225_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            audioIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio454225_PlaylistManager.makeLoadIntent(this, "Audio454225_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service queues the download directly; otherwise the
                        // DOWNLOAD intent carries the same play intent with AUTOPLAY set.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(info.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", info.uri);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Download only, no playback; live and non-downloadable items are ignored.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri);
                            return true;
                        }
                        audioIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        audioIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", downloadItem.uri);
                        audioIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                        startService(audioIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem playItem = this.playlist.getItem(itemId);
                    if (playItem != null) {
                        cacheService.cancelDownload(playItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service is playing this list and the item is
            // the current one.
            case 16:
                if (this.playerService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.playerService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.playerService.startIndex = 0;
                    this.playerService.setAutoPlay(false);
                    startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
                return true;
            case 17:
                if (this.playerService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.playerService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.playerService.startIndex = 0;
                    this.playerService.setAutoPlay(false);
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                return true;
            // Rewinds the row: when it is the service's current track on this list, playback seeks
            // to 0 and its saved progress is zeroed; for any other row only the saved progress is
            // zeroed, which needs the cache service. Rows are redrawn only when something was
            // changed.
            case 18:
                if (this.playerService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.playerService.startIndex = 0;
                        this.playerService.setAutoPlay(false);
                        this.playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem file = this.playlist.getItem(itemId);
                    if (file != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(file.uri);
                            return true;
                        }
                        audioIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        audioIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", file.uri);
                        startService(audioIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Defined here but bound in onStart, so these callbacks can only run after onStart.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be the app's ServiceBinder; the service instance is read from
                // its serviceRef.
                playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updatePlayerUi();
                if (playerService != null) {
                    if (isPlayingCurrentPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
                // With a non-empty service list that is the same playlist, the screen adopts the
                // service's list so both share current index and order. With no or an empty
                // service list, the screen's list is given to the service. A different non-empty
                // list is left playing.
                if (!(playlist == null || playerService == null)) {
                    Playlist curList = playerService.getPlaylist();
                    if (!(curList == null || curList.size() == 0)) {
                        if (playlist.isSamePlaylist(curList)) {
                            playlist = curList;
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(curList);
                            }
                        }
                    } else {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                    }
                    // A launch-requested track, or track 0 for a pending auto-play, is started
                    // here without the stopped-or-paused check refreshList makes.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Loads the shared cache index and this screen's own cache file as soon as the
                // service connects.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFilename("audio_cache.dat");
                cacheService.preloadCache("Audio454225_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheSession = null;
            }
        };
        setToolbarTitle(R.string.Audio454225_activity_title);
        // The controls stub is inflated before the play, pause and other buttons are looked up
        // below. setInflatedId(View.NO_ID) leaves the inflated root with its own layout id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // A failed inflate hides the stub, and the button lookups below then find nothing and
        // leave those listeners unset.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the recycler view; the code here and several later methods use
        // it without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showingTrackInfo = false;
        // Restores the track-info dialog contents and flags. A restored fetch item counts as an
        // open dialog for choosing the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // A load started by an earlier instance is still running, so no new request is sent; its
        // broadcast will reach this instance's receiver. Flags are computed only when nothing was
        // restored.
        if (Audio454225_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454225_track_types, R.array.Audio454225_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio454225_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio454225_track_types, R.array.Audio454225_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A list older than 24 hours is requested anew; with the track-info dialog open,
                // age 0 is passed.
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Without expandable tracks the list is built directly from the resource arrays
                // with the stored modes, and refreshList shows it at once without a manager round
                // trip.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio454225/playlist_880775_710560_454225";
                expander = expander.addTracks(this, R.array.Audio454225_track_files, R.array.Audio454225_track_titles, R.array.Audio454225_track_descriptions, R.array.Audio454225_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        // STREAM_MUSIC makes the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation time is recorded.
            this.displayRotation = display.getRotation();
        }
        // -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Dialog 3 is the progress shown while metadata is fetched; cancelling it stops
                // the task, forgets the item and removes the dialog so the next showDialog(3)
                // builds a fresh one.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned as an action (SHOW_AS_ACTION_ALWAYS). Refresh is kept only when
     * refreshNeeded, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem share;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either pinned or removed, and refresh either kept or removed, so both menu
        // items exist only when wanted.
        if (this.showShareAction) {
            share = menu.findItem(R.id.share);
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
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and the references dropped before the base class tears
        // the activity down.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.gettingTrackItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // The scroll position is saved first so refreshList restores it after the rebuilt
                // list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.repeat_mode_all:
                // Repeat options need a loaded list; without one they fall through to the base
                // class.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text plus the current item's URI when the item
                // is shareable; otherwise describes this list's current item. For example,
                // now-playing text "X" and a shareable URI u give listening_to("X") followed by "
                // u". An empty result falls back to the app name.
                String shareText = "";
                if (this.playerService != null && this.playerService.hasTrack()) {
                    String title = this.playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.playerService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppText.getName(this, this.fallbackLabelId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                return true;
            case R.id.shuffle_mode_off:
                // After the shuffle options the base class still gets the item, and its answer is
                // returned.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                return true;
            default:
                break;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll position and player state on every pause lets refreshList restore them
        // later.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            String title;
            // The dialog is filled only while it should show and its view exists. Each section's
            // heading, divider and text are shown together when the field is non-empty and hidden
            // with GONE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                int visible;
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        title = this.trackTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null) {
                    visible = this.trackArtist.length();
                } else {
                    visible = 0;
                }
                if (visible > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null) {
                    visible = this.trackAlbum.length();
                } else {
                    visible = 0;
                }
                if (visible > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null) {
                    visible = this.trackYear.length();
                } else {
                    visible = 0;
                }
                if (visible > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null) {
                    visible = this.trackShoutcast.length();
                } else {
                    visible = 0;
                }
                if (visible > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null) {
                    visible = this.trackDescription.length();
                } else {
                    visible = 0;
                }
                if (visible > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is applied after layout by posting to the scroll
                        // view, since scrolling before the text is measured has no effect.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, scrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                // Live items fetch stream metadata unless this URL failed last time, in which case
                // the dialog is shown at once with empty metadata.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio454225$16(this, item));
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.gettingTrackItem = item;
                    TrackInfoCallback listener = new Audio454225$17(this, item);
                    // Bundled assets are opened under the playlist folder when it is set, for
                    // example folder "f" and uri "a" give "f/a"; other items are read from their
                    // URI by a stream task.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        this.metadataTask = assetTask;
                        try {
                            String filename;
                            String url = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + url;
                            } else {
                                filename = url;
                            }
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // callback is posted to the handler instead of running the task.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio454225$18(this, item));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio454225$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem repeatOption;
        // The checked radio item in each submenu is set from the stored mode every time the menu
        // is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleOption = shuffleMenu.findItem(id);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatOption = repeatMenu.findItem(id);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the menu codes, mapped to ringtone types 1, 2 and 4.
     * Pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, so the grant is checked
                // only when there is one.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists are refreshed on restart: EXPANDED rebuilds from the
        // resources, SAVED reloads the file if it is under 24 hours old, and any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio454225_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inBundle) {
        super.onRestoreInstanceState(inBundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads. The dialog's scroll position is taken
        // from the live view while it shows.
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.scrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE unless already bound or requested. The three receivers are
     * registered with the local broadcast manager once each, and onStop unregisters them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a changed preference applies when the screen returns.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed;
            // onServiceConnected then fills in the UI.
            Intent playIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.playerReceiver == null) {
            IntentFilter playFilter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            playFilter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playFilter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            playFilter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            playFilter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            playFilter.addCategory("android.intent.category.DEFAULT");
            this.playerReceiver = new AudioServiceReceiver();
            if (this.playerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playerReceiver, playFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter plistFilter = new IntentFilter("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plistFilter.addAction("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plistFilter.addAction("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plistFilter.addAction("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plistFilter.addAction("com.mivorio.dev710560.app880775.Audio454225.PlaylistManager.broadcast.ERROR");
            plistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, plistFilter);
            }
        }
        // Runs before the bind completes, so the UI first shows the idle state until
        // onServiceConnected updates it.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-backed list is saved on stop unless the manager is still saving or expanding.
        if (this.playlistExpandable && !Audio454225_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.metadataLoadTask != null) {
            this.metadataLoadTask.cancel(true);
            this.metadataLoadTask = null;
        }
        // Unbinding also happens when the bind was only requested, since bindService has already
        // registered the connection; the flags are cleared so onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.playerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playerReceiver);
            this.playerReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        stopTitleBlink();
        // The cached views are dropped so they are looked up again after a restart, and the
        // spinner state is cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 keeps the current background. After inflation the stub is gone, so this lookup finds
        // the inflated root only if that root carries the music_controls id and is a LinearLayout.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main is the layout every findViewById in this activity searches.
        setContentView(R.layout.audio_main);
    }
}
