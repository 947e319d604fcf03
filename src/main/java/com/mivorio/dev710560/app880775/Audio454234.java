/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, a seek bar, and shuffle and repeat toggles. The
 * list is either built straight from resource arrays in onCreate or loaded, expanded and saved by
 * the Audio454234_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver; playback changes reach AudioServiceReceiver the same way. onStart binds
 * the player service and registers the receivers, and onStop saves the list, unbinds and
 * unregisters them, so broadcast-driven updates arrive only between those two calls. Shuffle and
 * repeat modes are stored in SharedPreferences and copied into both this screen's playlist and the
 * service's. Row context menus fetch track metadata into a dialog, set ringtones after permission
 * checks, share text, and drive cache downloads.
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

import com.mivorio.dev710560.app880775.AudioService.PlaybackState;
import com.mivorio.dev710560.app880775.Playlist.RepeatMode;
import com.mivorio.dev710560.app880775.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons wired in onCreate, and as the item-click
 * and context-menu listener that refreshList passes to PlaylistAdapter, so row taps reach
 * onItemClick and row menus reach onCreateItemContextMenu.
 */
public class Audio454234 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One helper shared by every instance of this screen; isParentReachable asks it whether the
     * "material" parent can be reached from here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Values 1 to 3 serve three roles at once: the pendingPermissionType recorded before asking,
     * the request code for the storage-permission request, and the case label in
     * onRequestPermissionsResult. Changing one value changes all three routes together. The
     * context-menu group ids 1 to 3 happen to share these numbers but are separate constants.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the waiting ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Maximum age in milliseconds of a saved playlist file, passed to loadPlaylist: 86400000 /
     * 1000 / 60 / 60 = 24 hours. onCreate passes 0 instead while track info is shown or being
     * fetched, and onRestart passes this limit.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows. It is replaced wholesale when the manager reports a loaded or
     * expanded list, and onServiceConnected swaps in the object the service returns when both hold
     * the same playlist.
     */
    private Playlist playlist;

    /**
     * Looked up again by refreshPlayerState and set to null in onStop, which is why the receivers
     * and the progress runnable check it before use.
     */
    private SeekBar seekBar;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds; nearly every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection. When it is null, the download, download-and-play and delete actions
     * start AudioCacheService with an action intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private CacheBinding cacheSession;
    /**
     * Cancelled and dropped in onStop so its background loop ends at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Colour for enabled controls, and for shuffle or repeat when on; applyThemeColors replaces
     * this starting value once the theme or toolbar swatch is known.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Named preference file holding the REPEAT_MODE and PLAYLIST_MODE keys. It is a different file
     * from getPreferences(MODE_PRIVATE), which refreshList and savePlaylistState use for scroll
     * position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Colour for the shuffle and repeat indicators when their mode is off; applyThemeColors
     * derives it from the toolbar theme's secondary text colour.
     */
    private int inactiveColor = 0xDFFFFFFF;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Receives the player service's local broadcasts registered in onStart. Every action is
     * dropped unless the service's list is this screen's list, so a service playing another list
     * leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)    {
            final String action = intent.getAction();

            // The gate runs before the action is read, so even an ERROR broadcast is ignored while
            // the service holds another list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for any other string, including null.
                switch (PlaybackState.valueOf(state)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, blinking stops, and the seek bar and time restart from zero before
                    // any position broadcast arrives.
                    case Preparing:
                    {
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

                    case Stopped:
                    {
                        // onStop sets seekBar to null, so a Stopped broadcast after a restart
                        // looks the view up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The no_track text is left in place; any other title, such as a track
                        // name or an error message, is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // refreshPlayerState reloads duration, position and title from the service
                        // and posts the once-a-second progress polling, which stops posting itself
                        // when playback stops.
                        refreshPlayerState();

                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    // Only the play button shows, and blinkTimer makes the current-time label
                    // flash through blinkCallback until resetBlink stops it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change, including states the switch does not
                // handle.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked instead when the service is stopped and the title is not already
                // no_track, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Shows one of the two buttons when both exist: pause only when the caller reports playing and
     * the service's list is this one, play otherwise. For example, isPlaying true while the
     * service plays another list still shows play. Both views are looked up on first use and then
     * kept in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean actuallyPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (actuallyPlaying) {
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
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private TextView trackTitleView;
    /**
     * Connection for the player service bound in onStart and playTrack. On connect it reconciles
     * this screen's list with the service's, runs any waiting autoplay request and refreshes the
     * controls; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the lists are compared, so the seek bar, times and
            // title already match the service.
            refreshPlayerState();

            // Connecting to a service that is already paused on this list starts the blink here,
            // the same as the Paused broadcast case.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                // A non-empty service list that is a different playlist is left running, and this
                // screen keeps its own list. A null or empty service list receives this screen's
                // list with startIndex 0 and autoplay off.
                if (oldList != null && oldList.size() != 0) {
                    // Service already has a list.  If it matches ours, then use the service's list.
                    if (playlist.isSamePlaylist(oldList)) {
                        playlist = oldList;
                        // With a matching list the service keeps its object, and the adapter is
                        // pointed at that same object so rows show the service's current index and
                        // order.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track number from the AutoPlayTrack extra wins over autoPlayPending, and both
                // are cleared so the request fires once. refreshList checks the same fields, so
                // whichever of the two first runs with both a list and a service consumes them.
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

            // Icons follow the stored modes read through getShuffleMode and getRepeatMode, since
            // the preferences are checked before the list or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };
    /**
     * True once onServiceConnected has run, while serviceBinding is set as soon as bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true,
     * since every bindService call needs a matching unbindService even if no connection was made
     * yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * -1 means no ringtone request is waiting; otherwise one of the request codes 1 to 3. It is
     * set and cleared together with pendingPermissionTrack.
     */
    private int pendingPermissionType = -1;
    private static boolean firstRun = true;
    private boolean cacheBound;
    /**
     * On connect it stores the cache service, makes "audio_cache.dat" its current file and then
     * preloads "Audio454234_cache.dat"; on disconnect both cacheBound and cacheSession are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFilename("audio_cache.dat");

            cacheService.preloadCache("Audio454234_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * blinkCallback can leave the current-time label INVISIBLE mid-cycle, so stopping the timer
     * alone is not enough and the label is forced visible. Nothing happens while either the timer
     * or the label is missing.
     */
    void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Several places
     * compare it with the no_track string to decide whether a title may be replaced, and it is
     * saved as StatusText across recreation.
     */
    private String statusText;

    /**
     * Created on the first showToast call and then reused, so each new message replaces the text
     * of the same toast.
     */
    private Toast toast = null;
    /**
     * Row index of the track a ringtone request is waiting on; -1 means none.
     */
    private int pendingPermissionTrack = -1;
    /**
     * These three flags gate both the context-menu entries added in onCreateItemContextMenu and
     * the matching cases in onContextItemSelected, so an entry is acted on only while its flag is
     * true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Toolbar body colour from onToolbarSwatchReady, also used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Set when a refresh spinner was requested before the menu existed; onCreateOptionsMenu then
     * shows it, and it is saved as StartProgressWhenActionReady across recreation.
     */
    private boolean progressActive;
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The label is looked up once and cached; a missing view turns the call into a no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * Enables the Share entry in row context menus and its handler in onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * An accentColor of -1 means use the toolbar theme's primary text colour; if that theme cannot
     * be resolved, the previous activeColor stays. Any other value is taken as the active colour
     * directly. Called with -1 from onCreate and with the swatch title colour from
     * onToolbarSwatchReady.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else {
            activeColor = accentColor;
        }

        // Without a toolbar theme the inactive colour equals the active one, so on and off states
        // of shuffle and repeat look the same.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        // Play, pause, previous, next, the title and both times take the active colour; shuffle
        // and repeat start with the inactive one, and updateShuffleIcon and updateRepeatIcon
        // recolour them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * True when the list comes from the playlist manager; the refresh menu item is kept only then,
     * and the value is saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Each run, made by blinkTimer, toggles the current-time label. blinkVisible starts false, so
     * the first run hides the label and the next one shows it again.
     */
    private Runnable blinkCallback = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Next visibility blinkCallback applies; it is not reset by resetBlink, so a new blink cycle
     * continues from the last value.
     */
    private boolean blinkVisible = false;

    /**
     * This builds "title (artist, album, year)" and leaves out empty parts. For example, title
     * "Song" with artist "A" and album "B" gives "Song (A, B)", and a shareable item adds " " and
     * its URI. With no title, the URI is used alone without the shareable check. Non-empty text is
     * wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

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

                nowPlaying = title;

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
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

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests started by loadPlaylist,
     * expandPlaylist and savePlaylist. Registered only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The comparison is made before the playlist field is replaced, since it checks
                // whether the service holds the list shown until now; a service with no list
                // counts as matching.
                boolean oldListMatching = false;

                if (audioService != null) {
                    oldListMatching = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // Current modes are read before the swap and written onto the new list, so a
                // loaded list cannot bring back older shuffle or repeat settings.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager passes its result through this static slot; a null result leaves the
                // current list and screen unchanged.
                Playlist newPlaylist = Audio454234_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The service gets the new list only under updateServicePlaylist's rules,
                    // which keep its current track; the adapter and icons are then refreshed from
                    // the new list.
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right away writes the loaded list back with the carried-over modes.
                    savePlaylist();
                    // oldListMatching can only be true when audioService was non-null above, so
                    // here the service is handed the new list even if updateServicePlaylist left
                    // it alone.
                    if (oldListMatching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are refreshed after the swap so the seek bar and title reflect
                    // whether the service now plays this list.
                    refreshPlayerState();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no list to give, so expandPlaylist asks it to build one from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding through
                // SAVE_AFTER_EXPANDING.
                boolean playlistMatching = false;
                if (audioService != null) {
                    playlistMatching = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist valueList = Audio454234_PlaylistManager.getCurrentPlaylist();
                if (valueList != null) {
                    playlist = valueList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistMatching) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner stops whether or not a list came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            }
            else if ("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name or valueOf throws. Only
                // ERROR_EXPANDING has a visible effect, ending the spinner expandPlaylist started;
                // loading and saving errors change nothing on screen.
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the audio service, keeping the service's current track
     * and playback state when its old playlist holds the same tracks.
     */
    private void updateServicePlaylist(Playlist newServicePlaylist) {
        if (audioService != null && newServicePlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                // This block is skipped when the service's list equals this screen's current list;
                // then only the player state is copied below.
                if (!oldServicePlaylist.equals(playlist)) {
                    // A service list holding a different playlist from the new one keeps running
                    // untouched and nothing is handed over.
                    if (!oldServicePlaylist.isSamePlaylist(newServicePlaylist)) {
                        return;
                    }

                    // The old list's current index is kept when that row still holds the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI; a current track that moved from row 3 to row 5 yields
                    // 5. With no current item the index becomes -1.
                    int trackIndex = oldServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newServicePlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // Try by URI
                                trackIndex = newServicePlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newServicePlaylist.isValidIndex(trackIndex)) {
                        newServicePlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the service's playback state, which savePlaylistState later
                // stores under playerState.
                newServicePlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no list at all, so a fresh service receives the
            // new list.
            audioService.setPlaylist(newServicePlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Gate used by the receivers, buttons and seek bar: false without a service or list,
        // otherwise whatever isSamePlaylist reports for the service's list, which may be null.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) writing system settings needs a grant the user gives on a settings screen,
     * checked with Settings.System.canWrite; below that, this returns true without checking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE marks a device without a telephony radio; a missing TelephonyManager is
     * counted as having one. The ringtone entry and setRingtone use it to refuse phone ringtones
     * on such devices.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has none or was not
     * built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * With a menu item present the spinner layout replaces it at once and nothing stays pending;
     * without one, progressActive is set so onCreateOptionsMenu starts the spinner later.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    /**
     * Clears the spinner and the pending flag together, so a menu built later does not start a
     * spinner for work that already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressActive = false;
    }

    /**
     * True when Playlist.isExpandable reports that the track arrays need the manager; then the
     * list is loaded or expanded asynchronously and saved on stop, instead of built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both a list and a service exist; onServiceConnected or
     * refreshList clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Row to start from the AutoPlayTrack intent extra, or -1 for none; cleared after its first
     * use.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it may
     * touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * The seek bar is looked up anew each call because onStop clears the field. With the service
     * playing this list it is enabled and loaded with duration, position, title and a seek
     * listener; otherwise every control is reset to the idle no_track state.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view was cached yet
                    // or the title is empty or no_track, so other text already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means the service has none yet and is shown as 0 and 0:00;
                    // the same rule turns a -1 duration into 0:00.
                    int position = audioService.getCurrentPosition();
                    String currentText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }

                    setCurrentTime(currentText);

                    int duration = audioService.getDuration();
                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }
                    else {
                        totalText = "0:00";
                    }

                    setTotalTime(totalText);

                    // Polling only starts while playing; progressRunnable then reposts itself
                    // every 1000 ms until isPlaying turns false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags act. The service seeks only when it plays this list, but the
                // time label follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // audioService cannot be null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: the seek bar is disabled and zeroed, play shows, both times read
                // 0:00 and the title becomes no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The list is placed in the manager's static slot before the service starts, because the
        // SAVE request carries only the file name; completion comes back as PLAYLIST_SAVED.
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.action.SAVE", null, this, Audio454234_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454234_playlist.json");
        Audio454234_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read the saved file if it is no older than maxAge milliseconds; the
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.action.LOAD", null, this, Audio454234_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454234_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards, then scrolls to
     * the row savePlaylistState stored under listIndex, 0 if none was stored. Without a
     * RecyclerView the call does nothing, including the autoplay step.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454234));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts a track only if the service is stopped, or is paused on a different
        // list, so a track playing from this list is not restarted. autoPlayTrack is cleared even
        // when nothing was played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatching = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatching)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                boolean playlistMatching = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatching)) {
                    playTrack(0);
                }
            }

            // Reached after either branch, so an autoplay request is tried once here and then
            // dropped.
            autoPlayPending = false;
        }
    }

    /**
     * Preferences are read first, with "OFF" as the default, so a missing key yields
     * RepeatMode.OFF; valueOf throws if the stored string is not a constant name. The list and
     * then the service are consulted only when no preferences are available.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode saved = null;
        if (prefs != null) {
            saved = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (saved == null) {
            saved = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF;
        }

        return saved;
    }
    /**
     * Applies the mode to the service, this screen's list and the icon, then stores it. The repeat
     * button passes a message to toast, while the options menu passes null and shows none.
     */
    private void setRepeatMode(RepeatMode mode, String messageText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes before returning, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }
    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with "SEQUENTIAL" as the default.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode saved = null;
        if (prefs != null) {
            saved = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (saved == null) {
            saved = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
        }

        return saved;
    }
    /**
     * This screen's playlist is shuffled first. The service's list is shuffled only when
     * hasSameOrder does not report it as this playlist, so a list that was just shuffled is not
     * shuffled a second time.
     */
    private void setShuffleMode(ShuffleMode mode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles this list every time, even when shuffle was already on.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The shuffle mode is stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Stores the first fully visible row for refreshList to scroll back to, plus this list's
     * player state and current index. Called from onPause and before a manual refresh; nothing is
     * saved without a layout manager.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example a single row taller than the
            // screen, and is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState is written by name, so it must be non-null whenever the list
                        // is non-null.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active colour, OFF and any other value the inactive one;
     * only ONE_TRACK switches to the repeat-one drawable.
     */
    private void updateRepeatIcon(
            final RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and other values reset the drawable and use the inactive colour; SHUFFLE only
     * recolours with the active colour and keeps the current drawable.
     */
    private void updateShuffleIcon(
            final ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Remembers the request and shows a confirm dialog. OK opens the system write-settings screen,
     * and onActivityResult resumes through requestRingtonePermission; Cancel, any other button or
     * dismissing the dialog clears the waiting request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The request is remembered before any check, because granting happens asynchronously. Without
     * storage permission it either shows a rationale dialog or asks the system directly, passing
     * type as the request code so onRequestPermissionsResult can finish the job; with it, the
     * ringtone is set at once.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionType as the request code, since the dialog
                                // callback runs later and only the fields hold the request.
                                ActivityCompat.requestPermissions(Audio454234.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // The request code chooses the RingtoneManager type; any other value does nothing but
        // still clears the waiting request below.
        switch (type) {
            case RINGTONE_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private static String analyticsEventName() {
        // Returns "audio_event", the lower-cased type name plus a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The current index is moved before anything else, so the row is marked even when no service
     * is bound. The track starts only when the adapter has an item at that index and a service
     * exists: the service gets this list and a PLAY intent with TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next title update look it up again and lets
            // refreshPlayerState replace the title.
            trackTitleView = null;
            // If not bound yet, the same intent binds the service and onServiceConnected refreshes
            // the controls; when bound, they are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    /**
     * True for a non-null URL different from lastFailedUrl. With lastFailedUrl null, any non-null
     * URL gives true; a null URL gives false.
     */
    private boolean isHtmlChanged(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * The metadata fetch now running, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    private MetadataTask metadataTask;
    /**
     * Item whose track info is being fetched; saved as GettingTrackInfo so the fetch can start
     * again after recreation.
     */
    private AudioItem pendingTrackItem;
    /**
     * View inflated for the track info dialog in onCreateDialog, filled in onPrepareDialog.
     */
    private View trackInfoView;
    private int trackInfoScrollY;
    /**
     * Track info strings shown by onPrepareDialog and saved across recreation under matching
     * TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isHtmlChanged; volatile, so a write on one thread is seen by readers on others.
     */
    volatile String lastFailedUrl;

    /**
     * Checks run in order: external storage mounted, a list present, a valid row, not a live
     * stream, and for phone ringtones a cellular radio. Each failure shows a toast; if all pass,
     * SetRingtoneService receives the item, the list's folder and the ringtone type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        String typeName = ringtoneTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = ringtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE have labels; any other type throws, so
     * callers pass just these three.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeResId);
    }

    /**
     * statusText is updated even when the view is missing, so the no_track comparisons and saved
     * state reflect the latest title.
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
     * Field initialisers run top to bottom, so blinkCallback, declared earlier, is already set
     * when this controller is built.
     */
    private BlinkController blinkTimer = new BlinkController(blinkCallback);

    /**
     * Builds a list description with the fixed path, automatic source, current modes and this
     * class's name as id, and passes it through the manager's static slot. The EXPAND intent
     * carries only resource array ids; the result comes back as PLAYLIST_EXPANDED or ERROR, and
     * the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454234_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio454234/playlist_880775_710560_454234";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio454234_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454234_track_files);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454234_track_titles);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454234_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454234_track_types);
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454234_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    @Override
    public void onItemClick(int adapterPosition) {
        // A negative position, such as a row no longer in the adapter, is ignored.
        if (adapterPosition < 0) {
            return;
        }

        // Starts the tapped row; the two calls after it build analytics values that are not used
        // here.
        playTrack(adapterPosition);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (this.playlist == null || !playlist.isValidIndex(adapterPosition)) {
            return;
        }

        AudioItem item = playlist.getItem(adapterPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            // Phone ringtones are offered only on devices with a cellular radio; notification and
            // alarm sounds need just their own flags.
            if (hasCellularRadio()) {
                menu.add(RINGTONES_CONTEXT_MENU_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(SHARE_CONTEXT_MENU_GROUP_ID, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Polls the service once a second while playing. Unlike refreshPlayerState it does not check
     * that the service plays this list, and it stops reposting once isPlaying turns false.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454234_activity_title);
    }

    @Override
    protected
    String getActivityTypeForAnalytics() {
        // Fixed type name "Audio" reported to the base class.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // No custom window color

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is not a detail activity

        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here: if writing is now allowed and a request is
     * waiting, it continues with the storage-permission step; if not, the request is dropped.
     * Every result still reaches the base class.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and starts from its current index, or 0 without a list.
     * Pause and stop just send the service's actions. Previous and next go to the service when it
     * plays this list, otherwise they only move this list's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // PLAYER_TYPE 0 is sent the same way as in onStart.
                intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, only the local cursor moves and rows are
            // redrawn, so no sound starts from here.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode is treated like
            // SHUFFLE and turns shuffle off.
            ShuffleMode mode = getShuffleMode();
            switch (mode) {
                case SEQUENTIAL:
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;

                case SHUFFLE:
                default:
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single toast gets the new text and is shown
     * again.
     */
    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; -1 marks entries that did
        // not come from a row and go to the base class.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info first shows the progress dialog; onPrepareDialog starts the actual fetch
            // for pendingTrackItem.
            case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_ALTERNATE_PROGRESS);
                    }
                }
                break;

            case RINGTONES_CONTEXT_MENU_GROUP_ID:
                // Settings write access is checked first; without it the user is sent through
                // requestWriteSettingsPermission, which then continues with the storage
                // permission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_REQUEST_CODE, id);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, id);
                    }
                }
                break;

            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_SOUND_REQUEST_CODE, id);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, id);
                    }
                }
                break;

            case ALARM_SOUND_CONTEXT_MENU_GROUP_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_SOUND_REQUEST_CODE, id);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, id);
                    }
                }
                break;

            case SHARE_CONTEXT_MENU_GROUP_ID:
                // The share text comes from nowPlayingText; when that is empty, the app name from
                // AppText fills the listening_to string instead.
                if (shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = nowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Live streams and items that are not downloadable are skipped. Otherwise a PLAY
            // intent for this row, this list's id and a PendingIntent that reloads the saved list
            // are wrapped as a PendingIntent that the cache service fires once the download is
            // ready.
            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, since
                        // PendingIntents with equal intents and the same code would be shared
                        // rather than new.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentList = this.playlist;
                        String title = audioItem.title;

                        // Starts playback once the download is ready
                        Intent onReadyIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY", null, this, AudioService.class);
                        onReadyIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", id);
                        onReadyIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            onReadyIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", currentList.id);
                        }

                        onReadyIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX", Audio454234_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            onReadyIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio454234_PlaylistManager.createLoadIntent(this, "Audio454234_playlist.json");
                        onReadyIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, playRequestCode, onReadyIntent, 0);

                        // Without a PendingIntent a toast reports the failure, and the selection
                        // still counts as handled.
                        if (playPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true carries the same PendingIntent.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri, false, true, playPending);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", playPending);
                            startService(cacheIntent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                // Plain download: same checks as download-and-play, but no playback follows, and
                // the unbound path sends AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case STOP_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                // Cancelling needs the bound cache service; with none bound the selection is still
                // reported as handled.
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAY_CONTEXT_MENU_GROUP_ID:
            case STREAM_CONTEXT_MENU_GROUP_ID:
                // Play and stream both go through playTrack, which starts the row through the
                // service.
                playTrack(id);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_CONTEXT_MENU_GROUP_ID:
                // Pause and stop act only when the service is playing this list and the row is
                // the current one.
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case STOP_CONTEXT_MENU_GROUP_ID:
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case RESTART_CONTEXT_MENU_GROUP_ID:
                // Restarting the current track of the service's list seeks to 0 and clears stored
                // progress; any other row only has its stored progress cleared, and only with a
                // bound cache service. Rows are redrawn when either happened.
                if (audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(id), 0);
                        }

                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(this.playlist.getUri(id), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_CONTEXT_MENU_GROUP_ID:
                // Deletes the item's cached data through the bound service, or through a DELETE
                // intent when none is bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Group ids pick the action in onContextItemSelected, while the row index travels as the item
     * id; each value must stay distinct.
     */
    private static final int
        RINGTONES_CONTEXT_MENU_GROUP_ID = 1,
        NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID = 2,
        ALARM_SOUND_CONTEXT_MENU_GROUP_ID = 3,
        SHARE_CONTEXT_MENU_GROUP_ID = 4,
        TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6,
        DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11,
        DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12,
        STOP_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13,
        PLAY_CONTEXT_MENU_GROUP_ID = 14,
        STREAM_CONTEXT_MENU_GROUP_ID = 15,
        PAUSE_CONTEXT_MENU_GROUP_ID = 16,
        STOP_CONTEXT_MENU_GROUP_ID = 17,
        RESTART_CONTEXT_MENU_GROUP_ID = 18,
        DELETE_CONTEXT_MENU_GROUP_ID = 19;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // RecyclerView gets its layout manager before any call to refreshList. Saved state is
        // restored next, then the list is built or requested.
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454234_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not resize the RecyclerView, so it can skip relayout of its own
        // bounds on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        // Restores dialog and title state from onSaveInstanceState; a saved pending item means a
        // fetch was running, which also forces a fresh list load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showingInfo = pendingTrackItem != null;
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

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation with saved state does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is made; its result
        // arrives through the receiver registered in onStart.
        if (!Audio454234_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio454234_track_types,
                    R.array.Audio454234_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 is passed instead of 24 hours while track info was showing or
                // being fetched.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : PLAYLIST_MAX_AGE);
            }
            else {
                // A list that needs no manager is built here from the four resource arrays with
                // the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio454234/playlist_880775_710560_454234";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Audio454234_track_files,
                        R.array.Audio454234_track_titles,
                        R.array.Audio454234_track_descriptions,
                        R.array.Audio454234_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation the saved
            // PlaylistIsExpandable value is kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio454234_track_types,
                        R.array.Audio454234_track_files);
            }

            // A running expansion restores the refresh spinner, or marks it pending until the menu
            // exists.
            if (Audio454234_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colours start from the toolbar theme; onToolbarSwatchReady may apply a swatch colour
        // later.
        applyThemeColors(-1);
    }

    /**
     * True while the track info dialog should be shown; saved as ShowingTrackInfo and cleared by
     * its OK button or by cancelling.
     */
    boolean showingTrackInfo;

    /**
     * Managed dialogs: DIALOG_TRACK_INFO inflates the view onPrepareDialog fills, and
     * DIALOG_ALTERNATE_PROGRESS is the spinner shown while metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();

            case DIALOG_ALTERNATE_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog so the next showDialog
                        // builds a fresh one; with no task running, cancelling does none of this.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_ALTERNATE_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is always shown in the toolbar with its icon when enabled, and removed
        // otherwise.
        if (shareMenuShown) {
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

        // The refresh item is kept only for manager-built lists; if a refresh started before the
        // menu existed, its spinner is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressActive) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_ALTERNATE_PROGRESS = 3;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stop, go-to-track, share, refresh and the repeat entries return true here. The shuffle
     * entries apply their mode but leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.share) {
            handled = true;
            String shareText = "";
            // A service with a track builds the text from its now-playing text plus a shareable
            // URI. Example: "Song" with URI "u" gives the listening_to text for "Song" followed by
            // " u".
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                shareText = nowPlayingText(currentItem);
            }

            // When nothing produced text, the app name from AppText fills the listening_to string.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat entries count as handled only with a list present; otherwise the base class
            // receives them.
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.OFF, null);
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.refresh) {
            handled = true;

            // The scroll position and player state are saved first, then the manager rebuilds the
            // list from the resource arrays.
            savePlaylistState();
            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saving here stores the scroll position and player state each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog each time it is shown, and starts the metadata fetch when the
     * progress dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is no longer wanted or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section, artist, album, year, stream details and description, shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise.
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out;
                        // trackInfoScrollY holds the position saved before recreation, or 0 after
                        // a new fetch.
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
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_ALTERNATE_PROGRESS:
                final AudioItem pending = this.pendingTrackItem;
                if (pending != null) {
                    // A live stream fetches metadata only when isHtmlChanged reports that its URI
                    // differs from lastFailedUrl. Otherwise the info dialog opens with empty metadata.
                    if (pending.type.isLive()) {
                        if (isHtmlChanged(pending.uri)) {
                            pendingTrackItem = pending;
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio454234$16(this, pending));
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{pending.uri});
                        }
                        else {
                            showTrackInfo(pending, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = pending;
                        TrackInfoCallback listener = new Audio454234$17(this, pending);

                        // Bundled assets are read through a file descriptor; any other non-live
                        // item is read from its URI by StreamMetadataTask.
                        if (pending.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;

                            try {
                                // The list folder is prefixed when set: folder "audio" and URI
                                // "a.mp3" open "audio/a.mp3".
                                String assetPath = pending.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio454234$18(this, pending));
                                }
                            }
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{pending.uri});
                        }
                    }
                }
                else {
                    // With no pending item, for example after recreation without one, only a
                    // runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio454234$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then does all dialog work in a runnable posted to the
     * main-thread handler, so it can be called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ALTERNATE_PROGRESS);

                    String shoutcast = "";
                    // Only a metadata object other than the one TrackMetadata.empty() returns,
                    // compared by reference, adds the stream lines; otherwise just the item title
                    // is shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        // A non-empty song title is added under the title after a blank line. For
                        // example, "Song" and "Live" give "Song", an empty line, then "Live".
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? (item.title + eol + eol + metadata.getSongTitle()) : item.title;

                        // A nonzero status value selects the online label.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item, and the scroll starts at the top.
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the checked submenu entries follow the stored modes; unknown
        // repeat modes check OFF.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = submenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the type values set by requestRingtonePermission; a grant sets
        // that sound for the waiting row, a denial does nothing.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The waiting request is cleared whatever the result, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        // Returning to a manager-built list resyncs it: status EXPANDED expands again, SAVED
        // reloads the file within 24 hours, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio454234_PlaylistManager.getStatus(Audio454234.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here are the ones onCreate reads back; the dialog scroll position is read
        // from the live view so the restored dialog opens where the user left it.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start-stop cycle; the START action with PLAYER_TYPE 0
        // creates the service if needed, and onServiceConnected completes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }


        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields after unregistering, so repeated starts never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev710560.app880775.Audio454234.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Shows the idle state until onServiceConnected or a broadcast brings the service's state.
        refreshPlayerState();
    }
    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Passed to AppText.getName to build the fallback share text when nothing else is available.
     */
    private int fallbackLabelId = -1;

    /**
     * Background pass that reconciles the cache service's records for each row with the files on
     * disk and, when a service exists, with the current track's playback state. The activity field
     * must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio454234 activity;
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared with each
                    // row instead of the service's current item.
                    boolean currentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // The cancellation check runs before each row, so onStop's cancel ends the
                        // pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            // Only rows the cache service reports as downloaded have their records
                            // checked; the playback status below is written for the current row
                            // either way.
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    // With offline caching off, fileExists stays false. Every
                                    // cached flag is then cleared and DOWNLOADED entries fall
                                    // back to NONE.
                                    if (cacheEnabled) {
                                        fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live start downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!currentList || !currentTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (currentList && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        fileExists = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists();
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(listChanged);
        }

        @Override
        protected void onPostExecute(Boolean listChanged) {
            if (!isCancelled()) {
                if (listChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Manager-built lists are saved on stop unless the manager is still saving or expanding.
        if (playlistExpandable && !Audio454234_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was made, even one still waiting for its connection, and clears both
        // flags so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking stops and the label is left visible, since no broadcasts arrive after the
        // receivers are gone.
        resetBlink();

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        // A body colour of -1 means the swatch has none and the controls keep their background;
        // the title colour goes to applyThemeColors, where -1 means the theme default.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        // Screen layout audio_main, supplied to the base class.
        setContentView(R.layout.audio_main);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
}
