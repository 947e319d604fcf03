/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, mirrors the state of a
 * bound AudioService in the seek bar, time labels, title and play/pause buttons, and sends every
 * playback command to that service as an intent. A fixed playlist is built in onCreate from
 * resource arrays, while an expandable one is loaded, expanded and saved by
 * Audio454235_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * service and registers three local receivers, and onStop undoes all of it, so most methods first
 * check whether audioService is null and whether isPlayingCurrent holds. The playlist and
 * audioService fields are the shared state: when the service already plays the same playlist, both
 * hold one instance. Context-menu actions set a sound type through a chain of write-settings and
 * storage permission steps, share a track, show metadata in a dialog, or control the cache.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter that refreshList creates with this activity passed in those
 * roles.
 */
public class Audio454235 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Set from the binder in playerConnection and cleared in onDestroy. It is null before the first
   * connection, so every use below is guarded by a null check or by isPlayingCurrent.
   */
  private AudioService audioService;
  /**
   * onStart binds only when both flags are false. serviceBinding is raised before bindService so
   * that a second onStart before the connection arrives does not bind twice, and onStop unbinds
   * when either flag is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each receiver is created and registered with the LocalBroadcastManager in onStart, then
   * unregistered and set back to null in onStop, so a null field means the receiver is not
   * registered.
   */
  private AudioServiceReceiver audioServiceReceiver;

  private boolean cacheBound;
  /**
   * Filled by cacheConnection. When it is null, the delete and download context actions fall back
   * to sending intents to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private CacheBinding cacheSession;

  private LocalBroadcastManager broadcastManager;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Passed to AppText.getName to build the share text when neither the track nor the service
   * yields anything to share.
   */
  int fallbackLabelId = -1;

  /**
   * Records the request code and track index first, because the answer to a permission request
   * arrives later in onRequestPermissionsResult, which reads only pendingTrackIndex. If the
   * permission is already held, the sound is set at once: code 1 maps to TYPE_RINGTONE, 2 to
   * TYPE_NOTIFICATION and 3 to TYPE_ALARM. For example, code 2 with index 5 calls setAsRingtone(5,
   * TYPE_NOTIFICATION) and then clears both pending values.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When the system advises a rationale, the request is made only after the user accepts
        // this dialog.
        showPermissionDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The dialog callback runs later, so it reads the stored pendingRequestCode
                  // rather than the method parameter.
                  ActivityCompat.requestPermissions(Audio454235.this,
                      new String[]{
                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // A refusal, or any other button, drops the pending request so that no stale
                  // track index is used later.
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog by back or outside touch clears the pending request in the
                // same way a refusal does.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
        // let user decide
      } else {
        // The result comes back to onRequestPermissionsResult with this same request code.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Codes other than 1, 2 and 3 do nothing here, yet the pending values are still cleared
      // below.
      switch (requestCode) {
      case 1:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * A value of -1 in either field means nothing is pending. onActivityResult only continues the
   * chain when both fields are set.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private CacheSyncTask syncTask;

  private Playlist playlist;

  /**
   * Evaluates to "audio_event".
   */
  private static final String EVENT_NAME = "Audio".toLowerCase() + "_event";

  private static String getEventName() {
    return EVENT_NAME;
  }

  /**
   * Hands the current playlist to the manager through its static setter before the SAVE intent is
   * started, so the playlist is already in place when the manager handles the intent. The same
   * file name is used for load and expand.
   */
  private void savePlaylistToService() {
    Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.action.SAVE", null, this,
        Audio454235_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
    Audio454235_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Every save, load and expand intent uses this one file, as does the load intent attached in the
   * download-and-play action.
   */
  private static final String filename = "Audio454235_playlist.json";

  /**
   * The maximum age is passed through unchanged. onCreate sends 86400000 ms (24 × 60 × 60 × 1000,
   * one day) on a plain start and 0 when track info is being restored, and onRestart always sends
   * one day. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void startPlaylistLoad(long maxAgeMillisecs) {
    Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.action.LOAD", null, this,
        Audio454235_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Set by onToolbarSwatchReady and used as the background of the music controls.
   */
  private int toolbarColor;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private Toast toast = null;

  /**
   * ARGB values: white with an alpha of 0xdf. Both are replaced by applyToolbarTheme, which
   * onCreate calls with -1.
   */
  private int primaryTint = 0xdfffffff;
  private int accentTint = 0xdfffffff;

  /**
   * Mirrors the text last passed to setTrackTitle, even when the view is missing. It is saved in
   * the bundle and compared with the no_track string to decide whether the title may be replaced.
   */
  private String statusText;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * A value of -1 means no color was supplied, so the primary tint comes from the primary text
   * color of the toolbar theme, if the theme attribute resolves. Opaque white (0xffffffff) is also
   * -1 as an int, so that color is treated the same way. Transport buttons, title and times get
   * the primary tint; the shuffle and repeat indicators get the accent tint.
   */
  private void applyToolbarTheme(int fromIntentAccentTint) {
    if (fromIntentAccentTint == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    } else {
      primaryTint = fromIntentAccentTint;
    }

    // The accent falls back to the primary tint. With a toolbar theme, the theme's secondary text
    // color is used instead, and primaryTint is passed as the second argument.
    accentTint = primaryTint;
    // Resolved again outside the first branch, so the accent follows the theme even when the
    // primary tint was supplied by the caller.
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryTint);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryTint);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryTint);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryTint);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio454235_activity_title);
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

  /**
   * Reachability of the parent is delegated to the static helper under the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private static boolean defaultEnabled = true;
  /**
   * True when the track arrays need the playlist manager. It is kept across recreation and decides
   * whether onStop saves and onRestart reloads or expands.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 starts once both the service and the list are ready. onServiceConnected and
   * refreshList clear it after acting.
   */
  private boolean startFromBeginning;

  /**
   * Static, so all instances of this activity share one helper.
   */
  private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

  /**
   * The trackInfo fields hold what dialog 2 shows. onSaveInstanceState stores them so that the
   * dialog can be rebuilt after recreation without fetching again.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched. It is set before showDialog(3) and cleared when the
   * fetch ends or is cancelled.
   */
  AudioItem pendingItem;
  MetadataTask infoTask;
  /**
   * Compared by isNewBadHtml to skip a live-stream fetch for this uri. Being volatile, a write
   * from any thread is visible to the UI thread.
   */
  volatile String lastFailedUrl;
  private View trackInfoView;

  /**
   * needRefresh keeps the refresh menu item. progressRunning remembers a spinner request made
   * before that item existed.
   */
  private boolean needRefresh;
  private MenuItem refreshItem;
  private boolean progressRunning;

  /**
   * The menu may not exist yet during onCreate. In that case the request is stored, and
   * onCreateOptionsMenu calls back here once refreshItem is found. When the spinner is applied at
   * once, the stored flag is cleared.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      progressRunning = false;
    } else {
      // start once the refresh action exists
      progressRunning = true;
    }
  }

  /**
   * Always clears the stored flag, so a later onCreateOptionsMenu does not restart a spinner that
   * was already stopped.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }
    progressRunning = false;
  }

  /**
   * Read from the default display at the end of onCreate; it stays -1 if no display is returned.
   */
  private int displayRotation = -1;

  /**
   * On API 23 and later, writing system settings needs a grant from a settings screen rather than
   * a runtime dialog. Accepting opens that screen for this package with request code 50, and
   * onActivityResult then continues to the storage permission using the stored values.
   */
  private void requestWriteSettingsPermission(final int trackRequestCode, final int contextMenuItemId) {
    pendingRequestCode = trackRequestCode;
    pendingTrackIndex = contextMenuItemId;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
              startActivityForResult(writeSettingsIntent, 50);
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

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener that tells them apart by the which argument. The cancel
    // listener covers back-press and outside-touch dismissal.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only code 50, the return from the write-settings screen, is handled. If the grant now holds
    // and both pending values are set, the storage step runs with them; otherwise the pending
    // request is dropped.
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
      break;
    default:
      break;
    }
    // Called for every request code, after the handling above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio454235_activity_title);

    // add the music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      View view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The two buttons are cached in fields because updatePlayButtons toggles them often. The other
    // controls are only wired to onClick.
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

    // Used without a null check, so the layout set in setContentView must contain this
    // RecyclerView.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when the dialog was showing or a fetch was pending. In that case the playlist load asks
    // for maximum age 0 instead of one day.
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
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
      // Restores the title text right away, before any service state is known.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // The AutoPlayTrack extra is read only on a fresh launch; after recreation autoPlayTrack keeps
    // its default of -1.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    startFromBeginning = false;
    // If the manager is not loading or expanding, an expandable one is loaded from its file in the
    // background and arrives by broadcast. A fixed one is built here from the resource arrays and
    // shown at once.
    if (!Audio454235_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio454235_track_types,
          R.array.Audio454235_track_files);
      if (playlistExpandable) {
        needRefresh = true;

        // Example: a first launch with no info dialog gives 86400000 ms, while a restore with the
        // dialog up or a fetch pending gives 0.
        long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
        startPlaylistLoad(maxAgeMillisecs);
      } else {
        // The fixed playlist uses the same path and id (the class name) as expandPlaylist and
        // takes the shuffle and repeat modes saved in preferences. The four arrays are read as
        // parallel lists of files, titles, descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio454235/playlist_880775_710560_454235";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio454235_track_files,
            R.array.Audio454235_track_titles, R.array.Audio454235_track_descriptions,
            R.array.Audio454235_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getSavedShuffleMode();
        resourceExpander.repeatMode = getSavedRepeatMode();
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();

        // Creates the adapter and applies any pending auto-play; the service may not be bound yet,
        // and refreshList then skips playback.
        refreshList();
      }
    } else {
      // When the manager is already loading or expanding, a fresh start recomputes the flags while a
      // restore keeps those from the bundle. An expansion still running restarts the spinner.
      if (savedInstanceState == null) {
        // Only a fresh start recomputes the flags; after recreation the values restored from the
        // bundle are kept.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio454235_track_types,
            R.array.Audio454235_track_files);
        needRefresh = playlistExpandable;
      }
      // If an expansion is still running, the spinner is requested again (deferred until the menu
      // exists).
      if (Audio454235_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // make sure volume button keeps the changed volume even if music player is closed
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Loads the content ad into the layout; onDelayedAdLoad repeats the same call.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Applies theme-derived tints first; onToolbarSwatchReady may later replace them with colors
    // from the toolbar swatch.
    applyToolbarTheme(-1);
  }

  /**
   * Id 2 is the track info dialog and id 3 the progress dialog shown while metadata is fetched.
   * The info view is kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
   * children.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int whichButton) {
              // Both OK and cancel clear the flag, so a dismissed dialog is not shown again after
              // recreation.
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
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
      // showDialog(3) builds a new one. Nothing happens if no task is running.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      }
      );
      dialog = progressDialog;
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is shown in the action bar when there is room; when sharing is disabled it is
    // removed from the menu.
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      }
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Now that the refresh item exists, a spinner requested earlier is started on it. Without
    // needRefresh the item is removed and the field set to null, so the spinner methods do not
    // touch it.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running metadata fetch so its result does not arrive after the activity is gone.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Repeat choices count as handled only with a playlist. Shuffle choices are applied and still
   * passed to super. Refresh saves the list position and then asks the manager to rebuild the
   * playlist.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = true;
    switch (itemId) {
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
      break;
    case R.id.shuffle_mode_off:
      // shuffle changes are still passed on to the base class
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.refresh:
      savePlaylistPosition();

      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.stop:
      if (audioService != null) {
        // Stop goes to the service as an intent built from the service's own stop action and
        // class.
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.share:
      String subject = "";
      String someText = "";
      // Example: now-playing "Song A" with a shareable uri "u" gives listening_to("Song A")
      // followed by " u". Without a bound track, the playlist's current item is formatted by
      // buildShareText, and an empty result falls back to the app name.
      if (audioService != null && audioService.hasTrack()) {
        subject = audioService.getNowPlayingText();
        // Text equal to no_track is not treated as a title.
        if (subject != null && subject.length() > 0 && !subject.equals(getString(R.string.no_track))) {
          someText = getString(R.string.listening_to, subject);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasShareableUri()) {
          if (someText.length() > 0) {
            someText += " ";
          }
          someText += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem audioItem = playlist.getCurrentItem();
        someText = buildShareText(audioItem);
      }
      if (someText.length() == 0) {
        someText = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, someText);
      startActivity(shareIntent);
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    default:
      handled = false;
    }
    // Anything not handled here, including both shuffle choices, goes to the base class.
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves scroll position, player state and current index each time the activity leaves the
    // foreground.
    savePlaylistPosition();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Case 2 fills the info dialog from the trackInfo fields. Every optional row shows its
    // heading, divider line and text only when the value is non-empty; otherwise all three are
    // hidden. fillTrackInfo sets artist, album and year to "", so those rows stay hidden after a
    // fetch.
    super.onPrepareDialog(id, dialog);
    switch (id) {
    default:
      break;
    case 2:
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (descriptionTextView != null) {
          String text = trackInfoTitle;
          // A missing or empty title is replaced by the track_has_no_title string.
          if (text == null || text.length() == 0) {
            text = getString(R.string.track_has_no_title);
          }
          descriptionTextView.setText(text);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            String text = trackInfoArtist;
            textView.setText(text);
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
            String text = trackInfoAlbum;
            textView.setText(text);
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
            String text = trackInfoYear;
            textView.setText(text);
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
            String text = trackInfoShoutcast;
            textView.setText(text);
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
            String text = trackInfoDescription;
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so that it runs after layout, when the description's height
              // is known.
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
      break;
    case 3:
      // Case 3 starts the metadata fetch for pendingItem. A live stream is fetched only when its
      // uri differs from lastFailedUrl; otherwise empty metadata is shown at once. Other items use
      // an asset or a stream task.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLive()) {
          if (isNewBadHtml(item.uri)) {
            pendingItem = item;
            MetadataFetchTask.ResultListener receiver = new Audio454235$16(this, item);
            MetadataFetchTask fetchTask = new MetadataFetchTask(receiver);
            infoTask = fetchTask;
            fetchTask.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoCallback receiver = new Audio454235$17(this, item);
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(receiver);
            infoTask = assetTask;
            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
            // opens "a.mp3". This branch reads playlist.folder, so a playlist must be present.
            try {
              String filename = item.uri;
              String dirPath = playlist.folder;
              if (dirPath != null && !"".equals(dirPath)) {
                filename = dirPath + "/" + filename;
              }
              assetTask.execute(getAssets().openFd(filename));
            } catch (IOException e) {
              e.printStackTrace();
              // If the asset cannot be opened, the fetch state is cleared before the follow-up is
              // posted, so cancelling the progress dialog later finds no task.
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio454235$18(this, item));
              }
            }
          } else {
            StreamMetadataTask streamTask = new StreamMetadataTask(receiver);
            infoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Audio454235$19(this));
        }
      }
      break;
    }
  }

  /**
   * Clears the fetch state at once, then posts the dialog work to the handler. The handler was
   * created with the activity on the main thread. The progress dialog is removed before the info
   * dialog is shown, and the scroll position is reset so a new track starts at the top.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * For metadata other than the object returned by empty(), the song title is appended below the
   * item title. Example: "Radio" and "Tune" give "Radio", two line separators, then "Tune". The
   * stream block lists status, listeners, peak, maximum and bitrate on separate lines.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcastText;
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + newline + newline + metadata.getSongTitle() : item.title;
      // A non-zero status is shown as online.
      shoutcastText = new StringBuilder()
          .append(getString(metadata.status != 0
              ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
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

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 set the matching sound type for pendingTrackIndex, but only when the first
    // result is a grant. Other codes go to super. The pending values are cleared in every case.
    boolean handled = true;
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      handled = false;
    }
    if (!handled) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For expandable playlists, ads are reset and the manager status decides what happens:
    // EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
    // leaves the playlist as it is.
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Audio454235_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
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

  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingConfig;

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // These keys must match the ones read in onCreate. The scroll offset is read from the live
    // view only while the dialog is showing; otherwise the last stored value is kept.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again on each start, because the preference may change while the
    // activity is stopped.
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      // BIND_AUTO_CREATE creates the service if it is not running. The result arrives in
      // playerConnection.onServiceConnected.
      Intent intent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are registered only when their field is null, so a start that follows a start
    // without a stop does not register them twice.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
          "com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Brings the controls up to date at once; before the service connects this shows the disabled
    // "no track" state.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist that the manager has not marked SAVED is handed over to be saved.
    if (playlistExpandable) {
      if (Audio454235_PlaylistManager.getStatus(this) != PlaylistStatus.SAVED) {
        savePlaylistToService();
      }
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    // Unbinds whether the connection finished or is still pending, and clears both flags so the
    // next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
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
    // The cached title view and seek bar are dropped so they are looked up again after a restart,
    // and the spinner stops because the menu may be rebuilt.
    stopTitleBlink();

    trackTitleView = null;

    seekBar = null;

    stopRefreshAnimation();
  }

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      // The binder is cast to ServiceBinder, and the service instance is taken from its
      // serviceRef.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // The UI is refreshed first; when the service holds this playlist and is paused, the
      // blinking time starts.
      updatePlaybackUi();
      if (audioService != null && isPlayingCurrent()) {
        if (audioService.getState() == PlaybackState.Paused) {
          if (titleBlinker != null) {
            titleBlinker.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist active = audioService.getPlaylist();
        // A service with no playlist, or an empty one, receives ours without auto-play. If it
        // already plays the same playlist, its instance is adopted here and in the adapter, so
        // both sides share one current index. A different playlist on the service is left alone.
        if (active == null || active.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          if (playlist.isSamePlaylist(active)) {
            // the service already plays this playlist, so use its instance
            playlist = active;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(active);
            }
          }
        }
        // A track requested by the launch intent wins over startFromBeginning. Both are consumed
        // here, so refreshList will not start them again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          startFromBeginning = false;
        } else if (startFromBeginning) {
          playTrack(0);
          startFromBeginning = false;
        }
      }

      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      cacheService.setCurrentFilename("audio_cache.dat");
      cacheService.preloadCache("Audio454235_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      cacheSession = null;
    }
  };

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The playlist cursor moves even without a service. Playback starts only when the adapter has an
   * item at the index and a service is present. Example: index 3 sends the play action with
   * TRACK_INDEX 3; if the service is not yet bound, the same intent is also used to bind it.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropping the cached view makes the next updatePlaybackUi look it up and reload the title.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * True when url is non-null and differs from lastFailedUrl. A live stream whose uri equals
   * lastFailedUrl skips the fetch and shows empty info.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastFailedUrl);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      // Play hands the playlist to the service and plays the playlist's current index, or 0
      // without a playlist. Pause and stop send the matching service actions.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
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
        // When the service holds this playlist, previous and next go to the service. Otherwise
        // only the local cursor moves, and the list is redrawn to show the new selection.
        if (isPlayingCurrent()) {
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
        if (isPlayingCurrent()) {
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
        // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF; each change shows a toast.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a position that no longer exists in the adapter, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id selects the action and the item id carries the playlist position, read back as
   * trackIndex in onContextItemSelected. Groups 1, 2 and 3 are the sound types, 4 is share and 6 is
   * track info. The ringtone entry also needs phone service.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Nothing is added for an invalid position. The info entry needs a real item, while the sound
    // and share entries depend only on the class-level flags.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem selectedItem = playlist.getItem(position);
      if (selectedItem != null) {
        menu.setHeaderTitle(selectedItem.title);

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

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

  /**
   * Construct the "listening to" share text for a track.
   *
   * @param item The audio item.
   * @return The share text.
   */
  private String buildShareText(AudioItem item) {
    // Example: title "T", artist "A", no album and year "1999" give "T (A, 1999)", followed by " "
    // and the uri when it is shareable. With an empty title only the uri is used. The result is
    // wrapped in listening_to, or is "" when there is nothing to share.
    String someText = "";
    if (item != null) {
      String track = item.title;
      if (track != null && track.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean artistValid = artist != null && artist.length() > 0;
        boolean albumValid = album != null && album.length() > 0;
        boolean yearValid = year != null && year.length() > 0;
        if (artistValid || albumValid || yearValid) {
          track += " (";
          if (artistValid) {
            track += artist;
            if (albumValid) {
              track += ", " + album;
            }
            if (yearValid) {
              track += ", " + year;
            }
          } else if (albumValid) {
            track += album;
            if (yearValid) {
              track += ", " + year;
            }
          } else if (yearValid) {
            track += year;
          }
          track += ")";
        }
        if (item.hasShareableUri()) {
          if (track.length() > 0) {
            track += " ";
          }
          track += item.uri;
        }
        someText = track;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          someText = item.uri;
        }
      }
    }
    return someText.length() > 0 ? getString(R.string.listening_to, someText) : "";
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track position; -1 means the item did not come from the track menu
    // and goes to super.
    int trackIndex = item.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
    // Track info only records the item and shows the progress dialog; onPrepareDialog case 3 then
    // starts the fetch.
    case 6: {
      // track info
      if (playlist != null) {
        AudioItem pendingItem = playlist.getItem(trackIndex);
        if (pendingItem != null) {
          pendingItem.type.isLive();
          this.pendingItem = pendingItem;
          showDialog(3);
        }
      }
      break;
    }
    case 4: {
      if (!shareAllowed) {
        break;
      }

      Intent intent = null;
      String someText = null;
      AudioItem audioItem = null;
      if (playlist != null) {
        audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          someText = buildShareText(audioItem);
          if (someText.length() == 0) {
            someText = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
          }
          intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, someText);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      if (intent != null) {
        startActivity(intent);
      }
      break;
    }
    // Each sound type first needs the write-settings grant, then the storage permission; both
    // paths store the type code and index as the pending request.
    case 1:
      if (ringtoneAllowed) {
        if (canWriteSettings()) {
          requestStoragePermission(1, trackIndex);
        } else {
          requestWriteSettingsPermission(1, trackIndex);
        }
      }
      break;
    case 2:
      if (notificationAllowed) {
        if (canWriteSettings()) {
          requestStoragePermission(2, trackIndex);
        } else {
          requestWriteSettingsPermission(2, trackIndex);
        }
      }
      break;
    case 3:
      if (alarmAllowed) {
        if (canWriteSettings()) {
          requestStoragePermission(3, trackIndex);
        } else {
          requestWriteSettingsPermission(3, trackIndex);
        }
      }
      break;
    // Groups 16 and 17 act only when the service's playlist is this one and the index is its
    // current track; pausing or stopping another track does nothing.
    case 14:
    case 15:
      playTrack(trackIndex);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    case 16: {
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
          && playlist.isCurrentIndex(trackIndex)) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    }
    case 17: {
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
          && playlist.isCurrentIndex(trackIndex)) {
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    }
    // Rewinding the current track seeks the service to 0 and resets the cached progress. For any
    // other track only the cached progress is reset, which needs the cache service. The list is
    // redrawn only if something changed.
    case 18: {
      // jump back to the start of the track
      boolean requestUpdate = false;
      if (audioService != null && playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          audioService.seekTo(0);

          if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
          }

          requestUpdate = true;
        } else if (cacheService != null) {
          cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
          requestUpdate = true;
        }

        if (requestUpdate) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    }
    // Delete and download act directly on the cache service when it is connected; otherwise the
    // same request is sent as an intent. Live items and items that cannot be downloaded are never
    // downloaded.
    case 19: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          if (cacheService != null) {
            cacheService.deleteItem(audioItem.uri);
          } else {
            Intent intent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
        }
      }
      break;
    }
    case 12: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
          if (cacheService != null) {
            cacheService.download(audioItem.uri);
          } else {
            Intent intent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
            startService(intent);
          }
        }
      }
      break;
    }
    // Cancelling a download needs the connected cache service; there is no intent fallback.
    case 13: {
      if (playlist != null && cacheService != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
          cacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    }
    // Builds a play intent for the track and wraps it in a PendingIntent that the cache runs once
    // the download completes. It carries the playlist id, the manager's action prefix, the title
    // and a PendingIntent for loading the playlist from the shared file.
    case 11: {
      // download the track and play it once cached
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
          // Fresh request codes keep these PendingIntents distinct. With the same code and an
          // equal intent, PendingIntent.getService would return the existing one.
          int uniqueId = IdGenerator.next();

          int index = trackIndex;
          AudioItem selectedItem = audioItem;

          PendingIntent browsePendingIntent = null;
          Playlist savedPlaylist = playlist;
          int playerTypeChoice = 0;
          Intent intent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY", null, this,
              AudioService.class);
          intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", playerTypeChoice);
          if (savedPlaylist != null) {
            intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", savedPlaylist.id);
          }
          intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX",
              Audio454235_PlaylistManager.getActionPrefix());
          String title = selectedItem.title;
          if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
          }
          Intent loadIntent = Audio454235_PlaylistManager.createLoadIntent(this, filename);
          intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          browsePendingIntent = PendingIntent.getService(this, uniqueId, intent, 0);
          if (browsePendingIntent != null) {
            if (cacheService != null) {
              cacheService.enqueueDownload(audioItem.uri, false, true, browsePendingIntent);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", browsePendingIntent);
              startService(cacheIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            break;
          }
        }
      }
      break;
    }
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Runs once per second while the service is playing and reposts itself through the seek bar.
      // It stops by itself when playback stops, or once onStop has cleared seekBar. A position of
      // -1 shows "0:00".
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            String time = TimeFormatter.format(position);
            setCurrentTime(time);
          } else {
            seekBar.setProgress(position);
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
   * The manager receives an empty playlist carrying the same path, modes and id as the fixed
   * build, together with the ids of the four resource arrays. It expands them, then saves to the
   * shared file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio454235_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio454235/playlist_880775_710560_454235";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.id = getClass().getName();
    Audio454235_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio454235_track_files);
    intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio454235_track_titles);
    intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio454235_track_descriptions);
    intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio454235_track_types);
    intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  private TextView currentTimeView;

  /**
   * The view is looked up once and cached; later calls reuse it.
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
   * Runs in the background, compares each playlist item's cache record with the files on disk and
   * with the service's playback state, and returns true when any record changed. onPostExecute
   * then redraws the list unless the task was cancelled. The loops stop early once the task is
   * cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio454235 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean needUpdate = false;
      if (activity.playlist != null && activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        // With a service, playback states are also reconciled: only the service's current item of
        // this playlist may keep PLAYING or STREAMING. Example: while the service plays another
        // playlist, every PLAYING or STREAMING record is set to STOPPED.
        if (activity.audioService != null) {
          boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean current = item.isSameAs(currentItem);

              if (activity.cacheService.isItemDownloaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // The cached flag stays only while cacheEnabled is true and the file still exists;
                // otherwise it is cleared.
                if (cacheItem.cached) {
                  if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, false);
                    needUpdate = true;
                  }
                } else {
                  // A finished download not yet flagged as cached becomes cached when cacheEnabled is
                  // true and the file exists. Otherwise it is reset to NONE.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    needUpdate = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Records still QUEUED start downloading only when auto-download is on, and never
                // for live items.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLive()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  if (!playingCurrent || !current) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    needUpdate = true;
                  }
                }
              }
              // The current item gets STREAMING or PLAYING while playing and PAUSED when paused,
              // even if it has no download record.
              if (playingCurrent && current) {
                if (activity.audioService.isPlaying()) {
                  CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                      : CacheItem.CacheState.PLAYING;
                  activity.cacheService.setItemStatus(uri, state);
                  needUpdate = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  needUpdate = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the cached flag and the DOWNLOADED state are checked against
          // the cache setting and the disk.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.isItemDownloaded(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (!cacheEnabled || !activity.isCachedFile(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, false);
                    needUpdate = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                      activity.cacheService.setItemFlag(uri, true);
                    } else {
                      activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    needUpdate = true;
                  }
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(needUpdate);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean result) {
      if (!isCancelled() && result.booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  private void updatePlaybackUi() {
    // Looked up again on each call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // With the service holding this playlist, the bar is enabled and filled from the service.
      // Otherwise everything resets to zero with the "no track" title, and the list is redrawn so
      // it shows no playing row.
      if (audioService != null && isPlayingCurrent()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // Max is the service's duration, in the same units as getCurrentPosition, so progress and max
          // stay comparable.
          seekBar.setMax(audioService.getDuration());

          // The title is reloaded only when the view is not cached or no real title is shown, so a
          // title set earlier by a broadcast or an error message stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1) {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);

          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          // A duration of -1 shows "0:00" as the total time.
          time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTime(time);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek; setProgress calls from the updater and from broadcasts
            // do not feed back into the service.
            if (fromUser && audioService != null) {
              if (isPlayingCurrent()) {
                audioService.seekTo(progress);
              }
              String time = TimeFormatter.format(progress);
              setCurrentTime(time);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {

          }
        }
        );

        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayButtons(false);

        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  void stopTitleBlink() {
    // Stopping the blink also makes the time visible again, since a blink tick may have left it
    // invisible.
    if (titleBlinker != null && currentTimeView != null) {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isPlayingCurrent() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 no grant is needed, so the check passes.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
        : true;
  }

  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;

  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as having phone service; PHONE_TYPE_NONE means the device
    // has no telephony radio.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Needs mounted external storage, a valid index and a track that is not a live stream; a
   * ringtone also needs phone service. The item, the playlist folder and the type go to
   * SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
   */
  private void setAsRingtone(int index, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
          } else {
            // a ringtone needs telephony; other sound types can be set on any device
            if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Every call in this class passes one of the three RingtoneManager types; any other value
   * throws.
   */
  private String getTypeLabel(int type) {
    int resId;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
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

  private void setTrackTitle(String title) {
    // statusText is updated even when the view cannot be found, so the saved state always holds
    // the latest title.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private TextView trackTitleView;
  // blinks the current time while playback is paused
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  }
  );
  /**
   * Toggled on each blink tick. It starts false, so the first tick hides the time and the next one
   * shows it.
   */
  private boolean blinkOn = false;

  /**
   * Looks the bar up if onStop cleared it, then resets both the bar and the time label.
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

  private SeekBar seekBar;
  /**
   * Created when the activity is constructed on the main thread, so runnables posted to it run
   * there.
   */
  private final Handler handler = new Handler();

  private void updatePlayButtons(boolean playing) {
    // The pause button shows only when the service is playing this playlist; exactly one of play
    // and pause is visible.
    playing &= isPlayingCurrent();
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

  private TextView totalTimeView;

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * SHUFFLE keeps the current icon and uses the primary tint to mark the mode as on. SEQUENTIAL
   * restores the shuffle icon with the accent tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int tint;
      switch (shuffleMode) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        tint = accentTint;
        break;
      case SHUFFLE:
        tint = primaryTint;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        tint = accentTint;
        button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates the local playlist and the service's one. The service playlist is shuffled only when
   * its order differs from ours, so a shared instance is not shuffled twice. The mode name is
   * stored under PLAYLIST_MODE, which getSavedShuffleMode reads. Menu calls pass null text and
   * show no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String name = mode.name();
        editor.putString("PLAYLIST_MODE", name);
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * A single Toast is reused, so quick repeated taps replace the text instead of queuing messages.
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

  /**
   * The adapter is created on the first call and later only receives the new playlist. The list
   * scrolls to the index saved by savePlaylistPosition in the same activity preferences.
   */
  void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio454235);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int currentListIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(currentListIndex);
      }
    }
    // A requested track, or track 0, plays only if the service is stopped or is paused on a
    // different playlist, so ongoing playback is not interrupted. Both requests are consumed
    // whether or not a track starts.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist active = audioService.getPlaylist();
        boolean playlistIsActive = playlist.isSamePlaylist(active);
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (startFromBeginning) {
        Playlist active = audioService.getPlaylist();
        boolean playlistIsActive = playlist.isSamePlaylist(active);
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
          playTrack(0);
        }
      } else {
        return;
      }
      startFromBeginning = false;
    }
  }

  /**
   * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED must carry a
   * valid PlaybackState name, because valueOf throws on null or unknown names.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrent()) {
        return;
      }

      if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
        intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);

        PlaybackState state = PlaybackState.valueOf(stateName);

        switch (state) {
        default:
          break;
        // Preparing shows the pause button and resets the position; Paused starts the blink;
        // Playing refreshes everything; Stopped resets the bar and empties a real title.
        case Preparing:
          if (audioService != null) {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitle(trackTitle);
          }
          updatePlayButtons(true);
          stopTitleBlink();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        case Paused:
          updatePlayButtons(false);
          if (titleBlinker != null) {
            titleBlinker.start();
          }
          break;
        case Playing:
          updatePlaybackUi();

          updatePlayButtons(true);
          stopTitleBlink();
          break;
        case Stopped:
          resetSeekBar();

          updatePlayButtons(false);
          stopTitleBlink();

          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;
        }
        // Every state change redraws the list so the rows reflect the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String time = TimeFormatter.format(position);
          setCurrentTime(time);
        }
      } else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Empty text becomes the no_track string. While the service is stopped and a real title is
        // showing, non-empty text empties the title instead.
        String text = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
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
   * The stored name defaults to OFF, and valueOf throws for a name outside the enum. The fallback
   * chain of playlist, then service, then OFF is used only when no preferences are returned.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(name);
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
   * The track to auto-play; -1 means none. It is set from the launch intent and consumed by
   * onServiceConnected or refreshList, whichever can act first.
   */
  private int autoPlayTrack = -1;

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
   * A named preferences file holds the shuffle and repeat modes. The list position and player
   * state go to the separate getPreferences file of this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", MODE_PRIVATE);
  }

  /**
   * OFF uses the plain repeat icon with the accent tint; ONE_TRACK uses the repeat-one icon and
   * ALL_TRACKS the plain icon, both with the primary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int tint = accentTint;
      switch (repeatMode) {
      case OFF:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        tint = accentTint;
        break;
      case ONE_TRACK:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        tint = primaryTint;
        break;
      case ALL_TRACKS:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        tint = primaryTint;
        break;
      default:
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        tint = accentTint;
        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        return;
      }
      imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and the playlist, updates the indicator and stores the name
   * under REPEAT_MODE for getSavedRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text) {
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
        String name = mode.name();
        editor.putString("REPEAT_MODE", name);
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, together with the player
   * state name and the current track index. commit writes them before returning.
   */
  void savePlaylistPosition() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }
      SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor preferencesEditor = sharedPref.edit();
        if (preferencesEditor != null) {
          preferencesEditor.putInt("listIndex", firstVisibleItem);
          if (playlist != null) {
            preferencesEditor.putString("playerState", playlist.playerState.name());
            preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          preferencesEditor.commit();
        }
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int primary, int accent) {
    // A primary color of -1 leaves the control background unchanged; an accent of -1 makes
    // applyToolbarTheme derive the tints from the theme.
    if (primary != -1) {
      toolbarColor = primary;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(accent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // playingCurrent is computed before the playlist is replaced, since it compares the
      // service's playlist with the old one. The saved modes override those in the loaded
      // playlist, which is then applied, shown, handed back to the manager for saving and given to
      // the service.
      if ("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playingCurrent = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatModeBeforePlaylistRefresh = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleModeBeforePlaylistRefresh = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio454235_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatModeBeforePlaylistRefresh;
          playlist.shuffleMode = shuffleModeBeforePlaylistRefresh;

          applyPlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          savePlaylistToService();

          if (playingCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingCurrent()) {
            if (audioService.getState() == PlaybackState.Paused) {
              if (titleBlinker != null) {
                titleBlinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // A missing or rejected playlist file leads to a fresh expansion from the resource arrays.
        expandPlaylist();
      } else if ("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Handled like a load, except that nothing is saved here, since the expansion was already
        // asked to save. The spinner stops even if no playlist came back.
        boolean playingCurrent = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatModeBeforePlaylistRefresh = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleModeBeforePlaylistRefresh = getSavedShuffleMode();
        Playlist expandedPlaylist = Audio454235_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatModeBeforePlaylistRefresh;
          playlist.shuffleMode = shuffleModeBeforePlaylistRefresh;

          applyPlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (playingCurrent) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {

      } else if ("com.mivorio.dev710560.app880775.Audio454235.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status must be a PlaylistStatus name. Only ERROR_EXPANDING has an effect: it stops
        // the spinner.
        String statusName = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
          case ERROR_LOADING:
          case ERROR_SAVING:
            break;
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * If the service holds an unrelated playlist, it is left untouched. If it holds a different
   * instance of the same playlist, its current track is carried into the new one. Example: the
   * service has index 4 but its current item sits at 6 in the new list, so the new index becomes
   * 6. The player state is copied before the new playlist is handed to the service.
   */
  private void applyPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        if (!current.equals(playlist)) {
          if (!current.isSamePlaylist(newPlaylist)) {
            return;
          }
          // keep the service's current track selected in the new playlist
          int currentIndex = current.getCurrentIndex();
          // The service playlist's index is kept only if its item still matches the service's
          // current item. Otherwise the item is searched in the new playlist, first as an item and
          // then by uri.
          if (currentIndex == -1
              || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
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
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio entries in both submenus from the saved modes; any repeat mode other than
    // ALL_TRACKS and ONE_TRACK checks "off".
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;
        MenuItem checkedItem = submenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu submenu = repeatItem.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        default:
          break;
        }
        MenuItem checkedItem = submenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * True only when the cache service is connected, the name is non-empty and a file exists at the
   * path the service gives for it.
   */
  private boolean isCachedFile(String audioFile) {
    boolean isCached = false;
    if (cacheService != null) {
      if (audioFile != null && audioFile.length() > 0) {
        File file = new File(cacheService.getItemPath(audioFile));
        return file.exists();
      }
    }
    return isCached;
  }

}
