/*
 * Runs one playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView
 * and drives a bound AudioService by sending it play, pause, stop, next and previous intents. The
 * playlist field and the audioService reference are shared by nearly every method; audioService is
 * set when playerConnection connects, and the three receivers live from onStart to onStop.
 * Loading, expanding and saving go through Audio454229_PlaylistManager: this activity stores a
 * playlist with the manager's static setter and starts its service, and the result comes back as a
 * local broadcast to PlaylistManagerReceiver, which installs the new list and syncs it into the
 * player. The row context menu leads to track info dialogs filled by background metadata tasks, to
 * ringtone setting behind a write-settings step and a storage permission step, to sharing, and to
 * cache downloads. Shuffle and repeat choices are kept in a private preferences file and pushed to
 * both the local and the service playlist.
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
 * Listens for the control buttons and receives row clicks and row context menu requests from
 * PlaylistAdapter, which reports each one by row position.
 */
public class Audio454229 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * PLAYER_STATE, CURRENT_TRACK and LIST_INDEX go into the activity's own preferences through
	 * savePlaybackState; LIST_INDEX is read back by refreshPlaylistView to restore the scroll
	 * position.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";
	/**
	 * These two keys hold enum constant names in the named file from getPrefs, not in the activity
	 * preferences used by the keys above.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_ACTION = "StartProgressWhenActionReady";

	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each once and onPrepareDialog fills or
	 * starts it on every showDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean initialized = true;

	/**
	 * Static, so one helper is shared by all instances; only isParentReachable uses it here.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * Mirrors the last text given to setTrackTitle. It is saved across recreation and compared
	 * with the no-track string to decide whether a new service title may replace it.
	 */
	private String statusText;
	/**
	 * Set by playerConnection; null before binding completes and again after onDestroy, so almost
	 * every control path checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set when cacheConnection connects; while it is null, cache actions fall back to starting
	 * AudioCacheService with explicit intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver is registered in onStart and unregistered and set to null in onStop; null
	 * means not registered.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Root of the track info dialog, inflated by onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved in the bundle and applied after layout by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The track* strings are the rows of the info dialog, filled by setTrackInfo and saved in the
	 * bundle; a null or empty value hides the whole row.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. Non-null across recreation means the fetch was in
	 * progress, and onCreate treats the state as restored.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataTask infoTask;
	/**
	 * Stream URL compared by isNewBadHtml; a live item with exactly this URL gets no metadata
	 * query.
	 */
	volatile String lastFailedUrl;

	/**
	 * True when the track arrays need the playlist manager service; it chooses the loading path in
	 * onCreate and makes onStop save and onRestart reload.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next point where both service and playlist are ready plays track 0 and clears
	 * the flag.
	 */
	private boolean refreshPending;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, null until onCreateOptionsMenu keeps it or when it is removed; the
	 * progress spinner is attached to it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
	 * it later; also saved in the bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; OK and cancel clear it, and onCreate reads the saved
	 * value to pick a zero cache age.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AppText.getName when a share message has no track text of its own.
	 */
	int fallbackLabelId = -1;
	/**
	 * A pending ringtone request: the type (1 ringtone, 2 notification, 3 alarm) and the row
	 * index, kept while permission dialogs or the settings screen are open; -1 in both means
	 * nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Both tints are overwritten by applyColorTheme, which onCreate calls before any indicator is
	 * drawn.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * serviceBound is set on connection; bindPending is set as soon as bindService is called so
	 * onStart does not bind twice while waiting. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Gates for the context menu entries: ringtone, notification and alarm start off, so those
	 * entries appear only once these flags are set, while share starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Current phase of the blinking time label, flipped on each blinker tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction of the activity, so its posts run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Row to play from the launching intent, or -1. The service connection or refreshPlaylistView
	 * consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The service comes from the binder's serviceRef; if get() yields null, the checks
			// below skip the playlist work.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A paused service on this same playlist starts the time label blinking at once.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty list that isSamePlaylist matches, this
			// activity adopts the service's instance so both share one current index and state; if
			// the service list is empty or null, ours is handed over. A different non-empty list
			// in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// startIndex 0 and autoplay off are set on every handover in this class,
						// so the service does not start playing just because it received a list.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A launch-time autoplay row wins over a pending refresh; both flags are cleared
				// so a later reconnect does not play again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators are drawn last, after the playlist that supplies the modes has settled.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Same binder pattern as the player: the cache service is read from serviceRef.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			// The cache service is told its current file, then asked to preload this screen's own
			// cache file.
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.preloadCache("Audio454229_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// audioCacheService itself is kept, so code that checks only that field keeps using
			// it.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	// Toggles the current time label to make it blink while paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player once a second. It reposts itself only while isPlaying is true, so a pause
	 * or stop ends the loop on the next run; onStop nulls seekBar, which also ends it. A position
	 * of -1 sets the label to 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(final int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// hasTelephony is true when no TelephonyManager is available or the phone type is not
			// PHONE_TYPE_NONE.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio454229_activity_title);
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
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
			} else {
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

	@Override
	public void onClick(final View view) {
		if (view == null)
			return;
		int i = view.getId();
		if (i == R.id.play) {
			// The service gets our playlist first, then a play action for the playlist's current
			// index (0 with no playlist), so playback starts from the highlighted row.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if (i == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (i == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (i == R.id.prev) {
			// When the service is playing this playlist, the service moves; otherwise only the
			// local cursor moves and the list is redrawn, and no sound starts.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (i == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (i == R.id.indicator_shuffle) {
			// A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (i == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
			// each step.
			Playlist.RepeatMode repeatmode = getRepeatMode();
			switch (repeatmode) {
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
		switch (item.getGroupId()) {
		// Only the item is recorded here; showDialog triggers onPrepareDialog, which starts the
		// fetch for gettingTrackItem.
		case 6:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(trackIndex);
				if (infoItem != null) {
					infoItem.type.isLive();
					gettingTrackItem = infoItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;

		// Groups 1 to 3 share one flow: write-settings access comes first, and if it is missing
		// the user is sent to the settings screen with the request stored as pending.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(1, trackIndex);
				else
					requestWriteSettingsPermission(1, trackIndex);
				return true;
			} else {
				break;
			}

		case 2:
			if (notificationAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(2, trackIndex);
				else
					requestWriteSettingsPermission(2, trackIndex);
				return true;
			} else {
				break;
			}

		case 3:
			if (alarmAllowed) {
				if (canWriteSettings())
					setRingtoneWithPermission(3, trackIndex);
				else
					requestWriteSettingsPermission(3, trackIndex);
				return true;
			} else {
				break;
			}

		// The share text comes from buildListeningText; when it is empty the app-name fallback is
		// used. With no playlist or no item, only a toast is shown.
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null) {
						String shareText = buildListeningText(shareItem);
						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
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
				break;
			} else {
				break;
			}

		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrack(trackIndex);
			getEventAction();
			getActivityTitleForAnalytics();
			return true;

		// Resets the row's saved progress. If the row is the service's current track, the player
		// also seeks to 0; otherwise the reset needs a bound cache service. Example: the service
		// plays row 2 of this list and row 2 is chosen, so seekTo(0) runs and, if bound, the
		// cached progress for its URI is set to 0.
		case 18:
			if (audioService != null && playlist != null) {
				boolean positionReset;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					positionReset = true;
				else
					positionReset = false;
				if (positionReset) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					positionReset = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
					positionReset = true;
				} else {
					positionReset = false;
				}
				if (positionReset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
				break;
			} else {
				break;
			}

		// Pause and stop act only when the row is the current track of the service's copy of this
		// playlist; any other row is ignored.
		case 16:
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					isCurrentTrack = true;
				else
					isCurrentTrack = false;
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				} else {
					break;
				}
			} else {
				break;
			}

		case 17:
			if (audioService != null && playlist != null) {
				boolean isCurrentTrack;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					isCurrentTrack = true;
				else
					isCurrentTrack = false;
				if (isCurrentTrack) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				} else {
					break;
				}
			} else {
				break;
			}

		// Queues a download without autoplay, but only for downloadable items that are not live. A
		// bound cache service is called directly; otherwise the same request goes by intent with
		// AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem queueItem = playlist.getItem(trackIndex);
				if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLive()) {
					if (audioCacheService != null) {
						audioCacheService.download(queueItem.uri);
						return true;
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", queueItem.uri);
						downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				} else {
					break;
				}
			} else {
				break;
			}

		// Deletes the cached copy of the row, directly or by DELETE intent when the cache service
		// is not bound.
		case 19:
			if (playlist != null) {
				AudioItem deleteItem = playlist.getItem(trackIndex);
				if (deleteItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(deleteItem.uri);
						return true;
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", deleteItem.uri);
						startService(deleteIntent);
						return true;
					}
				} else {
					break;
				}
			} else {
				break;
			}

		// Download then play: a PendingIntent for AudioService PLAY carries the track index,
		// playlist id, manager prefix, optional title and a nested load request for the saved
		// playlist file, and is handed to the cache service as the autoplay intent.
		case 11:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(trackIndex);
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
					// Separate request codes from IdGenerator keep the two PendingIntents from
					// matching and replacing each other, since PendingIntents with equal intents
					// and equal codes are shared.
					int requestCode = IdGenerator.next();
					String title = downloadItem.title;
					Intent playIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID",
								playlist.id);
					playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX",
							Audio454229_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
					Intent loadIntent = Audio454229_PlaylistManager.createLoadIntent(this, "Audio454229_playlist.json");
					playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(downloadItem.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
					getEventAction();
					getActivityTitleForAnalytics();
					return true;
				} else {
					break;
				}
			} else {
				break;
			}

		// Cancelling needs a bound cache service; there is no intent fallback for it.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem cancelItem = playlist.getItem(trackIndex);
				if (cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.uri);
					return true;
				} else {
					break;
				}
			} else {
				break;
			}

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean restoredState;
		setToolbarTitle(R.string.Audio454229_activity_title);
		ViewStub musicControlPlaceholder = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlPlaceholder != null) {
			musicControlPlaceholder.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps whatever id its own layout gives it.
			musicControlPlaceholder.setInflatedId(-1);
			if (musicControlPlaceholder.inflate() == null) {
				musicControlPlaceholder.setVisibility(View.GONE);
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
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}
		// The recycler view is required: it is used without a null check here and in later
		// methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (saved != null) {
			// restoredState is true when the info dialog was showing or a metadata fetch was in
			// progress.
			restoredState = saved.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoredState;
			lastFailedUrl = saved.getString(LAST_BAD_7HTML);
			gettingTrackItem = saved.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackItem != null) {
				restoredState = true;
			}
			trackTitle = saved.getString(TRACK_INFO_TITLE);
			trackAlbum = saved.getString(TRACK_INFO_ALBUM);
			trackArtist = saved.getString(TRACK_INFO_ARTIST);
			trackYear = saved.getString(TRACK_INFO_YEAR);
			trackShoutcast = saved.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = saved.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = saved.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = saved.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = saved.getBoolean(START_PROGRESS_ACTION);
			needRefreshAction = saved.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = saved.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			restoredState = false;
		}
		Intent intent = getIntent();
		// The launch extra is read only on a fresh start, so recreation after rotation does not
		// play the track again.
		if (intent != null && saved == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// Three paths. If the manager is idle and the arrays need expanding, load the saved
		// playlist through the service. If it is idle and they do not, build the playlist here
		// from resource arrays. If the manager is busy, wait for its broadcast and show the
		// spinner while it expands.
		if (!Audio454229_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio454229_track_types,
					R.array.Audio454229_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored info dialog forces a zero maximum age; otherwise 86400000 ms, which
				// is 24 hours, is passed.
				long maxAge = showingTrackInfo || restoredState ? 0L : 86400000L;
				loadPlaylistService(maxAge);
			} else {
				// The in-place build uses the same path and id (the activity class name) that
				// expandPlaylist uses, with modes taken from preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio454229/playlist_880775_710560_454229";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio454229_track_files,
						R.array.Audio454229_track_titles, R.array.Audio454229_track_descriptions,
						R.array.Audio454229_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// A busy manager on a fresh start still needs both flags; after recreation the
			// restored values are kept.
			if (saved == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio454229_track_types,
						R.array.Audio454229_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio454229_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyColorTheme to take the text color from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog gettingProgress = new ProgressDialog(this);
			gettingProgress.setMessage(getString(R.string.getting_track_info));
			gettingProgress.setIndeterminate(true);
			gettingProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = gettingProgress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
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
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean changed = true;
		switch (itemId) {
		case R.id.goto_current_track:
			// This entry always reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll row and player state are saved before the refresh replaces the list.
			savePlaybackState();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				changed = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				changed = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				changed = false;
			break;
		case R.id.share:
			// The message is built from the service's now-playing text plus the item URI when
			// shareable, else from the playlist's current item, else from the app-name fallback.
			// Example: now playing "Song" with a shareable URI gives listening_to("Song") followed
			// by a space and the URI.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildListeningText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", message);
			startActivity(intent);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			changed = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			changed = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		default:
			changed = false;
			break;
		}
		if (changed) {
			return true;
		}
		boolean handled = super.onOptionsItemSelected(menuItem);
		if (handled) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View albumHeading;
		View albumLine;
		TextView albumText;
		View artistHeading;
		View artistLine;
		TextView artistText;
		View categoryHeading;
		View categoryLine;
		TextView categoryText;
		View descriptionHeading;
		View descriptionLine;
		TextView descriptionText;
		View yearHeading;
		View yearLine;
		TextView yearText;
		if (id == DIALOG_TRACK_INFO) {
			// When showingTrackInfo is false the view is left as it was.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textview != null) {
					String title;
					if (trackTitle != null && trackTitle.length() > 0) {
						title = trackTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					textview.setText(title);
				}
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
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
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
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
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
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
				categoryHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				categoryLine = trackInfoView.findViewById(R.id.shoutcast_line);
				categoryText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (categoryHeading != null) {
						categoryHeading.setVisibility(View.VISIBLE);
					}
					if (categoryLine != null) {
						categoryLine.setVisibility(View.VISIBLE);
					}
					if (categoryText != null) {
						categoryText.setText(trackShoutcast);
						categoryText.setVisibility(View.VISIBLE);
					}
				} else {
					if (categoryHeading != null) {
						categoryHeading.setVisibility(View.GONE);
					}
					if (categoryLine != null) {
						categoryLine.setVisibility(View.GONE);
					}
					if (categoryText != null) {
						categoryText.setVisibility(View.GONE);
					}
				}
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog is laid out; before
						// layout the content has no height to scroll into.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is copied to a local so the posted and async work keep it even if the field
			// is cleared.
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live stream is queried only when its URL differs from lastFailedUrl. For
					// that one URL the dialog opens at once with empty stream info.
					if (isNewBadHtml(item.uri)) {
						gettingTrackItem = item;
						MetadataFetchTask badStreamTask = new MetadataFetchTask(new Audio454229$16(this, item));
						infoTask = badStreamTask;
						badStreamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				gettingTrackItem = item;
				TrackInfoCallback metadataHandler = new Audio454229$17(this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataHandler);
					infoTask = assetTask;
					// The asset path is the playlist folder plus "/" plus the URI, or the URI
					// alone when the folder is null or empty. Example: folder "sounds" and URI
					// "a.mp3" give "sounds/a.mp3". playlist must be non-null on this path.
					try {
						String url = item.uri;
						String folder = playlist.folder;
						String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						return;
					} catch (IOException e) {
						// A missing asset clears the fetch state and posts a follow-up to the main
						// thread instead of starting a task.
						e.printStackTrace();
						infoTask = null;
						gettingTrackItem = null;
						if (handler != null) {
							handler.post(new Audio454229$18(this, item));
						}
						return;
					}
				}
				// Non-live, non-asset items are read as streams from their URI.
				StreamMetadataTask streamTask = new StreamMetadataTask(metadataHandler);
				infoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// No pending item means there is nothing to fetch; a follow-up is still posted to the
			// main thread.
			if (handler != null) {
				handler.post(new Audio454229$19(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem checkedShuffle = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedShuffle != null) {
					checkedShuffle.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatmode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatmode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedRepeat = repeatMenu.findItem(id);
				if (checkedRepeat != null) {
					checkedRepeat.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// A denial or an empty result array leaves the
			// sound unset.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus liststatus = Audio454229_PlaylistManager.readStatus(this);
			if (liststatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (liststatus == PlaylistStatus.SAVED)
				loadPlaylistService(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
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

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (gettingTrackItem != null)
			bundle.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
		bundle.putString(LAST_BAD_7HTML, lastFailedUrl);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE, trackTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackArtist);
		bundle.putString(TRACK_INFO_YEAR, trackYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackDescription);
		bundle.putBoolean(START_PROGRESS_ACTION, startProgressWhenReady);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		Intent intent;
		// Skips binding while bound or while a bind is still waiting, so one connection is kept at
		// a time.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			intent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter(
					"com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter ringtonefilter = new IntentFilter(
					"com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
			ringtonefilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");
			ringtonefilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtonefilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter playlistfilter = new IntentFilter(
					"com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistfilter.addAction(
					"com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistfilter.addAction(
					"com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistfilter.addAction(
					"com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistfilter.addAction("com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.ERROR");
			playlistfilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistfilter);
		}
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio454229_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A pending or completed binding is undone. bindPending is reset with it so onStart binds
		// again.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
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
		stopBlinking();
		// A null title view makes the next updatePlayerUi rewrite the title from the service.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int text) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(text);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * True only when both exist and the service holds this same playlist. It gates the service
	 * broadcasts and decides whether buttons drive the service or only the local cursor.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Appends the present parts in the order artist, album, year inside parentheses, adds the URI
	 * when shareable, and wraps the result in listening_to. Example: title "Song", artist "A",
	 * year "1999" and no album give "Song (A, 1999)". No title falls back to the URI; nothing at
	 * all returns "".
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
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
				if (item.hasShareableUri()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * -1 takes the primary text color of the toolbar theme. The inactive tint is the theme's
	 * secondary color derived from the active one. Transport controls and times get the active
	 * tint; shuffle and repeat get the inactive tint until their indicators redraw.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// When the theme attribute is missing (0), activeTint keeps its previous value.
			if (themeRes != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
				activeTint = color;
			}
		} else {
			activeTint = color;
		}
		inactiveTint = activeTint;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), activeTint);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * A named private file, separate from getPreferences used by savePlaybackState and
	 * refreshPlaylistView.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name with SEQUENTIAL as default; valueOf throws for a name that is not a
	 * constant. The playlist, service and SEQUENTIAL fallbacks apply only when the preferences are
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String modeName = prefs.getString(
					PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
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

	/**
	 * The local list is reshuffled, and the service list only when its order differs from ours, so
	 * a shared order is not shuffled twice. SEQUENTIAL only changes the mode and reorders nothing.
	 * commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
				boolean needShuffle = true;
				if (playlist != null) {
					needShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (needShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String modeName = prefs.getString(
					REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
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
	 * The service is updated first, then the local list, the indicator and the stored name.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and gives it the active tint; SEQUENTIAL restores the
	 * plain icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveTint;
				break;
			case SHUFFLE:
				color = activeTint;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveTint;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeTint;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(tintColor);
				color = activeTint;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Stores a template playlist (path, modes, id) with the manager, then asks its service to
	 * expand the resource arrays into that playlist and save it to the file afterwards. The answer
	 * is a PLAYLIST_EXPANDED or ERROR broadcast, which ends the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio454229_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio454229/playlist_880775_710560_454229";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio454229_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio454229_track_files);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio454229_track_titles);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio454229_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio454229_track_types);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
				"Audio454229_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	// The permission request code is the menu group (1 ringtone, 2 notification, 3 alarm)
	private void setRingtoneWithPermission(int type, int trackNumber) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackNumber;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio454229.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
			case 1:
				setRingtoneForItem(trackNumber, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneForItem(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneForItem(trackNumber, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * telephony for the ringtone type. SetRingtoneService then receives the item, playlist folder
	 * and type, and answers with broadcasts.
	 */
	private void setRingtoneForItem(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				boolean isStream = item.type.isLive();
				if (isStream) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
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
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, and, with a playlist,
	 * its player state name and current index.
	 */
	void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * row. Autoplay runs only if the service is stopped, or paused on a different playlist, so a
	 * paused copy of this list is not restarted; the consumed flag is cleared either way.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio454229));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (refreshPending) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			} else {
				return;
			}
			refreshPending = false;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand from resources instead.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.action.LOAD", null,
				this, Audio454229_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
				"Audio454229_playlist.json");
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Attaches a spinner to the refresh item; without the item yet, the request is remembered for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		boolean deferStart = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			deferStart = false;
		}
		startProgressWhenReady = deferStart;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The index is set on the playlist even when playback cannot start. Without an adapter item or
	 * a service it stops there; otherwise the service gets the list and a play intent, and is
	 * bound with that intent if the activity is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
		startService(intent);
		// Forces the next updatePlayerUi to write the new track's title.
		trackTitleView = null;
		if (!serviceBound) {
			bindPending = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	/**
	 * Looks up the seek bar on every call. When the service is not on this playlist, everything
	 * resets to the no-track state. Otherwise the max, position and total come from the service,
	 * and polling starts while playing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			int max = audioService.getDuration();
			seekBar.setMax(max);
			// The service title replaces the shown one only when none is cached, none was set, or
			// the no-track text is showing, so an error message set earlier stays.
			if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			String positionText = "0:00";
			if (position != -1) {
				seekBar.setProgress(position);
				positionText = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTimeText(positionText);
			String totalText = "0:00";
			int totalMillis = audioService.getDuration();
			// A duration of -1 leaves the total at 0:00.
			if (totalMillis != -1) {
				totalText = TimeFormatter.format(totalMillis);
			}
			setTotalTimeText(totalText);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// The listener is replaced on each call. Drags seek only when the service plays this
		// playlist, but the time label follows the thumb in all cases.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
				if (fromTouch && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekbar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing this same playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state still carries
	 * the title.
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The label is made visible on stop so blinking never leaves it hidden. Without a time view
	 * nothing is stopped.
	 */
	void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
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
	 * Below API 23 there is no per-app write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * OK opens the system write-settings screen for this package, whose result returns through
	 * onActivityResult; the negative button or a cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int trackNumber) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackNumber;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							Uri packageUri = Uri.parse("package:com.mivorio.dev710560.app880775");
							intent.setData(packageUri);
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
									   DialogInterface.OnClickListener positiveClickListener,
									   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener)
				.setNegativeButton(android.R.string.cancel, positiveClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Non-empty metadata makes the title the item title, two line separators and the song title,
	 * and builds five status lines: status, current and unique listeners, peak, max and bitrate.
	 * Empty metadata is detected by identity with TrackMetadata.empty(). Artist, album and year
	 * are always cleared, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata info) {
		String shoutcastText;
		if (info != null && info != TrackMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackTitle = item.title;
			shoutcastText = "";
		}
		trackShoutcast = shoutcastText;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then swaps the progress dialog for the info dialog on the
	 * main thread through handler, with the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		infoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Any non-null URL is new while lastFailedUrl is null.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * False without a cache service or with an empty path; otherwise checks that the file at the
	 * service's path exists.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Hands a fresh playlist to the service without losing the track in progress. When the service
	 * holds a different instance that isSamePlaylist does not match, nothing is handed over. For a
	 * match, the service's index is kept if it still points at the current item; otherwise the
	 * item is searched in the new list by indexOf, then by URI. Example: index 3 no longer holds
	 * the playing item, which is found at 5, so the new list is set to 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentAudio = audioService.getCurrentItem();
						if (currentAudio != null) {
							trackIndex = newPlaylist.indexOf(currentAudio);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentAudio.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied so the list shows the right play or pause
				// mark.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE intent. The
	 * receiver takes no action on PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.action.SAVE", null,
				this, Audio454229_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME",
				"Audio454229_playlist.json");
		Audio454229_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Null or empty messages show nothing.
	 */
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

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else.
	 */
	private String getRingtoneTypeName(int type) {
		int nameRes;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameRes = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameRes = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameRes = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameRes);
	}

	/**
	 * No TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Reconciles each cache entry with the disk, the cache setting and the player. The activity
	 * field must be set before execute, because doInBackground reads it without a check.
	 * onPostExecute redraws the list only if something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio454229 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean itemsChanged = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean serviceIsCurrent = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// current item, and isCurrentTrack is only acted on together with
					// serviceIsCurrent.
					AudioItem currentItem = serviceIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int index = 0; index < playlistSize; index++) {
						if (isCancelled())
							break;
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem == null)
							continue;
						String itemUrl = trackItem.uri;
						boolean isCurrentTrack = trackItem.isSameAs(currentItem);
						if (activity.audioCacheService.isItemDownloaded(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
							// A cached item stays cached only while caching is on and its
							// cached file still exists on disk. Otherwise it is marked not cached.
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(itemUrl, false);
									itemsChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download is marked cached when caching is on and its file
								// exists. Otherwise it drops back to NONE, so the list no longer
								// shows it as downloaded.
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(itemUrl, true);
								} else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued items are started again, but only for
							// downloadable tracks that are not live streams.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
									activity.audioCacheService.download(trackItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& !(serviceIsCurrent && isCurrentTrack)) {
								activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
								itemsChanged = true;
							}
						}
						// The current track's mark follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused; other states leave it as it is.
						if (serviceIsCurrent && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
								}
								itemsChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
								itemsChanged = true;
							}
						}
					}
				} else {
					// Without a bound player, only the cached and downloaded states are
					// reconciled. Playing states are left alone, because nothing says which track
					// is current.
					int playlistSize = playlist.size();
					for (int index = 0; index < playlistSize; index++) {
						if (isCancelled())
							break;
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem == null)
							continue;
						String itemUrl = trackItem.uri;
						if (activity.audioCacheService.isItemDownloaded(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(itemUrl, false);
									itemsChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(itemUrl, true);
								} else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								itemsChanged = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(itemsChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean) result;
			if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			if (!"com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET".equals(s)) {
				"com.mivorio.dev710560.app880775.SetRingtoneService.ERROR".equals(s);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service is bound and has
				// no playlist or one matching the old local list.
				boolean needServiceUpdate = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes are read from preferences and applied to the new list, so the stored
				// choices override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio454229_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Apply repeat and shuffle modes from preferences
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// The loaded list is saved back at once, with the modes just applied.
					savePlaylist();
					if (needServiceUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No usable saved file, so the list is rebuilt from resource arrays.
			if ("com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Like PLAYLIST_LOADED, except that there is no save (the expand request already asked
			// for one) and no player redraw; the spinner is hidden even when no playlist came
			// back.
			if ("com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needServiceUpdate = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio454229_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (needServiceUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			// Only ERROR carries a status. ERROR_EXPANDING ends the spinner; valueOf throws for a
			// status name that is not a constant.
			if (!"com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev710560.app880775.Audio454229.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState constant name; valueOf throws otherwise.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
				switch (newState) {
				// Preparing already shows the pause button. Stopped resets and blanks the title
				// unless it shows no-track. Playing does a full redraw. Paused blinks the time
				// label.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the playing mark moves.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra is treated as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track string. While stopped with a real title still
				// showing, the title is blanked instead of updated.
				String newText = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
				if (newText == null || newText.length() == 0)
					newText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					newText = "";
				setTrackTitle(newText);
			} else if (!"com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

}
