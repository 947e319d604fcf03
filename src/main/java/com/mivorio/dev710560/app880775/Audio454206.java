/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, which reports state, position and now-playing text back as local broadcasts. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved by
 * Audio454206_PlaylistManager, which passes it over through a static setter and getter and signals
 * completion by broadcast. Shuffle and repeat choices are stored in shared preferences and read
 * back from there. Long-press menus add track info dialogs, cache actions, sharing, and setting a
 * track as ringtone, notification or alarm sound behind permission checks.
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
 * The three interfaces let one object handle taps on the control buttons and the item taps and
 * long-press menus that PlaylistAdapter reports. The adapter is built with this activity passed
 * twice, once for each listener.
 */
public class Audio454206 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ---------- Protected data ----------

    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaybackState can read the first fully visible row and refreshAdapter can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    private CacheBinding cacheSession;

    private static boolean enabled = true;
    /**
     * Set to true only inside cacheServiceConnection once the cache service is connected, and set
     * back to false when it disconnects.
     */
    private boolean cacheBound = false;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending intents
     * to AudioCacheService instead of calling it directly, and CacheSyncTask skips its whole pass.
     */
    private AudioCacheService cacheService = null;
    /**
     * Passed to AppText.getName to build the fallback share text when no track title or uri is
     * available.
     */
    int fallbackLabelId = -1;

    // Request code and track index of a pending "set as sound" request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this remembers a "set as sound" request while permission
     * dialogs or the system settings screen are in front. The request code is 1 for ringtone, 2
     * for notification and 3 for alarm, and both fields go back to -1 once the request is carried
     * out, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Builds its result at run time: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Turns a RingtoneManager type into the localized label used inside the error toasts of
     * setAsSound. Any type other than alarm, notification or ringtone throws
     * IllegalArgumentException, so callers must pass one of those three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    /**
     * Starts as STREAM and is replaced in every onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints, used until applyToolbarColors replaces them. primaryTint colors the
     * transport buttons and time texts, and accentTint colors the shuffle and repeat indicators in
     * their off state.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int accentTint = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding becomes true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these flags controls two things at once: whether onCreateItemContextMenu adds the
     * matching menu entry, and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar instead of pinning
     * it there with an icon.
     */
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    /**
     * Flipped on every tick of titleBlinker, so the current-time text alternates between visible
     * and invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Filled from the default display's rotation in onCreate.
     */
    private int lastRotation = -1;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means no
     * request. It is consumed once, either when the player service connects or in refreshAdapter,
     * whichever sees a loaded playlist and a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played by the same two code paths as autoPlayTrack. autoPlayTrack
     * takes priority when both are set.
     */
    private boolean startFromBeginning;

    // ---------- Service connection ----------

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in its serviceRef field, and get() reads it out. The
            // result is cast to AudioService and may be null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and play/pause buttons from the service before
            // deciding which playlist copy to keep.
            updateUiFromService();

            // Restart the blink animation if the service is playing this playlist but paused
            if (audioService != null) {
                // Paused playback of this playlist is shown by blinking the current-time text, so
                // a fresh connection has to restart that blink.
                if (isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            // See if the playlist registered with the newly bound service is the same
            // as ours: if so, then keep the service's copy
            if (playlist != null && audioService != null) {
                // Three cases follow. The service holds a non-empty playlist with the same
                // identity as ours, so we adopt its copy. The service holds an empty or null
                // playlist, so it gets ours. The service holds a different playlist, so neither
                // side changes.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // Replacing our reference makes the activity and the service work on one
                        // Playlist object, so an index or state change made by either one is seen
                        // by the other without copying.
                        playlist = p;

                        // Resets the service's start index and turns its auto-play off in the same
                        // way playTrack does whenever it registers a playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service has an empty playlist, so give it ours
                    audioService.setPlaylist(playlist);

                    // Same reset as in the adopted-playlist branch, now applied after handing our
                    // playlist to the service.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play the track the caller asked for now that the
                // service has been bound
                if (autoPlayTrack >= 0) {
                    // For example, an "AutoPlayTrack" extra of 3 plays track 3 here exactly once;
                    // both requests are then cleared, so a later reconnection does not replay it.
                    // This block runs only when playlist is already loaded; otherwise
                    // refreshAdapter handles the request later.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // The indicators are refreshed from the stored preferences, not from the playlist that
            // may just have been adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as playerConnection. Once the cache service is connected, it is
            // pointed at its data file and asked to preload this activity's own cache file.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.preloadCache("Audio454206_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping cacheSession together with the bound flag means nothing keeps using a
            // session object from a cache service that has gone away.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // ---------- Shuffle / repeat modes ----------

    private void setShuffleMode(Playlist.ShuffleMode mode, String messageText) {
        // Updates our own playlist first and reshuffles it only when the new mode is SHUFFLE.
        // Switching back to SEQUENTIAL does not reorder anything here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist can be a separate object or the very same object as ours
        // (onServiceConnected may have adopted it), so it is handled on its own.
        Playlist loadedPlaylist;
        if (audioService != null) {
            loadedPlaylist = audioService.getPlaylist();
        } else {
            loadedPlaylist = null;
        }

        // With no local playlist, the service's copy is always shuffled. Otherwise it is shuffled
        // only when hasSameOrder reports that its order differs from ours. This stops a shared
        // object that was just shuffled above from being shuffled a second time.
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = mode;
            if (loadedPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist != null) ? !loadedPlaylist.hasSameOrder(playlist) : true)) {
                loadedPlaylist.shuffle();
            }
        }

        // The mode name is stored under PLAYLIST_MODE in the getPrefs file, and getShuffleMode
        // reads it back. That makes the preference, not the playlist, what the indicator and the
        // options menu show. commit() writes synchronously.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options-menu paths pass null and stay silent. The indicator button passes a message,
        // so it shows a toast.
        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
        // Repeat mode reaches the service through its own setter, while our playlist gets the
        // field written directly. Both are updated so the two stay in step even when they are
        // separate objects.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored under REPEAT_MODE, the key getRepeatMode reads.
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Sets the shuffle icon and tint for a mode. SEQUENTIAL sets the shuffle drawable with
     * accentTint. SHUFFLE keeps whatever drawable is already there and tints it with primaryTint.
     * The default branch applies the accent look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int tint;

        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = accentTint;
                    break;

                // No setImageDrawable here, so the drawable left by an earlier SEQUENTIAL call, or
                // from the layout, stays in place.
                case SHUFFLE:
                    tint = primaryTint;
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat icon and tint for a mode. OFF gets the plain repeat icon with accentTint.
     * ONE_TRACK gets the repeat-one icon with primaryTint. ALL_TRACKS gets the plain repeat icon
     * with primaryTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int tint;

        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = accentTint;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set here is replaced by the SRC_IN primaryTint filter applied
                    // after the switch, so the shown color for ALL_TRACKS is primaryTint.
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryTint;
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each tick shows or hides currentTimeView according to blinkOn and then flips the flag. The
     * element that blinks is the current-time text, not the track title.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Started from onServiceConnected, from the Paused broadcast and after a playlist load, each
     * time the service is paused on this playlist.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Makes the time text visible again after stopping, so it is never left hidden halfway through
     * a blink. When currentTimeView has not been looked up yet, the whole method does nothing,
     * including stopping the blinker.
     */
    void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTitleText(String text) {
        // statusText is stored even when the view is not found. It is saved across recreation and
        // compared with R.string.no_track in several places to decide whether a title may be
        // overwritten.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Records the list scroll position and the player state in this activity's private
     * preferences. Nothing is written while layoutManager is null. refreshAdapter later reads
     * listIndex back.
     */
    void savePlaybackState() {
        // Save list index
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // on screen, for example an empty list. That case is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            // Save position and player state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // playerState and currentTrack are written only when a playlist exists, so a
                    // save made before loading keeps any older values for those two keys.
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True when both the service and a local playlist exist and isSamePlaylist matches them. The
     * service may be playing something else entirely, in which case most controls act on the local
     * playlist only.
     */
    private boolean isServicePlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSamePlaylist(p)) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Looks the view up lazily and caches it. onStop does not clear this field, unlike
     * trackTitleView and seekBar.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar lazily if needed, moves it to 0 and resets the current-time text to
     * "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the argument is true and the
     * service holds this playlist. For example, passing true while the service plays another
     * playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean stopIfIsTheCurrentPlaylist) {
        boolean isPlaying = stopIfIsTheCurrentPlaylist && isServicePlayingThisPlaylist();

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

    /**
     * Starts an asynchronous rebuild of the playlist by the playlist manager service. The manager
     * answers with PLAYLIST_EXPANDED or an ERROR broadcast, which PlaylistManagerReceiver handles.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio454206_PlaylistManager.class);

        // Builds the starting playlist with the same path, id and stored modes used by the manual
        // build in onCreate. The manager reads it through the static setCurrentPlaylist below, not
        // through the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio454206/playlist_880775_710560_454206";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist p = expander.build();

        // Must come before startService, because the manager reads this static value when it
        // handles the EXPAND intent.
        Audio454206_PlaylistManager.setCurrentPlaylist(p);
        // The manager gets the resource ids of the four parallel track arrays, plus the file name
        // it should save to once expanding is done.
        intent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454206_track_files);
        intent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454206_track_titles);
        intent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454206_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454206_track_types);
        intent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
                "Audio454206_playlist.json");
        intent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Shows the refresh spinner, or remembers the request if the menu item does not exist yet.
        // The spinner is stopped on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }



    /**
     * Brings every playback widget in line with the service. When the service holds this playlist,
     * the seek bar, times, title and buttons mirror it. Otherwise all of them fall back to the "no
     * track" look.
     */
    private void updateUiFromService() {
        // Looked up again on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                boolean serviceHasPlayer = audioService.hasTrack();
                if (serviceHasPlayer) {
                    seekBar.setMax(audioService.getDuration());

                    // Replaces the title only when nothing meaningful is shown, so an error
                    // message or a title from a NOW_PLAYING_TEXT_CHANGED broadcast is not
                    // overwritten by this refresh.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    String timeText;
                    // The service reports -1 for an unknown position or duration, and that is
                    // shown as progress 0 and "0:00".
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Starts the once-a-second progressUpdater chain, which keeps posting
                        // itself only while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. It reacts only to changes made by
                // the user's finger, and it seeks only while the service still holds this
                // playlist. The time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isServicePlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passing isPlaying means a paused service shows the play button, not the pause
                // button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reached when there is no service or it holds another playlist. Seeking is
                // disabled, the times read "0:00", the title becomes no_track, and every row is
                // redrawn against that state.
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
    }

    /**
     * Static, so every instance of this activity shares the one helper used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most methods test it for null before
     * sending intents to the service class.
     */
    private AudioService audioService;

    /**
     * Polls the service's position once a second while it plays. When isPlaying turns false, the
     * chain stops rescheduling itself, and a later updateUiFromService starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    // Passes the -1 straight to the seek bar, while the text shows "0:00".
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // ---------- Menu pull-down ----------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed from the menu
        // altogether.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only for expandable playlists. It is cached in refreshItem so
        // start/stopRefreshAnimation can swap its action view.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // Catches a spinner request made before this menu existed: startRefreshAnimation only
            // set progressRunning at that time, and can now attach the view.
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the radio items always reflect the stored preference.
        // Only SEQUENTIAL maps to "off"; every other shuffle mode checks "on".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem item = shuffleSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode not listed in the switch keeps the "off" item checked.
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false are passed on to super.onOptionsItemSelected, which may
        // still handle them.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The share text is built from the first source that gives one. First, the service's
            // now-playing text plus the current item's shareable uri, whenever the service has a
            // track, even from another playlist. Next, the local current item. Last, the app-name
            // fallback.
            case R.id.share: {
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null &&
                            serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        // For example, service text "Song" with a shareable uri U becomes the
                        // listening_to string formatted with "Song", then a space, then U.
                        messageText = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else {
                    // getCurrentIndex of -1 means no local track is selected, so the fallback
                    // below is used.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        messageText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppText.getName(this, fallbackLabelId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
            }
            result = true;
            break;

            // Saves the list position and player state first, then asks the manager to expand the
            // playlist again. The new result arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                // Save playback state when we refresh...
                savePlaybackState();

                // Expand the playlist again
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            // result stays false in both shuffle cases, so the item is also passed to super after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Each repeat item takes effect only while a playlist is loaded; otherwise it falls
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Stopping is requested with an intent to the service class, using the stop action
            // string the service supplies, so it only works while the service reference is held.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio454206.this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    // ---------- TrackInfo ---------------

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Holds the scroll offset of the track info dialog. It is saved in onSaveInstanceState only
     * while the dialog is showing, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. It decides whether onPrepareDialog
     * fills dialog 2 and whether onCreate asks for a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched behind dialog 3. It is saved under GettingTrackInfo so a
     * recreated activity can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    MetadataTask infoTask;
    /**
     * Url passed to isNewBadHtml. A live item whose url equals it is not queried again. It is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;

    /**
     * Builds the two managed dialogs this activity uses. Id 2 is the track info popup and id 3 is
     * the indeterminate "getting info" progress dialog; any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id)
        {
            // The view is inflated once when the dialog is created. Its contents are written later
            // in onPrepareDialog each time the dialog is shown.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog popup = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not treated
                                // as open after it closes.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                return popup;
            }

            // Cancelling this dialog cancels the fetch and calls removeDialog(3), so the next
            // showDialog(3) builds a new dialog and runs onPrepareDialog again with a new
            // pendingItem.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }) ;

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * Called before each showing of a managed dialog. For id 2 it copies the stored trackInfo
     * strings into the view. For id 3 it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: {
                // Nothing is written unless showingTrackInfo is set, so a dialog 2 shown through
                // another path keeps its previous contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // The title row is always visible and uses the track_has_no_title text
                            // when empty. The other five sections are hidden completely when their
                            // text is null or empty.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleTextView.setText(trackInfoTitle);
                            } else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // For artist, album, year, shoutcast and description, each section is a
                        // heading, a divider line and a text view, and all three are shown or
                        // hidden together.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after the new description text
                                // has been laid out. A saved trackInfoScrollY can then be reached
                                // after rotation.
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
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }

                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }

                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
            break;

            // Starts the right metadata fetch for pendingItem and returns with dialog 3 still on
            // screen while the task runs. If pendingItem is null, the code posts a runnable to
            // handler.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with MetadataFetchTask, and assets and other files
                    // are read locally. A live url equal to lastFailedUrl is not queried again, and
                    // the dialog shows only the item's own fields. A null url also counts as not
                    // new.
                    if (item.type.isLive()) {
                        // Live streams: only query the stream again if its url differs from the last bad one
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            // The callback object gets this activity and the item. The task itself
                            // is kept in infoTask so it can be cancelled.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio454206$16(this, item));
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            return;
                        }

                        // A repeated failing url, or a null url, is not fetched again. The dialog
                        // opens at once using the item's own fields.
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // pendingItem is set again so onSaveInstanceState can keep the item while the
                    // local read is running.
                    pendingItem = item;

                    TrackInfoCallback resultHandler = new Audio454206$17(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(resultHandler);
                        infoTask = assetTask;

                        try {
                            String assetName = item.uri;
                            // Asset names are resolved inside the playlist's folder when it has
                            // one. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String path = (playlist != null) ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                assetName = path + "/" + assetName;
                            }

                            // openFd throws IOException when the asset cannot be opened. The catch
                            // below handles that.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException e) {
                            // On failure the fetch state is cleared before posting, so the
                            // progress dialog is not tied to a task that never started.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio454206$18(this, item));
                            }
                            return;
                        }
                    }

                    // Any item that is neither live nor an asset is read by StreamMetadataTask
                    // from its uri.
                    StreamMetadataTask fileTask = new StreamMetadataTask(resultHandler);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                } else {
                    if (handler != null) {
                        handler.post(new Audio454206$19(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * True only for a non-null url that differs from the last url recorded as bad. Calling it does
     * not change lastFailedUrl.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows. Artist, album and year are always set
     * to empty, so those sections stay hidden. The description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata result) {
        String shoutcastText;

        // Compared by reference: only the exact object returned by TrackMetadata.empty() counts as no
        // result, and a null result is treated the same way.
        if (result != null && result != TrackMetadata.empty()) {
            // Uses the platform line separator to build both the two-part title and the multi-line
            // listener summary.
            String newline = System.getProperty("line.separator");

            // When the stream names a song, the title shows the item title, a blank line, then the
            // song. For example, "Radio One" and "Track A" give "Radio One", an empty line, "Track
            // A".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status picks the "online" string, and zero picks "offline". Four more
            // lines follow: current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcastText =
                    getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, result.bitrate);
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
     * Clears the fetch state at once, then does all dialog work through handler. The handler is
     * created when the activity is constructed, so that work runs on the main thread whichever
     * thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // same as dismissDialog()

                    // The fields are written before showDialog(2), so onPrepareDialog reads the
                    // new values rather than the previous track's.
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // ---------- User actions ---------------

    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
     * then starts it, and the value is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents. Prev and
     * next go to the service only while it holds this playlist; otherwise they move the local
     * cursor. The two indicators cycle the stored modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Plays from the local current index, or from 0 when no playlist is loaded.
                    // Player type 0 is sent in the same way as in onStart.
                    int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                    startService(intent);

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
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Without the service on this playlist, prev/next only move the local current
                // index. All rows are redrawn so the highlighted row follows the cursor.
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. Any other stored mode is treated like
                // SHUFFLE and switches to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast that names the new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // ---------- Largely presentation ----------

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are kept in this named file. List position and playback state
        // go to getPreferences(Context.MODE_PRIVATE), which is private to this activity class.
        return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when it is absent. valueOf throws
     * IllegalArgumentException for a stored name that no longer matches a constant. The playlist
     * and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default. For
     * example, a stored "SHUFFLE" returns SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * One Toast instance is created lazily and reused. Each call sets its text and shows it, and
     * an empty or null message shows nothing.
     */
    private void showToast(String txt) {
        if (txt != null && txt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(txt);
                toast.show();
            }
        }
    }

    // ---------- Helper function to start playing a track ---------------

    private String statusText;

    /**
     * Plays one row of the list. The local index is moved first, even if the method then bails
     * out. The track is looked up through the adapter, the playlist is registered with the
     * service, and a play intent with the index is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        //-- get track
        AudioItem track = null;
        {
            // The adapter's item at this position is used only to check that the row exists; the
            // service receives the index, not the item.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                track = adapter.getItem(position);
            }
        }

        //-- if track is not valid or there is no service, bail...
        if (track == null || audioService == null) {
            // Without a valid track or a service reference, only the local index has changed.
            return;
        }

        // Register our playlist with the service before asking it to play
        audioService.setPlaylist(playlist);
        // Reset the service's start index and auto-play in the same way as onServiceConnected.
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", position);
        startService(intent);

        // Forces setTitleText and updateUiFromService to look the title view up again.
        trackTitleView = null;

        // If the service is not bound yet, the same play intent is used to bind, and
        // onServiceConnected refreshes the UI. Otherwise the refresh happens now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateUiFromService();
        }
    }
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // ---------- Activity life cycle ---------------

    private Playlist playlist;

    /**
     * The three receivers are registered with the LocalBroadcastManager in onStart and
     * unregistered in onStop. A null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean playlistExpandable;

    /**
     * Cancelled and dropped in onStop, so a finished sync cannot redraw the list of a stopped
     * activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and to false in onPause.
     */
    private boolean retainingConfig;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request started by requestWriteSettingsPermission for the system
        // write-settings screen. Once that screen returns with permission granted, the stored
        // request continues through the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If we can write settings now, resume from where we were
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) the WRITE_SETTINGS permission is granted at install time, so true is
     * returned without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and pendingItem cleared before the activity goes away, so a
        // finished fetch is not set up to show a dialog on it.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which starts an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent(
                "com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.action.LOAD",
                null,
                Audio454206.this,
                Audio454206_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
                "Audio454206_playlist.json");

        intent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Attaches the current playlist to the list, restores the saved scroll row, and then carries
     * out any pending autoplay request. It returns at once when there is no RecyclerView.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Add adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, and later calls only swap its playlist, so scroll state
            // and view holders survive a reload.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio454206));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Uses the row saved by savePlaybackState, or 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            // Start the requested track only if the service is stopped, or is
            // paused on a playlist other than ours
            if (autoPlayTrack >= 0) {
                // A pending request starts playback only when the service is stopped, or paused on
                // another playlist. For example, AutoPlayTrack 2 with the service paused on this
                // playlist plays nothing, and the request is still cleared.
                boolean isPlaylistRegistered = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistRegistered)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning == true) {
                boolean isPlaylistRegistered = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistRegistered)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            startFromBeginning = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the dialog and refresh state that onCreate reads back: the pending fetch item, the
        // failed url, the dialog flag and scroll offset, the six info texts, the refresh flags and
        // the status text.
        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog's ScrollView, and only while it is
        // showing. Otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in order: inflate the controls, wire the buttons, set up the list,
        // restore saved state, read the launch extras, and finally load or build the playlist,
        // which needs all of the above.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454206_activity_title);

        {
            // setInflatedId(NO_ID) keeps the id given in the inflated layout itself, instead of
            // replacing it with one chosen here.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
        // Play and pause are cached in their fields, while prev, next and the two indicators are
        // only given this activity as click listener.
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

        //-- prev button
        {
            ImageButton theImageButton = (ImageButton) findViewById(R.id.prev);
            if (theImageButton != null) {
                theImageButton.setOnClickListener(this);
            }
        }
        //-- next button
        {
            ImageButton theImageButton = (ImageButton) findViewById(R.id.next);
            if (theImageButton != null) {
                theImageButton.setOnClickListener(this);
            }
        }
        //-- shuffle button
        {
            ImageButton theImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (theImageButton != null) {
                theImageButton.setOnClickListener(this);
            }
        }
        //-- repeat button
        {
            ImageButton theImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
            if (theImageButton != null) {
                theImageButton.setOnClickListener(this);
            }
        }

        // The layout must contain R.id.recycler; a missing view would fail here and in the many
        // later uses of recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore instance state here
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was pending. It
        // changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTitleText(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        {
            Intent startIntent = getIntent();
            // Launch extras are read only on a fresh start, so rotating the screen does not replay
            // an autoplay request.
            if (startIntent != null && savedInstanceState == null) {
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

                boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
            }
        }

        // startFromBeginning is cleared on every create. Only autoPlayTrack can carry a start
        // request into refreshAdapter or onServiceConnected.
        startFromBeginning = false;
        // If the manager is already busy, for example from before the activity was recreated, no
        // new load is started; only the spinner is shown.
        if (!Audio454206_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio454206_track_types,
                    R.array.Audio454206_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000L is 86,400,000 ms. 0 is passed instead when track info is
                // showing or being restored.
                long maxAgeMillis =
                        (!showingTrackInfo && !restoringTrackInfo) ? (24 * 60 * 60 * 1000L) : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // ---------- create expanded playlist manually ----------

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // For non-expandable playlists, the list is built synchronously from the four
                // parallel resource arrays and shown right away, without the manager service.
                expander.path = "Audio454206/playlist_880775_710560_454206";

                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio454206_track_files,
                        R.array.Audio454206_track_titles,
                        R.array.Audio454206_track_descriptions,
                        R.array.Audio454206_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id here and in expandPlaylist, so both
                // routes give the same id.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();

                refreshAdapter();
            }
        } else {
            // After recreation these flags come from the saved bundle instead, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio454206_track_types,
                        R.array.Audio454206_track_files);
            }

            // Show busy indicator while the playlist manager is working
            if (Audio454206_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }

        // -1 asks applyToolbarColors to take its colors from the toolbar theme, until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color, which leaves the control area's background unchanged. The
        // accent color is applied in either case.
        if (color != -1) {
            toolbarColor = color;

            // Color top of UI the same color as the toolbar
            {
                // Paints the control area in the toolbar color so both read as one band.
                LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
                if (layout != null) {
                    layout.setBackgroundColor(toolbarColor);
                }
            }
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only for expandable playlists when the activity comes back after being stopped.
        // Manager status EXPANDED re-expands, SAVED reloads with a one-day limit (86,400,000 ms),
        // and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio454206_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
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
     * Runs one "set as sound" request once external storage access is granted. The request code
     * and track are stored first, because permission results and dialog callbacks read them later.
     */
    private void applyWithStoragePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without the permission, either a rationale dialog is shown or the system request starts
        // at once. Both end in onRequestPermissionsResult, which then runs setAsSound.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored pendingRequestCode rather than the
                                        // parameter, so the result comes back under the code saved
                                        // when this method was called.
                                        ActivityCompat.requestPermissions(Audio454206.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context menu
            // group ids. Any other code does nothing, but the pending pair is still cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to allow system settings writes and opens the system screen for this package.
     * The request is stored so onActivityResult can continue it under code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button opens the settings screen. Negative, and any
                        // other button, drop the stored request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener is given to both buttons, so callers switch on the button constant. Back
     * or tapping outside goes to cancelListener.
     */
    private void showConfirmDialog(String msg,
                                   android.content.DialogInterface.OnClickListener listener,
                                   android.content.DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Works out the two tints and paints every control. When accentColor is -1, the primary color
     * is read from the toolbar theme's primary text color if the theme attribute exists; otherwise
     * primaryTint keeps its value.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            // No color given: derive one from the toolbar theme, if there is one
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryTint = accentColor;
            }
        } else {
            primaryTint = accentColor;
        }

        // accentTint starts equal to primaryTint and becomes the theme's secondary text color,
        // derived from primaryTint, when a toolbar theme is set.
        accentTint = primaryTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryTint);
        }

        {
            // primaryTint goes to play, pause, prev, next, the title and both time texts. Only the
            // shuffle and repeat indicators use accentTint.
            ImageView img = (ImageView) findViewById(R.id.play);
            if (img != null) {
                img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            ImageView img = (ImageView) findViewById(R.id.pause);
            if (img != null) {
                img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.track_title);
            if (v != null) {
                v.setTextColor(primaryTint);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.time_current);
            if (v != null) {
                v.setTextColor(primaryTint);
            }
        }

        {
            ImageView img = (ImageView) findViewById(R.id.prev);
            if (img != null) {
                img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView img = (ImageView) findViewById(R.id.next);
            if (img != null) {
                img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView img = (ImageView) findViewById(R.id.indicator_shuffle);
            if (img != null) {
                img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
            if (img != null) {
                img.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView v = (TextView) findViewById(R.id.time_total);
            if (v != null) {
                v.setTextColor(primaryTint);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * the player is doing. It returns whether any record changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground dereferences it without a check.
         */
        Audio454206 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is done unless both a playlist and a cache service exist, and the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another playlist, the empty item stands in for the service's track, so
                    // no row is treated as the one now playing.
                    AudioItem serviceItem =
                            (isCurrentPlaylist) ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every iteration, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(serviceItem);

                            // If there is a cached item, update it
                            if (activity.cacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record flagged cached loses the flag when caching is off or
                                // its file is missing. A DOWNLOADED record without the flag gains
                                // it if the file is there; otherwise it is reset to NONE.
                                if (cacheItem.cached) {
                                    // If the cache file has gone missing, then mark the item as not cached
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Reads the state from the record fetched above, which is not
                                // refreshed after the setItemFlag or setItemStatus calls.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued items are downloaded when they are
                                // downloadable and not live streams.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is no longer the service's current one is set to STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused. In any other state the record is
                            // left untouched and the loop moves on.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(url, playState);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a bound service, assume this playlist isn't the one playing
                    int count = activity.playlist.size();
                    // Without a bound player, only the flag-and-file check runs; play states are
                    // not touched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            // If there is a cached item, update it
                            if (activity.cacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object oResult) {
            // Redraws the whole list only when the pass changed something and was not cancelled.
            boolean changed = ((Boolean) oResult).booleanValue();

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged() ;
                        }
                    }
                }
            }
        }
    }

    // ---------- Helper functions ---------------

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu's group id names the action and the item id carries the row position, which
        // onContextItemSelected reads back from getItemId. An invalid position leaves the menu
        // empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device; the notification and alarm
            // entries depend only on their flags.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position put there by onCreateItemContextMenu. An id of -1
        // goes straight to super.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Group 12 downloads a track into the cache, directly when the cache service is bound,
            // otherwise through a DOWNLOAD intent with auto-play off. Live and non-downloadable
            // items are skipped.
            case 12:
                // Download the track into the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                String uri = audioItem.uri;
                                boolean autoplay = false;
                                cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", autoplay);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Group 13 cancels a download, but only through a bound cache service; there is no
            // intent fallback.
            case 13:
                // Remove the track from the cache
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Group 11 queues a download that starts playback when ready. The play request is
            // wrapped in a PendingIntent together with a second PendingIntent that reloads the
            // saved playlist file.
            case 11:
                // Play the track from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras are matched as the same
                            // one, so a shared code could reuse an older play request.
                            int startPlayingRequestId = IdGenerator.next();

                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.mivorio.dev710560.app880775.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio454206_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio454206_PlaylistManager.createLoadIntent(this, "Audio454206_playlist.json");
                            playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    startPlayingRequestId,
                                    playIntent,
                                    0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // downloadAllowed false and autoplay true go with the play
                            // PendingIntent. Without a bound service, the same request travels as
                            // DOWNLOAD intent extras.
                            if (cacheService != null) {
                                String url = audioItem.uri;
                                boolean downloadAllowed = false;
                                boolean autoplay = true;
                                cacheService.enqueueDownload(url, downloadAllowed, autoplay, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                String uri = audioItem.uri;
                                boolean autoplay = true;
                                cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", uri);
                                cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", autoplay);

                                cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            // Group 6 stores the item and shows the progress dialog. onPrepareDialog then picks
            // the fetcher and starts it.
            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isLive = audioItem.type.isLive();

                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 first make sure system settings can be written, then check storage
            // permission, and only then call setAsSound.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Group 4 shares one row's text, falling back to the app name when buildNowPlayingText
            // returns an empty string.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            //-- build the message
                            String message = buildNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppText.getName(this, fallbackLabelId));
                            }

                            //-- share the message
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15:
                // Play selected track
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and rewind act on the player only when the service holds this playlist
            // and the chosen row is its current track.
            case 16:
                // Pause playback
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio454206.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop playback
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio454206.this,
                                audioService.getClass()));
                    }
                }
                break;

            // Group 18 rewinds. For the playing track it seeks to 0 and resets the cached
            // progress. For any other row, only the cached progress is reset, and only when the
            // cache service is bound. The list is redrawn when either happens.
            case 18:
                // Rewind to the start
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            String url = playlist.getUri(index);
                            cacheService.setItemProgress(url, 0);
                        }

                        changed = true;
                    } else {
                        if (cacheService != null) {
                            String url = playlist.getUri(index);
                            cacheService.setItemProgress(url, 0);
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Group 19 deletes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev710560.app880775.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, including cases whose checks failed.
        return true;
    }

    /**
     * Builds the share text. For example, title "Song", album "Live", year "1999" and no artist
     * give "Song (Live, 1999)", followed by a space and the uri when the item has a shareable one.
     * A track without a title shares only its uri. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem track) {
        StringBuilder t = new StringBuilder();

        if (track != null) {
            String text = track.title;
            if (text != null && text.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Album, artist and year appear in that order, joined by ", ". For example, title
                // "Song" with artist "A" and year "2001" only gives "Song (A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                t.append(text);

                if (track.hasShareableUri()) {
                    if (text.length() > 0) {
                        t.append(" ");
                    }
                    t.append(track.uri);
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    t.append(track.uri);
                }
            }
        }

        return t.length() > 0 ? getString(R.string.listening_to, t.toString()) : "";
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as phone-capable. Devices reporting PHONE_TYPE_NONE do
        // not, which hides and blocks the ringtone option.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks each precondition in turn and shows a toast naming the first one that fails: storage
     * mounted, playlist loaded, valid row, not a live stream, and a phone for ringtones. The
     * track, folder and type then go to SetRingtoneService.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position)) ?
                        playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454206_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the list position on every pause, so returning to the screen restores the scroll.
        super.onPause();

        // Save list index
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones sent from applyWithStoragePermission. A grant runs setAsSound
        // with the stored track. The pending pair is cleared afterwards for every code, including
        // those passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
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
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onStart() {
        // Binds to the player with a START intent unless a bind is already done or in progress. It
        // then registers the three local receivers and refreshes the UI, which shows the "no
        // track" look while no service is connected.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;

            Intent launchIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this,
                    AudioService.class);
            launchIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);

            bindService(launchIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this app's process, such
            // as the service's state, position, title, track and error updates.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateUiFromService();
    }

    @Override
    protected void onStop() {
        // Undoes onStart and stops background work. The playlist is saved if the manager has not
        // saved it yet, the cache sync is cancelled, the player is unbound, receivers are removed,
        // and cached views are dropped so they are looked up again.
        super.onStop();

        if (playlistExpandable) {
            if (Audio454206_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // Stop the cache sync so it doesn't update the list after we've stopped
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from player
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister for broadcasts from our service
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
        stopTitleBlink();

        // seekBar is cleared here, and updateUiFromService looks it up again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The playlist is handed over through the static setter before the SAVE intent, because the
     * manager reads it from there, not from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.action.SAVE",
                null,
                this,
                Audio454206_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
                "Audio454206_playlist.json");

        Audio454206_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout and progressRunning
     * stays false. Otherwise progressRunning records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        }

        progressRunning = startProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressRunning = false;
    }

    // Keeps the service's playlist in step with a freshly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // In both callers, playlist has already been set to newPlaylist, so this compares
                // the service's copy with the new object.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over into the new playlist
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // ---------- Broadcast receivers ---------------


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this playlist, so updates from
            // another screen's playback do not change this one.
            String action = intent.getAction();

            boolean isPlayingThisPlaylist = isServicePlayingThisPlaylist();

            if (!isPlayingThisPlaylist) {
                // ignore callbacks for other playlists
                return;
            }

            if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                String stateId = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlaybackState constant in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateId);
                switch (state) {
                    case Preparing:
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

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Stopping clears the title, except when it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updateUiFromService();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                }

                // Every state change redraws all rows, so per-row play indicators follow the
                // service.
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
                String trackTitle = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped, unless the placeholder is already shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // Clear this string if we've stopped playback
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTitleText(trackTitle);
            } else if ("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes results from the playlist manager. A loaded or expanded playlist replaces
            // ours, gets the stored modes, is synced with the service and shown. A failed load
            // starts an expand, and an expand error stops the spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before our playlist is replaced, so it tells whether the service held
                // the old playlist, or none at all.
                boolean isPlayingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio454206_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager straight after
                    // adopting it.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateUiFromService();

                    // Restart the blink animation if the service is playing this playlist but paused
                    if (audioService != null) {
                        if (isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without saving or refreshing the player UI.
                // The spinner stops in either case, even when the manager has no playlist.
                boolean isPlayingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio454206_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app880775.Audio454206.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // Only ERROR_EXPANDING changes anything here, by stopping the spinner that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
