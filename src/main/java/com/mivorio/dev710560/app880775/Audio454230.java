/*
 * Drives a screen that lists audio tracks and controls playback through AudioService. The list is
 * built from the Audio454230 resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved through the Audio454230_PlaylistManager service, whose results return as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers; onStop saves, unbinds and unregisters them. Seek bar, times, title and play/pause
 * follow AudioServiceReceiver broadcasts and a one-second poll, and most of them react only while
 * isPlayingCurrent holds. Row context menus lead to track-info fetches, sound setting after
 * permission checks, sharing and cache actions.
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

public class Audio454230 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 and is passed to AppText.getName to name the fallback share text when no track
     * text could be built.
     */
    int fallbackLabelId = -1;

    /**
     * Created lazily by showToast and reused for every message, with setText replacing its text
     * before each show.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next and the time and title texts; applyToolbarTheme
     * replaces this start value from the toolbar theme or the color it is given.
     */
    private int normalColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarTheme derives it
     * from the toolbar theme, or sets it equal to normalColor when the theme does not resolve.
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * Set in playlistConnection.onServiceConnected and cleared only in onDestroy, so the reference
     * outlives the binding after onStop; callers still check it for null.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection; bindRequested marks a bindService call whose
     * connection may still be pending, so onStart and playTrack do not bind twice. onStop clears
     * both together.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Reached through cacheConnection. While it is null, the download, add and delete context
     * actions start AudioCacheService with an intent instead, and the reset and remove actions can
     * do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; a null field
     * means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Views are looked up lazily and cached. onStop and playTrack set titleView to null, and
     * onStop also clears seekBar, so the next use finds them again in the current layout.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Decide both whether onCreateItemContextMenu adds the ringtone, notification, alarm and share
     * entries and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as a toolbar action with its icon; when
     * false it removes the item.
     */
    private boolean shareOnToolbar = true;
    /**
     * Item whose track info is being fetched. It is saved as GettingTrackInfo in instance state,
     * and a restored non-null value makes onCreate treat the state as wasPlaying and load the
     * playlist with a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, refreshList or onServiceConnected plays track 0 once playlist and service are
     * both present. onCreate sets it to false.
     */
    private boolean pendingAutoPlay;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last swatch color from onToolbarSwatchReady, also applied as the music controls background.
     */
    private int swatchColor;

    /**
     * True when the track resource arrays call for loading through Audio454230_PlaylistManager. It
     * chooses between loading and building the list in onCreate and gates saving in onStop and
     * reloading in onRestart; it is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The list shown in the RecyclerView. onServiceConnected can replace it with the service's
     * instance and PlaylistManagerReceiver with the manager's list, so a reference kept elsewhere
     * can go stale.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Same register and unregister cycle as audioReceiver, for manager results and ringtone
     * service broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none. Whichever of
     * refreshList and onServiceConnected first sees both playlist and service acts on it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Metadata
    boolean showingTrackInfo;
    /**
     * Fields shown by the track info dialog. showTrackInfo fills them, onSaveInstanceState stores
     * them and onCreate restores them, so the dialog can be filled again after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description; captured from the live view in
     * onSaveInstanceState, reapplied in onPrepareDialog and reset to 0 for each new track info.
     */
    int trackInfoScrollY;
    /**
     * View of the most recently created track info dialog; onPrepareDialog and onSaveInstanceState
     * read the text and scroll views from it.
     */
    private View trackInfoView;
    /**
     * The running metadata fetch. Cancelling the progress dialog or onDestroy cancels it, and
     * showTrackInfo or a failed asset open sets it to null.
     */
    MetadataTask metadataTask;

    /**
     * A live stream whose uri equals this value gets empty track info without a fetch. It is
     * stored as LastBad7Html and restored in onCreate; volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastFailedUrl;

    /**
     * Menu item that shows a progress view while the playlist is expanding; null before the menu
     * is created or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before refreshMenuItem existed, so onCreateOptionsMenu shows
     * it once the item is found. Kept in instance state.
     */
    private boolean progressStarted;
    /**
     * Whether the menu keeps the refresh item; set from playlistExpandable in onCreate and kept in
     * instance state.
     */
    private boolean needRefresh;
    /**
     * Last text passed to setTrackTitle, even when no title view exists; kept in instance state
     * and compared against no_track by refreshControls and the service receiver.
     */
    private String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheSession;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;


    private boolean isPlayingCurrent() {
        // True only when the bound service's list isSamePlaylist this activity's list. Many controls act
        // only in that case.
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));

    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone. Used to hide the ringtone entry and to refuse
     * TYPE_RINGTONE in setRingtone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * If the menu item exists, its action view becomes the refresh_progress layout at once and
     * nothing is left pending; otherwise progressStarted stays true so onCreateOptionsMenu calls
     * this again once refreshMenuItem is set.
     */
    private void showRefreshItem() {
        boolean startAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startAnimation = false;
        }

        progressStarted = startAnimation;
    }

    /**
     * Clears progressStarted too, so a later onCreateOptionsMenu does not bring the progress view
     * back.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressStarted = false;
    }

    /**
     * Syncs the control bar with the service. seekBar is looked up every time because onStop
     * clears it. Without a service playing this list, everything resets to 0:00, no_track and a
     * disabled seek bar; otherwise duration, position and title come from the service and the
     * one-second poll restarts while it plays.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeLabel();
                // Rows are rebound so the adapter redraws them for the changed service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // With no track the seek bar stays enabled at 0 while the title and times keep their
            // previous text.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached yet or the shown text is
                // missing or no_track, so an error or other text set by a receiver stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                String currentTimeStr;
                // A position of -1 from the service shows as progress 0 and 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentTimeStr = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeStr = "0:00";
                }
                setCurrentTimeText(currentTimeStr);
                int total = audioService.getDuration();
                String totalTimeStr = total != -1
                        ? TimeFormatter.format(total)
                        : "0:00";
                setTotalTimeText(totalTimeStr);
                if (audioService.isPlaying()) {
                    // Starts the poll that keeps position and time moving while playing;
                    // progressRunnable then reposts itself.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on every refresh. fromUser filters out the setProgress
            // calls this class makes, and a drag while another list plays only moves the time
            // label without seeking.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // updatePlayPauseButtons also checks isPlayingCurrent, so the result depends on both
            // conditions.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }



    /**
     * Shows exactly one of play and pause. The argument counts only when the service plays this
     * activity's list; for example, true while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrent()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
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
     * Each run toggles the current time label between visible and invisible. It is started when
     * playback pauses and stopped by showCurrentTimeLabel; when runs happen is left to
     * BlinkController.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink run hides the label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Stops blinking and forces the label visible, so a blink cycle never leaves it hidden after
     * playback resumes or stops.
     */
    void showCurrentTimeLabel() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar and time text and reposts itself one second later while the service
     * plays. The chain ends when the service stops playing, no service is set, or onStop has
     * cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll row and track
     * state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name with SEQUENTIAL as default, so whenever preferences are present
     * the result is never null; the fallbacks to the list, the service or SEQUENTIAL apply only
     * without preferences. valueOf throws IllegalArgumentException for a stored name that is not a
     * constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String shuffleModeStr = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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

    /**
     * Sets the mode on both the activity's list and the service's list, updates the indicator,
     * persists the mode synchronously with commit, and toasts only a non-empty message: the
     * options menu passes null, the indicator button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Each choice of SHUFFLE reshuffles the activity's list, even if it was already in
            // shuffle mode.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null ) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled by itself only with no activity list or when
                // hasSameOrder(playlist) is false. After onServiceConnected both fields can hold
                // one instance, which the shuffle above has already reordered.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", newMode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints with normalColor and keeps the current drawable; SEQUENTIAL and any other mode
     * reset the drawable and tint with activeColor. updateRepeatIcon uses the same pairing of
     * normalColor for on and activeColor for off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ind = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ind != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ind.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Works like getShuffleMode, with OFF as both the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repModeStr);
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

    /**
     * Unlike setShuffleMode, the service gets the mode through setRepeatMode rather than by
     * writing its list's field, and nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", newMode.name());
                prefEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK differ only by drawable and both end up tinted with normalColor;
     * OFF and any other value use the plain repeat drawable with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView ind = (ImageView) findViewById(R.id.indicator_repeat);
        if (ind != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ind.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ind.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ind.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ind.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ind.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the view up on first use and does nothing when the layout has no such view;
     * setTotalTimeText and setTrackTitle follow the same pattern.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view lookup, so saved state and the no_track checks see
     * the newest text even while no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Ignores null or empty messages. The single Toast is made with empty text and receives each
     * message through setText.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Creates the adapter with this activity as context and as both listeners on the first call
     * and only swaps the list afterwards. It then restores the scroll row from listIndex, which
     * savePosition writes, and handles a pending autoplay request.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio454230));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preferences file, separate from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Returning here keeps autoPlayTrack and pendingAutoPlay set, so onServiceConnected can
        // still act on them.
        if (playlist == null || audioService == null) {
            return;
        }
        // A requested track plays if the service is stopped, or paused on another list. If it is
        // playing, or paused on this list, the request is dropped: for AutoPlayTrack 3 while the
        // service is paused on this same list, nothing plays and autoPlayTrack becomes -1.
        if (autoPlayTrack >= 0) {
            boolean isSameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            } else if (audioService.isPaused() && !isSameTrackList) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
            boolean isSameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused() && !isSameTrackList) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }

    }

    /**
     * Publishes a list built with this path, id and the stored modes through the manager's static
     * setCurrentPlaylist, then starts the manager with the EXPAND action, the four resource array
     * ids, the file name and SAVE_AFTER_EXPANDING true. The answer arrives as PLAYLIST_EXPANDED,
     * or as an ERROR with ERROR_EXPANDING; both hide the progress view shown at the end.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio454230_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio454230/playlist_880775_710560_454230";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        // The class name is the list id, the same value onCreate gives the directly built list.
        expander.id = getClass().getName();
        Playlist theList = expander.build();
        // The list is passed through a static field of the manager class, not the intent;
        // PlaylistManagerReceiver later reads the result with getCurrentPlaylist.
        Audio454230_PlaylistManager.setCurrentPlaylist(theList);

        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454230_track_files);
        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454230_track_titles);
        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454230_track_descriptions);
        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454230_track_types);
        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
                "Audio454230_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);

        showRefreshItem();
    }

    /**
     * Hands the activity's list to the manager through setCurrentPlaylist and starts the SAVE
     * action for Audio454230_playlist.json. onStop calls it only when the manager is not already
     * saving or expanding.
     */
    private void savePlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.action.SAVE",
                null, this, Audio454230_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
                "Audio454230_playlist.json");
        Audio454230_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    /**
     * Starts the LOAD action with a maximum file age. onCreate passes 0 when it restored a pending
     * track-info fetch or an open track info dialog, otherwise 86400000 ms (24 hours), as
     * onRestart does. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.action.LOAD",
                null, this, Audio454230_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
                "Audio454230_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live item and,
     * for TYPE_RINGTONE only, telephony. Each failure shows a long toast and stops; success hands
     * item, playlist folder and type to SetRingtoneService.
     */
    private void setRingtone(int contextMenuIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String typeStr = getTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(contextMenuIndex)) {
                item = playlist.getItem(contextMenuIndex);
            }
            if (item != null) {
                if (item.type.isLive()) {
                    String typeStr = getTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type is refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other value; the callers here pass only those three.
     */
    private String getTypeName(int type) {
        int id;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static helper with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454230_activity_title);
    }

    private static boolean enabled = true;

    /**
     * One helper shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Builds the screen: inflates the music controls, wires click handlers, restores saved state,
     * then starts a playlist load, builds the list directly from resources, or waits for a manager
     * job already running. Binding to the service and registering receivers is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454230_activity_title);

        // The controls come from a ViewStub; the button lookups below follow inflation so they can
        // find views inside the inflated layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // All buttons share this activity as listener; onClick tells them apart by view id.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        Intent intent = null;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so the layout has
        // to contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean wasPlaying = false;
        // Restores what onSaveInstanceState wrote; a pending track item counts as wasPlaying,
        // which sets the load's maximum age to 0 below.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedState.getString("LastBad7Html");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasPlaying = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // Autoplay is read only on a fresh start, so recreating the activity after rotation does
        // not start the track again.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new job is started here.
        boolean isManagerRunning = Audio454230_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagerRunning) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio454230_track_types,
                    R.array.Audio454230_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = wasPlaying || showingTrackInfo ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown at once, without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio454230/playlist_880775_710560_454230";
                expander = expander.addTracks(
                        this,
                        R.array.Audio454230_track_files,
                        R.array.Audio454230_track_titles,
                        R.array.Audio454230_track_descriptions,
                        R.array.Audio454230_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start expandability is recomputed so the refresh item is kept while the
            // running job finishes; after recreation the restored values stand.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio454230_track_types,
                        R.array.Audio454230_track_files
                );
                needRefresh = playlistExpandable;
            }
            boolean isExpanding = Audio454230_PlaylistManager.isExpanding(this);
            // Shows progress now or, before the menu exists, marks it pending through
            // progressStarted.
            if (isExpanding) {
                showRefreshItem();
            }
        }

        // Fix the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into contentAdLayout; onDelayedAdLoad loads into the same layout again.
        AdHelper.loadAd(this, adLayout);

        // Preset the lastRotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take both colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives AudioService broadcasts through LocalBroadcastManager while registered between
     * onStart and onStop. Every broadcast is dropped unless the service plays this activity's
     * list, so a different list in the service never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs a STATE extra naming a PlaybackState constant; otherwise it
                // throws.
                String stateStr = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // refreshControls restarts the poll; showCurrentTimeLabel ends a blink left
                    // over from Paused.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    // The time label blinks until the next Playing, Stopped or Preparing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Stopped resets position and time and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button, takes the title from the service
                    // and resets the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
                // Position comes from SEEK_POSITION, 0 if absent; the broadcast is ignored after
                // onStop has cleared seekBar.
                if (seekBar == null) {
                    return;
                }
                int currentPosition = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // case above.
                String text = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves it as is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                   setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Remembers the request and row, then asks whether to open the system write-settings screen.
     * OK launches it for this package with REQUEST_PERMISSION_SETTINGS and onActivityResult
     * resumes from the stored values; cancel, back or a touch outside clears them to -1.
     */
    private void requestSettingsPermission(final int requestCode, int contextMenuIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextMenuIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
                        startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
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

    /**
     * Below API level 23 this returns true without asking; from M on Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener covers back or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Codes 1 to 3 serve both as storage permission request codes and as the sound-type switch in
     * saveWithPermission and onRequestPermissionsResult; 50 marks the write-settings screen
     * result.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_PERMISSION_SETTINGS = 50;

    /**
     * The request and row waiting on a permission answer; -1 means none. onActivityResult resumes
     * only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second permission step, which needs WRITE_EXTERNAL_STORAGE. Without it, the system is asked
     * directly or after a rationale dialog, and onRequestPermissionsResult finishes with
     * pendingTrackIndex. With it, the sound is set for contextMenuIndex at once and the pending
     * values are cleared.
     */
    private void saveWithPermission(final int requestCode, int contextMenuIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextMenuIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                  @Override
                    public void onClick(DialogInterface dialog, int which) {
                      switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                              ActivityCompat.requestPermissions(Audio454230.this, permissions, pendingRequestCode);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                      }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // An unknown request code sets nothing here but still clears the pending values.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(contextMenuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setRingtone(contextMenuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM_SOUND:
                    setRingtone(contextMenuIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage request with the row kept in pendingTrackIndex. The pending values are
     * cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
                break;
            case REQUEST_PERMISSION_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Ids for the managed dialogs opened with showDialog.
     */
    private static final int DIALOG_TRACK_DESCRIPTION = 2;
    private static final int DIALOG_CONTACTING_SERVER = 3;


    /**
     * Managed dialogs are created here once and reused, with onPrepareDialog called before each
     * show. The track info view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_DESCRIPTION:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissal by OK or cancel clears showingTrackInfo, so
                            // onPrepareDialog and onSaveInstanceState stop treating the dialog as
                            // open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                          }
                    });
                return builder.create();
            case DIALOG_CONTACTING_SERVER:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the cancelled dialog, so the next showDialog
                            // creates a new one; this runs only while a task is set.
                            removeDialog(DIALOG_CONTACTING_SERVER);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each show. For track info it fills the view from the trackInfo fields; for the
     * progress dialog it starts the metadata fetch for pendingTrackItem, so each showing of that
     * dialog begins one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_DESCRIPTION: {
                // Nothing is filled when the dialog is not meant to be open or its view was not
                // created.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, artist, album, year, shoutcast and description, shows its
                // heading, divider and text only when its value is non-empty and hides all three
                // otherwise.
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll runs after this preparation, restoring the
                            // offset saved before recreation, or 0 for a new item.
                            scrollview.post(new Runnable() {
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                break;
            }
            case DIALOG_CONTACTING_SERVER: {
                final AudioItem item = pendingTrackItem;
                // Without an item, an Audio454230$19 built with this activity is posted and no
                // fetch starts.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio454230$19(this));
                    }
                    return;
                }
                // A live stream is queried only when its uri differs from lastFailedUrl, the last
                // uri that answered with HTML instead of metadata. That uri gets the empty info at
                // once.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        // The listener is an Audio454230$16 built with this activity and the item;
                        // metadataTask keeps the task so cancelling the dialog can stop it.
                        MetadataFetchTask.ResultListener resultListener = new Audio454230$16(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(resultListener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        break;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    break;
                }
                pendingTrackItem = item;
                TrackInfoCallback resultListener = new Audio454230$17(this, item);
                // Asset items are opened through the asset manager and read by AssetMetadataTask;
                // other items go to StreamMetadataTask with their uri.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(resultListener);
                    metadataTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the path: folder sounds and uri
                        // a.mp3 give sounds/a.mp3.
                        if (folder != null && !("".equals(folder))) {
                            assetPath = folder + "/" + assetPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and an
                        // Audio454230$18 for the item is posted instead.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Audio454230$18(this, item)
                            );
                        }
                    }
                    return;
                }
                StreamMetadataTask streamTask = new StreamMetadataTask(resultListener);
                metadataTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once and posts the rest to handler, so a caller on another thread
     * never touches dialogs. The posted part closes the progress dialog, fills the trackInfo
     * fields and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(
            new Runnable() {
                public void run() {
                    removeDialog(DIALOG_CONTACTING_SERVER);
                    // null and the shared TrackMetadata.empty() instance, compared by identity,
                    // both give the item title alone and a blank stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title follows the item title after two line separators:
                        // item News and song Live Hour give News, a blank line, then Live Hour.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + newLine + newLine
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream section: online when status is non-zero, else offline, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blank from here, so those sections stay
                    // hidden; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_DESCRIPTION);
                    isNewBadHtml(item.uri);
                }
        });
    }

    /**
     * True for a non-null url different from lastFailedUrl; a null url gives false. With
     * lastFailedUrl null, any non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Makes trackIndex current in the activity's list, hands that list to the service and starts
     * its play action with TRACK_INDEX. The index is set before the checks below, so it changes
     * even when the row lookup fails or no service is bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // A null item from the adapter, or a missing adapter, ends the call before the service is
        // touched.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // The intent targets the bound service's own class with its play action.
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX",
                trackIndex);
        startService(intent);
        // Cleared so the next setTrackTitle looks the view up again.
        titleView = null;

        // Binding with the play intent connects later, and onServiceConnected refreshes the
        // controls; when already bound they refresh now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshControls();
        }
    }

    // Hands the loaded playlist over to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            // The incoming list may be a new instance of the list the service is playing, for
            // example after a load or an expansion. If the service's list is not equals the
            // activity's list, the service's current track is carried over into the new instance.
            // That happens only when the service's list isSamePlaylist the incoming one. A service
            // playing a different list keeps it: the method returns before setPlaylist.
            if (!serviceList.equals(playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // When the service list has no current index or its current item differs from what
                // the service plays, the index is searched in the new list, first by item and then
                // by uri; for example, the playing item sitting at position 2 of the new list
                // gives 2.
                int trackIndex = serviceList.getCurrentIndex();
                if (trackIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        trackIndex = newPlaylist.indexOf(current);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // An index of -1, or one outside the new list, leaves newPlaylist's own current index
                // as it was.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The new list takes over the service's playback state; with no service list this step
            // is skipped.
            newPlaylist.playerState = audioService.getState();
        }
        // Reached when the service had no list or one that isSamePlaylist newPlaylist. startIndex is
        // reset together with the handover.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Holds the binding to AudioService. On connect it stores the service, refreshes controls,
     * reconciles the two lists, runs any pending autoplay and updates the mode indicators from
     * preferences.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshControls();

            // A service paused on this list makes the time label blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this list without autoplay. If it already plays the same
                // list, the activity and adapter adopt the service's instance so both share one
                // object. A service with a different list is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Unlike refreshList, this plays the requested track whatever state the service is
                // in.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators follow the stored preferences, which setShuffleMode and setRepeatMode
            // keep current.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it stores the service and calls
     * setCurrentFilename and preloadCache with fixed file names. Disconnect clears the flag and
     * cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.preloadCache("Audio454230_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Share is pinned to the toolbar with its icon or removed. The refresh item is kept only when
     * needRefresh, and a progress request made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored mode each time the menu is prepared; any
        // shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and repeat starts from off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = subMenu.findItem(id);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Items left unhandled go to super, whose result is returned. The shuffle cases leave
        // handled false, so super also sees them; the repeat cases count as handled only with a
        // playlist.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                {
                    if (playlist != null) {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, null);
                        handled = true;
                    }
                }
                break;
            case R.id.repeat_mode_single:
                {
                    if (playlist != null) {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, null);
                        handled = true;
                    }
                }
                break;
            case R.id.repeat_mode_all:
                {
                    if (playlist != null) {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, null);
                        handled = true;
                    }
                }
                break;
            case R.id.refresh:
                // Saves the scroll row before the expansion replaces the list; refreshList
                // restores it afterwards.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Stop sends the service's stop action even when it plays another list.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // goto_current_track shows only the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                {
                    // With a service track, the text is its now-playing text inside listening_to,
                    // followed by a space and the uri if shareable; title Song A with uri u gives
                    // listening_to of Song A, a space and u, and an empty title leaves the uri
                    // alone. Otherwise the activity list's current item goes through
                    // buildNowPlayingText.
                    String toShare = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track))) {
                            toShare = getString(R.string.listening_to, trackTitle);
                        }
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null && item.hasShareableUri()) {
                            if (toShare.length() > 0) {
                                toShare += " ";
                            }
                            toShare += item.uri;
                        }
                    } else {
                        int currentIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                        if (currentIndex != -1) {
                            AudioItem item = playlist.getCurrentItem();
                            toShare = buildNowPlayingText(item);
                        }
                    }

                    // Falls back to the label from AppText when nothing else produced text.
                    if (toShare.length() == 0) {
                        String castName = AppText.getName(this, fallbackLabelId);
                        toShare = getString(R.string.listening_to, castName);
                    }

                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, toShare);
                    startActivity(intent);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds share text for one item; trackArtist holds item.title. A null item, or one with
     * neither title nor uri, gives an empty string, which callers replace with the AppText
     * fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String toShare = "";
        if (item != null) {
            String trackArtist = item.title;
            if (trackArtist != null && trackArtist.length() > 0) {
                String artistTitle = item.artist;
                String albumTitle = item.album;
                String year = item.year;
                boolean hasArtist = artistTitle != null && artistTitle.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "Band", no album and year "1999" give "Song (Band,
                // 1999)". A remote item adds a space and its uri. Without a title, the uri alone
                // is used. A non-empty result passes through the listening_to string.
                if (hasArtist || hasAlbum || hasYear) {
                    toShare = trackArtist + " (";
                    if (hasArtist) {
                        toShare += artistTitle;
                        if (hasAlbum) {
                            toShare += ", " + albumTitle;
                        }
                        if (hasYear) {
                            toShare += ", " + year;
                        }
                    } else if (hasAlbum) {
                        toShare += albumTitle;
                        if (hasYear) {
                            toShare += ", " + year;
                        }
                    } else if (hasYear) {
                        toShare += year;
                    }
                    toShare += ")";
                } else {
                    toShare = trackArtist;
                }
                if (item.hasShareableUri()) {
                    toShare += toShare.length() > 0 ? " " : "";
                    toShare += item.uri;
                }
            } else {
                String title = item.uri;
                if (title != null && title.length() > 0) {
                    toShare = item.uri;
                }
            }
        }

        return toShare.length() > 0 ? getString(R.string.listening_to, toShare) : "";
    }

    /**
     * Buttons send intents to the bound service; play, pause and stop do nothing before it
     * connects.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands this list to the service first, even if the service was playing another
            // list, then starts it at the list's current index, or 0 with no list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves to the previous track itself; otherwise
            // only the activity list's cursor moves and rows redraw, with nothing played.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors prev, using AdvanceReason.MANUAL for the local move.
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, any non-sequential mode counting as on.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Back from the write-settings screen. If writing is now allowed and a request is pending,
     * saveWithPermission continues to the storage permission step; without the permission the
     * pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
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

    /**
     * Binds once per start with the START action, registers the three local receivers if missing,
     * and refreshes the controls. Until the connection arrives refreshControls shows the reset
     * state, and onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev710560.app880775.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter mediaFilter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
            mediaFilter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mediaFilter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
            mediaFilter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
            mediaFilter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
            mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, mediaFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshControls();
    }

    /**
     * Writes the scroll row and track state each time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Only expandable lists reload: an EXPANDED status starts a new expansion, SAVED reloads with
     * a 24 hour maximum age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio454230_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every field onCreate reads back. The scroll offset is read from the live dialog only
     * while it is open; otherwise no TrackInfoScrollY is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, plus the list's player
     * state name and current index. refreshList reads listIndex back.
     */
    void savePosition() {
        if (layoutManager == null) {
            return;
        }
        int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
        firstVisiblePos = firstVisiblePos != -1 ? firstVisiblePos : 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePos);
                if (playlist != null) {
                    String savedPlayerState = playlist.playerState.name();
                    editor.putString("playerState", savedPlayerState);
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy, cancels the cache task,
     * unbinds, unregisters the receivers and clears cached views. Clearing seekBar also ends the
     * progress poll at its next run.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Save the state for reloading
            if (!Audio454230_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A pending or completed binding is undone. bindRequested is cleared together with
        // serviceBound, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null ) {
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
        // The label is left visible so a blink does not leave it hidden when the screen returns.
        showCurrentTimeLabel();
        titleView = null;
        seekBar = null;
        // Also clears progressStarted, so the menu shows no progress until it is requested again.
        hideRefreshItem();
    }

    /**
     * Cancels a running metadata fetch and drops the service reference that onStop left in place.
     */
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
     * Negative positions are ignored; any other row plays through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids select the context action; each entry's item id carries the row position, which
     * onContextItemSelected reads back.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_DESCRIPTION = 6;

    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_CLEAR_BOOKMARK = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET = 18;

    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_ADD = 12;
    private static final int CONTEXT_GROUP_REMOVE = 13;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Adds entries for a valid row only. A null item gets the generic header and no track info
     * entry; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_DESCRIPTION, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id with the row position from the item id; an id of -1 or an unknown
     * group goes to super. Every handled group returns true, whether or not it acted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int pos = menuItem.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        Intent intent = null;
        switch (group) {
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_CLEAR_BOOKMARK:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the list the
                // service plays.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Reset on the current row of the service's list seeks to 0 and zeroes the saved
            // progress; on any other row it only zeroes the saved progress, which needs a bound
            // cache service. Rows redraw only when something was reset.
            case CONTEXT_GROUP_RESET: {
                boolean handled = false;
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playlistIsSame && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                    }
                    handled = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case CONTEXT_GROUP_DOWNLOAD: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(pos);
                // Only downloadable, non-live items are queued.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLive()) {
                    return true;
                }
                // Fresh request codes from IdGenerator keep each PendingIntent distinct, since
                // PendingIntent.getService matches an existing one by intent and request code.
                int requestCode = IdGenerator.next();
                Playlist pl = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY",
                        null, Audio454230.this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", pos);
                playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
                // The play intent carries the row, the list id, the manager prefix, the title and
                // a PendingIntent for the LOAD action on Audio454230_playlist.json, which gets its
                // own request code.
                if (pl != null) {
                    playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", pl.id);
                }
                playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio454230_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
                }
                Intent loadIntent = Audio454230_PlaylistManager.createLoadIntent(this,
                        "Audio454230_playlist.json");
                PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                        IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                        requestCode, playIntent, 0);
                if (pendingPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The play PendingIntent goes to the cache service as the autoplay intent,
                // directly when bound or through a DOWNLOAD intent with AUTOPLAY true.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                } else {
                    intent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT",
                            pendingPlayIntent);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case CONTEXT_GROUP_ADD: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(pos);
                // Add downloads without autoplay, under the same item rules as download.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            }
            case CONTEXT_GROUP_REMOVE: {
                // Cancelling a download needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            case CONTEXT_GROUP_DELETE: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    } else {
                        intent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                return true;
            }
            case CONTEXT_GROUP_DESCRIPTION: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // The item is stored and the progress dialog shown; onPrepareDialog starts
                        // the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_CONTACTING_SERVER);
                    }
                }
                return true;
            }
            case CONTEXT_GROUP_RINGTONE:
                // Each sound type needs its flag, then the write-settings permission, then storage
                // permission through saveWithPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_PERMISSION_RINGTONE, pos);
                    } else {
                        requestSettingsPermission(REQUEST_PERMISSION_RINGTONE, pos);
                    }
                }
                return true;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, pos);
                    } else {
                        requestSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, pos);
                    }
                }
                return true;
            case CONTEXT_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_PERMISSION_ALARM_SOUND, pos);
                    } else {
                        requestSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, pos);
                    }
                }
                return true;
            // Builds text for the tapped row, not the playing track, and falls back to the AppText
            // name when that text is empty.
            case CONTEXT_GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            String toShare = buildNowPlayingText(track);
                            if (toShare.length() == 0) {
                                String castName = AppText.getName(this, fallbackLabelId);
                                toShare = getString(R.string.listening_to, castName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);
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
            default:
                return super.onContextItemSelected(menuItem);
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
     * Receives Audio454230_PlaylistManager results. LOADED and EXPANDED install the manager's list
     * and sync it with the service, NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or its
                // list isSamePlaylist the old activity list.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist theList = Audio454230_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    // Stored preferences override the modes saved with the list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back right away.
                    savePlaylist();
                    // A service that had no list or the old list is handed the new instance again
                    // with startIndex 0.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED except that the list is not saved or the controls refreshed here;
                // the progress view is hidden even when no list was delivered.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist theList = Audio454230_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app880775.Audio454230.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                        }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets normalColor from the argument, or from the toolbar theme's primary text color when it
     * is -1, and activeColor from the theme's secondary text color, then tints the controls. If
     * the theme attribute does not resolve, normalColor keeps its value and activeColor equals it.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }

        activeColor = normalColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), normalColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(normalColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get activeColor here whatever the current mode; updateShuffleIcon and
        // updateRepeatIcon apply the mode-specific tint.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }

    /**
     * A swatch of -1 leaves the background and swatchColor unchanged; color is passed on, so -1
     * there means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(color);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist. For each
     * downloaded item it sets or clears the cached flag by whether caching is on and the file
     * exists, starts automatic downloads and, with a service, marks which item plays, streams or
     * is paused. It returns whether any record changed, and onPostExecute then redraws rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before execute, since doInBackground reads its fields directly.
         */
        Audio454230 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
            boolean saveList = false;
            if (list != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, the current item counts only when this list is the one it plays;
                // otherwise the comparison item is AudioItem.empty().
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked each iteration, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fname = audioItem.uri;
                        boolean replace = audioItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isItemDownloaded(fname)) {
                            CacheItem item = activity.audioCacheService.getItem(fname);
                            // Flagged cached but the file is gone or caching is off: the flag is
                            // cleared. DOWNLOADED without the flag: flagged when caching is on and
                            // the file exists, otherwise reset to NONE.
                            if (item.cached) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(item.fileName))) {
                                    activity.audioCacheService.setItemFlag(fname, false);
                                    saveList = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(fname, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fname, CacheItem.CacheState.NONE);
                                }
                                saveList = true;
                            }
                            CacheItem.CacheState status = item.state;
                            // With auto download, QUEUED downloadable non-live items start
                            // downloading. A PLAYING or STREAMING record that is not the service's
                            // current item on this list becomes STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING)
                                    && (!isSame || !replace)) {
                                activity.audioCacheService.setItemStatus(fname, CacheItem.CacheState.STOPPED);
                                saveList = true;
                            }
                        }
                        // The current item gets STREAMING or PLAYING while playing and PAUSED
                        // while paused; a stopped service leaves its record as is.
                        if (isSame && replace) {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(fname, status);
                            saveList = true;
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED state are reconciled,
                    // by the same rules as above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fname = audioItem.uri;
                        if (activity.audioCacheService.isItemDownloaded(fname)) {
                            CacheItem item = activity.audioCacheService.getItem(fname);
                            if (item.cached) {
                                if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fname, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(item.fileName)) {
                                    activity.audioCacheService.setItemFlag(fname, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fname, CacheItem.CacheState.NONE);
                                }
                            }
                            saveList = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(saveList);
        }

        /**
         * Runs on the main thread and redraws rows only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean saveList = (Boolean) result;
            if (!isCancelled() && saveList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
