/*
 * Runs a playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and controls
 * playback by sending intents to a bound audio service, which reports its state back through local
 * broadcasts. onStart binds the audio service and registers three local receivers. onStop saves an
 * expandable playlist, unbinds and unregisters them, so the receivers and live UI updates exist
 * only between those two calls. Shuffle and repeat modes live in shared preferences and are copied
 * onto both the local playlist and the service's playlist. Context-menu actions set ringtones
 * through a chain of permission steps, share item text, show track metadata through dialogs 3 and
 * 2, and drive a separate cache service.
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for PlaylistAdapter. Row taps, long-press menu choices and button presses
 * all land in this class and end up as service intents or local playlist changes.
 */
public class Audio454207 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; only isParentReachable
	 * consults it.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist this screen shows and hands to the service. It is replaced when a load or
	 * expand broadcast delivers a new one, or when the bound service already holds a matching
	 * list, so other code must not keep an old reference to it.
	 */
	private Playlist playlist;
	private CacheBinding cacheSession;
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. Most actions null-check it because
	 * it stays null until the first bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled in onStop with interruption allowed; the task itself checks isCancelled between
	 * items.
	 */
	private CacheSyncTask metadataCacheTask;
	private int toolbarColor;
	/**
	 * Passed to AppText.getName to build the fallback share text when no item description is
	 * available; -1 is the value every share path uses here.
	 */
	int fallbackLabelId = -1;
	/**
	 * Ringtone request waiting on a permission step: 1, 2 or 3 as in checkPermissionAndSet, and -1
	 * for none. It is always set together with pendingTrackIndex and cleared together with it.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index for the pending ringtone request; read back after the permission dialog or
	 * settings screen returns, since those callbacks carry no index.
	 */
	private int pendingTrackIndex = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean retainingInstance;
	/**
	 * Default tint, white with alpha 0xDF, used until applyThemeColors computes the theme-based
	 * colors. Tints are applied with SRC_IN, so only the icon's shape keeps its alpha.
	 */
	private int primaryIconColor = 0xDFFFFFFF;
	private int secondaryIconColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These four flags decide which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. None of them is assigned elsewhere in this class, so of
	 * groups 1 to 4 only share is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Whether the track resources describe a playlist that the manager service must load or
	 * expand; restored from saved state so a rotation keeps the same path.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service exist. It is consumed after
	 * one use in refreshList or onServiceConnected.
	 */
	private boolean playOnLoad;
	private boolean showShareAction = true;
	private LocalBroadcastManager broadcastManager;
	private TextView trackTitleView;
	private boolean titleVisible = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private AudioCacheService audioCacheService;
	private SeekBar seekBar;
	private boolean cacheServiceBound;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it, which is
	 * where onTrackInfoLoaded applies its results and shows dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private MenuItem refreshItem;
	/**
	 * Records that a refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner when it finds this set, and the value is saved across
	 * recreation.
	 */
	private boolean progressRunning;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means no request. It is
	 * cleared after it is served, so a reconnect does not play it again.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Keeps the refresh item in the options menu. It is true only for expandable playlists and is
	 * saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is open. It is cleared by that dialog's OK button or by
	 * cancelling it, and saved so the dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info description, captured in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text for track-info dialog 2, filled by onTrackInfoLoaded and saved with the instance state
	 * so a recreated dialog shows the same values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched for dialog 3. It is saved under GettingTrackInfo, and
	 * its presence in onCreate forces a playlist reload with max age 0.
	 */
	AudioItem pendingTrackItem;
	MetadataTask metadataFetchTask;
	/**
	 * Volatile, so reads on any thread see the latest write. A live item whose url equals this
	 * value gets no network fetch in onPrepareDialog.
	 */
	volatile String lastFailedUrl;
	/**
	 * On connect it refreshes the controls, starts the pause blink, seeds or adopts the service's
	 * playlist, and then serves any auto-play request left from onCreate or refreshList.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service in serviceRef; the cast assumes the bound service is
			// an AudioService.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			//
			// Update UI for current state
			//
			updatePlaybackUi();

			// If our playlist is paused, blink the time display
			if ( (audioService != null) && isPlaylistPlaying() ) {
				// The blink only starts when the service is paused on this screen's own playlist,
				// matching what AudioServiceReceiver does for a Paused broadcast.
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) titleBlinker.start();
				}
			}

			// The service is seeded with our list only when it has none or an empty one.
			// startIndex 0 and autoPlay false hand it over without starting playback.
			if ( (playlist != null) && (audioService != null) ) {
				Playlist audioPlaylist = audioService.getPlaylist();

				// If there wasn't a playlist, set one
				if ( (audioPlaylist == null) || (audioPlaylist.size() == 0) ) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					//
					// There's already a playlist, so refresh the UI
					//
					if ( playlist.isSamePlaylist(audioPlaylist) ) {
						// A matching list held by the service replaces the local one, so both
						// sides refer to the same object and share its current index and play
						// state from here on.
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// An index from the launch intent wins over playOnLoad. Both are consumed here so
				// that a later reconnect does not restart playback.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playOnLoad = false;
				}
				else if (playOnLoad){
					playTrack(0);
					playOnLoad = false;
				}
			}

			// getShuffleMode and getRepeatMode read the stored preferences first, so the
			// indicators show the saved choice rather than whatever the service reports.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy, so
			// null checks on it alone do not show the connection is gone.
			serviceBound = false;
		}
	};
	/**
	 * Connection for the cache service. It stores the service reference, sets its working file and
	 * then preloads this screen's own cache file, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFilename("audio_cache.dat");

			audioCacheService.preloadCache("Audio454207_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Disconnect drops the bound flag and cacheSession but leaves audioCacheService set.
			cacheServiceBound = false;
			cacheSession = null;
		}
	};
	// Toggles the visibility of the current time while paused
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current titleVisible value and then flips it, so the time view
			// alternates visible and invisible on every tick of the BlinkController.
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				titleVisible = !titleVisible;
			}
		}
	});
	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means no position is known. It is passed to setProgress as
					// it is, while the text falls back to 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable re-posts itself only while the service reports playing, so the
					// loop ends by itself on pause or stop; updatePlaybackUi posts it again later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio454207.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text. Example: title "Song", artist "A", year "1999" and no album give
	 * "Song (A, 1999)". A remote item gets " " and its url appended. With no title, only the url
	 * is used. A non-empty result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		// A null item leaves description empty, so the method returns "".
		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = ((artist != null) && (artist.length() > 0));
				boolean showAlbum = ((album != null) && (album.length() > 0));
				boolean showYear = ((year != null) && (year.length() > 0));

				if (showArtist || showAlbum || showYear) {
					StringBuilder infoBuilder = new StringBuilder(title);

					infoBuilder.append(" (");
					if (showArtist) {
						infoBuilder.append(artist);

						if (showAlbum) {
							infoBuilder.append(", ");
							infoBuilder.append(album);
						}

						if (showYear) {
							infoBuilder.append(", ");
							infoBuilder.append(year);
						}
					}
					else if (showAlbum) {
						infoBuilder.append(album);

						if (showYear) {
							infoBuilder.append(", ");
							infoBuilder.append(year);
						}
					}
					else if (showYear) {
						infoBuilder.append(year);
					}

					infoBuilder.append(")");
					title = infoBuilder.toString();
				}

				// title is non-empty in this branch, so a space always separates it from the uri,
				// e.g. "Song (A, 1999) " plus the uri.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title = title + item.uri;
				}

				description = title;
			}
			else {
				// Without a title the raw uri is used as the whole description, with no
				// hasShareableUri check.
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					description = item.uri;
				}
			}
		}

		// An empty description yields "" rather than a bare listening_to string; both callers then
		// fall back to the app-name text.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * requestCode 1, 2 and 3 mean ringtone, notification and alarm; trackIndex is the playlist index. The
	 * pending values are stored first so the dialog and onRequestPermissionsResult can continue
	 * the request later. Every outcome ends with both set back to -1.
	 */
	private void checkPermissionAndSet(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without storage permission, either the rationale dialog or the system request runs. The
		// work then continues in onRequestPermissionsResult with this same request code, so the
		// codes there must match 1, 2 and 3 here.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is read when the button is clicked, which is
								// the value stored on entry unless another request replaced it
								// meanwhile.
								ActivityCompat.requestPermissions(Audio454207.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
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
			else {
				ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Permission is already held, so the action runs now. An unknown code does nothing but
			// still clears the pending pair below.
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
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a max age in
	 * milliseconds, e.g. 86400000 for 24 hours. PlaylistManagerReceiver listens for the loaded and
	 * not-loaded broadcasts, and a not-loaded result triggers expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.action.LOAD", null, this, Audio454207_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454207_playlist.json");
		loadIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Receives a metadata result from a fetch task. It clears the task and pending item at once,
	 * then on the handler's thread removes progress dialog 3, fills the track-info fields and
	 * shows dialog 2.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackMetadata result) {
		metadataFetchTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing rather than dismissing means dialog 3 is rebuilt by onCreateDialog
					// the next time it is shown.
					removeDialog(3);

					// A null result, or the very object TrackMetadata.empty() returns, means no live
					// metadata; only the item's title is shown.
					if ((result == null) || (result == TrackMetadata.empty())) {
						// No live metadata, settle for the title
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String sep = System.getProperty("line.separator");

						// A nonzero status value selects the online label. The listener, peak, max
						// and bitrate lines follow, joined by the system line separator.
						String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status = status +
							sep +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							sep +
							getString(R.string.metadata_peak_listeners, result.peakListeners) +
							sep +
							getString(R.string.metadata_max_listeners, result.maxListeners) +
							sep +
							getString(R.string.metadata_bitrate, result.bitrate);

						// A non-empty song title from the stream goes after a blank line, e.g.
						// item "Station" and song "Tune" give "Station", two separators, then
						// "Tune".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = status;
					}

					// Artist, album and year are cleared so values from a previously shown item
					// cannot leak in, and the scroll resets to the top for the new text.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the current icon with the primary color. Any other mode restores the
	 * plain shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
			}
			else if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
			}
			else {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE, and shows whenSetText as a toast when it is
	 * non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String whenSetText) {
		// Set the playlist
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when its order differs from the local list
				// just shuffled, or when there is no local list. When both fields point at one
				// object, the orders match and it is shuffled only once.
				if ( (playlist != null) ? (!audioPlaylist.hasSameOrder(playlist)) : true ) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this reads the
				// new mode.
				editor.commit();
			}
		}

		if ( (whenSetText != null) && (whenSetText.length() > 0) ) {
			showToast(whenSetText);
		}
	}

	/**
	 * OFF and any unlisted mode use the plain icon with the secondary tint. ALL_TRACKS and
	 * ONE_TRACK use the primary tint, and ONE_TRACK switches to the repeat-one icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than
	 * through its playlist object. It is then set on the local list and stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String whenSetText) {
		// Set the playlist
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ( (whenSetText != null) && (whenSetText.length() > 0) ) {
			showToast(whenSetText);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * cancelling the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service holds this screen's playlist; in
		// every other case play shows. The two buttons are looked up lazily and cached.
		boolean playlistPlaying = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playlistPlaying) {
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
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null url, so a live item without a uri never starts a network fetch and gets the
	 * title-only dialog.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null) && !url.equals(lastFailedUrl);
	}

	/**
	 * Stores the pending pair and offers the system write-settings screen. Request code 50 routes
	 * its return to onActivityResult, which re-enters checkPermissionAndSet when access was
	 * granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens the settings page for this application's own
						// package.
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app880775"));
						startActivityForResult(intent, 50);
						// Permission result from the SubActivity will be handled by onActivityResult()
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
	 * Null or empty messages are ignored. One Toast is kept and only its text changes, so repeated
	 * mode changes update it instead of creating new toasts.
	 */
	private void showToast(String message) {
		if ( (message != null) && (message.length() > 0) ) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Works out the primary and secondary icon colors and paints every control. A white
	 * foreground, which onCreate passes, takes the primary color from the toolbar theme's primary
	 * text color, and any other foreground is used as is. Secondary starts equal to primary and
	 * becomes the theme's secondary text color when the toolbar_theme attribute resolves.
	 */
	private void applyThemeColors(int toolbarForeground) {
		if (toolbarForeground == 0xFFFFFFFF) {
			int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				primaryIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attr));
			}
		}
		else {
			primaryIconColor = toolbarForeground;
		}

		secondaryIconColor = primaryIconColor;

		int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			secondaryIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attr), primaryIconColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryIconColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryIconColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the secondary tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to primary when a mode is active.
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Checks mounted storage, then the playlist, the item and phone support in turn. Each failure
	 * shows a long toast, and only when all pass is SetRingtoneService started with the item, the
	 * playlist folder and the ringtone type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		// Check if external storage is mounted
		String ext = Environment.getExternalStorageState();
		if (ext.equals(Environment.MEDIA_MOUNTED)) {
			//
			// Get the selected item
			//
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Live streams are refused for every type. The missing-phone check below
					// applies only to TYPE_RINGTONE, so notification and alarm sounds work without
					// phone service.
					if (item.type.isLive()) {
						Toast.makeText(Audio454207.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio454207.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						//
						// Invoke the set ringtone service
						//
						Intent ringtoneIntent = new Intent(Audio454207.this, SetRingtoneService.class);

						// Add data to the Intent
						ringtoneIntent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_ITEM", item);
						// The folder goes with the item, as in onPrepareDialog where it is used as
						// a path prefix for assets.
						ringtoneIntent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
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
			Toast.makeText(Audio454207.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
	 * adapterIndex is used as a playlist index: it sets the playlist's current index and reads the
	 * item from the adapter at the same position. The service then gets the whole playlist and a
	 * play intent carrying that index.
	 */
	private void playTrack(int adapterIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(adapterIndex);
		}

		// Get the item
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(adapterIndex);
		}

		if ( (item != null) && (audioService != null) ) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio454207.this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", adapterIndex);

			startService(serviceIntent);

			// Clearing the cached title view makes updatePlaybackUi take the service's now-playing
			// text, because it replaces the title whenever trackTitleView is null.
			trackTitleView = null;

			// The play intent is sent before any bind. If not yet bound, binding follows and
			// onServiceConnected refreshes the UI; otherwise the controls refresh now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Returns "audio_event"; the value is the same on every call.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException, so
	 * callers must pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}

		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private void setTitleText(String text) {
		// statusText keeps the text even when no view exists, so it can be saved in
		// onSaveInstanceState and compared with the no-track string.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist shell carrying this screen's path, stored modes and class-name id, places
	 * it in the manager's static current-playlist slot, and then asks the manager service to fill
	 * it from the four track resource arrays and save the result to the JSON file.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454207_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio454207/playlist_880775_710560_454207";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio454207_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454207_track_files);
		expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454207_track_titles);
		expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454207_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454207_track_types);
		expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454207_playlist.json");
		expandIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner stops on a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status, both
		// handled in PlaylistManagerReceiver.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the saved list position and serves a pending auto-play or playOnLoad request once
	 * the service exists.
	 */
	void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454207));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackPosition into these same per-activity
			// preferences.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ( (playlist != null) && (audioService != null) ) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist; a paused matching list stays paused. The index is consumed in every case.
			if (autoPlayTrackIndex >= 0) {
				boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				if (!playOnLoad) {
					return;
				}

				boolean matching = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
					playTrack(0);
				}
			}

			playOnLoad = false;
		}
	}

	/**
	 * Named preferences hold the shuffle and repeat modes, while getPreferences keeps this
	 * activity's list position and player state separately.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev710560.app880775.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode mode = null;

		// The stored name wins, with OFF as default. valueOf throws IllegalArgumentException for a
		// name that is not a RepeatMode. The playlist, service and OFF fallbacks below run only
		// when no preferences object was obtained.
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode mode = null;

		// Same order as getRepeatMode: the stored name first, with SEQUENTIAL as default, and the
		// playlist, service or SEQUENTIAL only when no preferences object exists.
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	void savePlaybackPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, e.g. an empty list, and that is stored as
			// 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						// Player state and current track are saved only when a playlist exists;
						// listIndex is saved in every case.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches, whether it is playing,
	 * paused or stopped; it says nothing about the play state.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below Android 6.0 (API 23) the write-settings grant does not exist, so access counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE means no phone,
		// which blocks the ringtone entry and the ringtone type.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Puts the progress view in place of the refresh item when the item exists. Otherwise
	 * progressRunning defers this to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressRunning = false;
		}
		else {
			// Start it once the menu item exists
			progressRunning = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a menu rebuilt later does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		progressRunning = false;
	}

	/**
	 * Finds the seek bar again on every call. It then either fills the controls from the service,
	 * when the service holds this playlist, or resets everything to the idle no-track state and
	 * redraws the rows.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ( (audioService != null) && isPlaylistPlaying() ) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the view was reset, no text was set, or the
					// no-track text is showing; otherwise the current title stays.
					if ( (trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)) ) {
						setTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on each call. Only drags by the user seek, and only
				// while the service holds this playlist, but the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Reached when the service is missing or holds another playlist: the bar is disabled
			// and all text shows the idle state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopTitleBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, not the intent, so
	 * the slot must be set before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.action.SAVE", null, this, Audio454207_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.FILENAME", "Audio454207_playlist.json");
		Audio454207_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Leaves the time visible, whatever phase the blink was in; nothing happens before the time
	 * view has been looked up.
	 */
	void stopTitleBlinking() {
		if ( (titleBlinker != null) && (currentTimeView != null) ) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int adapterIndex) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (adapterIndex < 0) {
			return;
		}

		playTrack(adapterIndex);

		String actionId = getAnalyticsEventName();
		String screenName = getActivityTitleForAnalytics();
	}

	/**
	 * The group id chosen here names the action and the item id carries the playlist index;
	 * onContextItemSelected reads both back. The track-info entry is added only when the item
	 * exists, and the ringtone entry also needs phone service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ( (playlist != null) && playlist.isValidIndex(index) ) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio454207_activity_title);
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
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access is
	 * now granted and a request is pending, the storage permission step runs next; otherwise the
	 * pending pair is cleared. Every code still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ( (pendingRequestCode != -1) && (pendingTrackIndex != -1) ) {
					checkPermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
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
	 * Dispatches the control buttons. Play, pause and stop become service intents. Previous and
	 * next go to the service when it holds this playlist; otherwise they only move the local
	 * current index and redraw the rows, or show a toast if there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist and its current index, so play after browsing
					// with previous or next starts at the highlighted row.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio454207.this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					String actionId = getAnalyticsEventName();
					String screenName = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio454207.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio454207.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio454207.this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					// Moving locally does not contact the service; play later starts from the new
					// current index.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio454207.this, audioService.getClass());
					startService(nextIntent);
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
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles on the stored mode: SEQUENTIAL becomes SHUFFLE, and any other value
				// becomes SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK, then ONE_TRACK to ALL_TRACKS, then ALL_TRACKS back to
				// OFF, each with its own toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the playlist index and the group id selects the action, as set up in
	 * onCreateItemContextMenu. An id of -1 goes to the superclass. Every group that breaks out of the
	 * switch reports the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		else {
			switch (item.getGroupId()) {
				case 1:
					// Set as ringtone
					if (ringtoneEnabled) {
						// Write-settings access is checked first, and the storage permission comes
						// second inside checkPermissionAndSet. Both paths return true although the
						// ringtone is set only later.
						if (canWriteSettings()) {
							checkPermissionAndSet(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}

						return true;
					}
					break;

				case 2:
					// Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSet(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}

						return true;
					}
					break;

				case 3:
					// Set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSet(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}

						return true;
					}
					break;

				case 4:
					// Share
					if (shareEnabled) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String sharedText = describeItem(selectedItem);
								// With no description, the share text falls back to the
								// listening_to string built around the app name.
								if (sharedText.length() == 0) {
									sharedText = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;

				case 6:
					// Track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.type.isLive();
							// Dialog 3 shows progress and its onPrepareDialog starts the fetch for
							// pendingTrackItem; the result then opens dialog 2.
							pendingTrackItem = selectedItem;
							showDialog(3);
						}
					}
					break;

				// Queues a download whose completion fires a PendingIntent that plays this index.
				// The play intent carries the playlist id, the manager's action prefix, the title
				// when present, and a second PendingIntent that reloads the saved playlist file.
				case 11: {
					// Download, then play
					if (playlist != null) {
						AudioItem cacheDownloadItem = playlist.getItem(index);
						if ( (cacheDownloadItem != null) && cacheDownloadItem.isDownloadable() && !cacheDownloadItem.type.isLive() ) {
							// Every PendingIntent here gets a fresh request code from IdGenerator,
							// so it is not matched against an earlier PendingIntent built from an
							// equal intent.
							int sequentialId = IdGenerator.next();
							String title = cacheDownloadItem.title;

							Intent playIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_MANAGER_PREFIX", Audio454207_PlaylistManager.getActionPrefix());
							if ( (title != null) && !title.isEmpty() ) {
								playIntent.putExtra("com.mivorio.dev710560.app880775.extra.TITLE", title);
							}

							Intent loadIntent = Audio454207_PlaylistManager.createLoadIntent(this, "Audio454207_playlist.json");
							playIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingPlayIntent = PendingIntent.getService(this, sequentialId, playIntent, 0);
							if (pendingPlayIntent != null) {
								// With a bound cache service the download is queued directly.
								// Otherwise an intent starts the cache service with the same uri,
								// autoplay flag and play intent.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(cacheDownloadItem.uri, false, true, pendingPlayIntent);
								}
								else {
									Intent serviceIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", cacheDownloadItem.uri);
									serviceIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(serviceIntent);
								}

								String actionId = getAnalyticsEventName();
								String screenName = getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(Audio454207.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: {
					// Download
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(index);
						// Plain download, with autoplay false; live streams and items that are not
						// downloadable are skipped silently.
						if ( (downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLive() ) {
							if (audioCacheService != null) {
								audioCacheService.download(downloadItem.uri);
							}
							else {
								Intent serviceIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", downloadItem.uri);
								serviceIntent.putExtra("com.mivorio.dev710560.app880775.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancelling needs the bound cache service; without it, nothing happens.
					if ( (playlist != null) && (audioCacheService != null) ) {
						AudioItem downloadItem = playlist.getItem(index);
						if (downloadItem != null) {
							audioCacheService.cancelDownload(downloadItem.uri);
						}
					}
					break;
				}

				// Groups 14 and 15 both play the index at once, replacing whatever the service was
				// playing.
				case 14:
				case 15: {
					// Play now, interrupting if playing
					playTrack(index);

					String actionId = getAnalyticsEventName();
					String screenName = getActivityTitleForAnalytics();
					break;
				}

				case 16: {
					// Pause playing
					if ( (audioService != null) && (playlist != null) ) {
						// Pause and stop only act when the service is playing our playlist and the
						// index is the current one there.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// Ask the audio service to pause
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio454207.this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}

				case 17: {
					// Stop playing
					if ( (audioService != null) && (playlist != null) ) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// Ask the audio service to stop
							Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio454207.this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}

				case 18: {
					// Play from the beginning
					if ( (audioService != null) && (playlist != null) ) {
						boolean needsRefresh = false;

						// For the service's current item of this playlist, the service seeks to 0
						// and the stored progress resets. For any other item only the stored
						// progress resets, which needs the cache service. The rows redraw only
						// when something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(index), 0);
							}

							needsRefresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
							needsRefresh = true;
						}

						if (needsRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19: {
					// Delete the offline copy
					if (playlist != null) {
						AudioItem offlineItem = playlist.getItem(index);
						if (offlineItem != null) {
							// Removes the offline copy through the bound cache service, or through
							// a DELETE intent when it is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(offlineItem.uri);
							}
							else {
								Intent serviceIntent = new Intent("com.mivorio.dev710560.app880775.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev710560.app880775.extra.FROM_URI", offlineItem.uri);
								startService(serviceIntent);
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
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the controls and list, restores saved state, and then gets the playlist.
		// Expandable playlists go through the manager service and arrive by broadcast; other
		// playlists are built directly from the resource arrays.
		super.onCreate(savedInstanceState);

		// Get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio454207_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		// Previous and next buttons
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		// Play mode controls
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean hasTrackInfo = false;

		// Check if we have a saved state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The saved key is used exactly as onSaveInstanceState writes it.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			// Get the last selected item in case we need to get metadata for it
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// If we have a track info item, we've got fetching, loaded or info to display
			hasTrackInfo = (pendingTrackItem != null);

			// Track info
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Main title
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			// Restored before the menu is built, so a spinner requested before recreation starts
			// again in onCreateOptionsMenu.
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity does not auto-play
		// the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		playOnLoad = false;

		// A load already in progress is not restarted. Only the flags are set, a running expansion
		// gets its spinner back, and the result arrives by broadcast.
		if (Audio454207_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio454207_track_types, R.array.Audio454207_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio454207_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio454207_track_types, R.array.Audio454207_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// Max age 0 is passed while track info is shown or being fetched; otherwise a
				// saved playlist up to 24 hours old (86400000 ms) is accepted.
				loadPlaylistWithMaxAge(showingTrackInfo || hasTrackInfo ? 0L : 86400000L);
			}
			else {
				// Get the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio454207/playlist_880775_710560_454207";

				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio454207_track_files, R.array.Audio454207_track_titles, R.array.Audio454207_track_descriptions, R.array.Audio454207_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.id = getClass().getName();

				playlist = trackExpander.build();

				// The service is not bound yet at this point, so refreshList skips auto-play, and
				// onServiceConnected serves it instead.
				refreshList();
			}
		}

		// Hand control of the volume buttons off to us
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// White is the starting foreground; onToolbarSwatchReady repaints with the real toolbar
		// color later.
		applyThemeColors(0xFFFFFFFF);
	}

	/**
	 * Id 3 is an indeterminate progress dialog for a metadata fetch, and cancelling it stops the
	 * task. Id 2 is the track-info dialog; its view is kept in trackInfoView for onPrepareDialog
	 * and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 3:
				// Progress while fetching the track info
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// State is cleared only while a task is still running; cancel(true) lets
						// the task's worker thread be interrupted.
						if (metadataFetchTask != null) {
							metadataFetchTask.cancel(true);
							metadataFetchTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progress;
				break;

			case 2:
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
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

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share is forced to always show as an action with its icon, or removed. The refresh item is
	 * kept only when needRefresh is set, and a deferred spinner starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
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
		// The running fetch is cancelled so that its result does not try to show dialogs on a
		// destroyed activity.
		if (metadataFetchTask != null) {
			metadataFetchTask.cancel(true);
			metadataFetchTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// false passes the item on to the superclass; the shuffle items are passed on even after
		// their mode is set.
		boolean processed;

		switch (item.getItemId()) {
			case R.id.refresh:
				processed = true;

				savePlaybackPosition();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;

			case R.id.stop:
				processed = true;

				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio454207.this, audioService.getClass());
					startService(stopIntent);
				}

				break;

			case R.id.shuffle_mode_on:
				processed = false;
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				processed = false;
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat choices need a playlist; without one the item goes to the superclass and
			// the mode stays unchanged.
			case R.id.repeat_mode_off:
				processed = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				processed = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				processed = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.goto_current_track:
				processed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Share text comes from the service's now-playing text and current uri when it has a
			// track, otherwise from the local current item through describeItem, and finally from
			// the app-name fallback.
			case R.id.share:
				String sharedText = "";

				if ( (audioService != null) && audioService.hasTrack() ) {
					String title = audioService.getNowPlayingText();
					// The no-track placeholder is not shared as a title.
					if ( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)) ) {
						sharedText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ( (currentItem != null) && currentItem.hasShareableUri() ) {
						if (sharedText.length() > 0) {
							sharedText = sharedText + " ";
						}

						sharedText = sharedText + currentItem.uri;
					}
				}
				else {
					if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
						AudioItem currentItem = playlist.getCurrentItem();
						sharedText = describeItem(currentItem);
					}
				}

				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to, AppText.getName(this, fallbackLabelId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(sendIntent);

				processed = true;
				break;

			default:
				processed = false;
				break;
		}

		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// List position and player state are saved on every pause, so refreshList can scroll back
		// after recreation.
		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * Runs before each showing. For 2 it copies the track-info fields into the views and hides
	 * each section that is empty. For 3 it starts the fetch that suits the item: network for live
	 * streams, an asset descriptor for bundled files, or the uri otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && (trackInfoView != null) ) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty title shows the track_has_no_title text rather than a blank
						// line.
						titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View artistHead = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHead != null) artistHead.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}

					// Album
					View albumHead = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHead != null) albumHead.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}

					// Year
					View yearHead = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHead != null) yearHead.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}

					// Shoutcast info
					View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHead != null) shoutcastHead.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHead != null) shoutcastHead.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					// Description
					View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description's height is known; it is restored only when there is
								// a description.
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
						if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				final AudioItem selectedItem = pendingTrackItem;

				if (selectedItem != null) {
					// Is this a streamed audio?
					if (selectedItem.type.isLive()) {
						// Is it different from when we last got metadata?
						if (isDifferentFromLastBad(selectedItem.uri)) {
							// For a live stream, a url equal to lastFailedUrl skips the network
							// fetch. The dialog is then built from the title alone.
							pendingTrackItem = selectedItem;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio454207$16(this, selectedItem));
							metadataFetchTask = metadataTask;

							metadataTask.execute(new String[]{ selectedItem.uri });
						}
						else {
							// Just use the last fetch results
							onTrackInfoLoaded(selectedItem, TrackMetadata.empty());
						}
					}
					else {
						// Non-live items read tags locally, through the assets for bundled files
						// or through the uri for others; both share one callback.
						pendingTrackItem = selectedItem;
						TrackInfoCallback listener = new Audio454207$17(this, selectedItem);

						// Bundled asset, so read it from the assets
						if (selectedItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							metadataFetchTask = assetTask;

							try {
								String filename = selectedItem.uri;
								// A non-empty playlist folder is used as a prefix, e.g. folder "a"
								// and uri "b.mp3" open "a/b.mp3".
								String assetFolder = playlist.folder;
								if ( (assetFolder != null) && !"".equals(assetFolder) ) {
									filename = assetFolder + "/" + filename;
								}

								assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filename) });
							} catch (IOException e) {
								e.printStackTrace();
								// An asset that cannot be opened clears the task and pending item,
								// then posts a runnable for this item in place of the fetch.
								metadataFetchTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Audio454207$18(this, selectedItem));
								}
							}
						}
						else {
							// Otherwise read it from the file
							StreamMetadataTask fileTask = new StreamMetadataTask(listener);
							metadataFetchTask = fileTask;

							fileTask.execute(new String[]{ selectedItem.uri });
						}
					}
				}
				else if (handler != null) {
					// With no item to fetch, a runnable is posted instead of starting a task.
					handler.post(new Audio454207$19(this));
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any shuffle mode other than
	 * SEQUENTIAL checks the on entry, and OFF or an unlisted repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Make sure the correct shuffle mode menu item is selected
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem childItem = shuffleMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem childItem = repeatMenu.findItem(repeatItemId);
				if (childItem != null) {
					childItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 match those passed by checkPermissionAndSet. The pending pair is cleared after
	 * every result, including denial and codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
					// The grant callback only carries the code, so the playlist index comes from
					// pendingTrackIndex.
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
		super.onRestart();

		// Only expandable playlists are rechecked on return. An EXPANDED status runs the expansion
		// again, and a SAVED status reloads the file when it is less than a day old.
		if (playlistExpandable) {
			AdHelper.reset();

			// Check playlist status
			PlaylistStatus status = Audio454207_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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
		// Marks that the instance is being kept across a configuration change; onPause sets the
		// flag back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate restores, so the keys on both sides must match.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when non-null, so after recreation getParcelable returns null and no
		// pending fetch is assumed.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live from the dialog only while it is showing; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && (trackInfoView != null) ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Track info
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

	/**
	 * Reads the player type, binds the service, and registers the three local receivers, each
	 * guarded so a repeated onStart does not register twice. The controls are then refreshed.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get audio service type
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent("com.mivorio.dev710560.app880775.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);

			// bindService with BIND_AUTO_CREATE creates the service if needed; the START action is
			// only carried by the bind intent here, since no startService call is made.
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive state changes from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev710560.app880775.broadcast.ERROR");
			// The receiver filters add CATEGORY_DEFAULT, so only broadcasts that match it are
			// delivered.
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		// Create the ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistLoadedFilter = new IntentFilter("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistLoadedFilter.addAction("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistLoadedFilter.addAction("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistLoadedFilter.addAction("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			playlistLoadedFilter.addAction("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.ERROR");
			playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the playlist loader receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistLoadedFilter);
			}
		}

		// Update UI
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters all three receivers, and stops the blink and spinner.
	 */
	@Override
	protected void onStop() {
		// First, call the superclass
		super.onStop();

		if (playlistExpandable && !Audio454207_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (metadataCacheTask != null) {
			metadataCacheTask.cancel(true);
			metadataCacheTask = null;
		}

		// Unbind
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Release the broadcast receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Release the ringtone receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Playlist manager
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		stopTitleBlinking();

		// Cached views are dropped so the next updatePlaybackUi looks them up again and replaces
		// the title with the service's text.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A white background leaves the controls bar unpainted. The foreground is applied in every
	 * case, and a white one is turned into the theme's text color by applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int bg, int fg) {
		// Handle the default colors
		if (bg != 0xFFFFFFFF) {
			toolbarColor = bg;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// Always apply theme colors
		applyThemeColors(fg);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app880775.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app880775.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager broadcasts. A loaded or expanded list replaces the local one, takes
	 * the stored modes, is merged into the service and shown; a failed load falls back to
	 * expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// old local one; it is also true when the service has no list.
				boolean matchingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio454207_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// mergePlaylist runs after the field was replaced, so it compares the service
					// list with the new list.
					mergePlaylist(Audio454207.this.playlist);

					Audio454207.this.refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded list is saved back at once; the expanded branch below leaves saving
					// to the manager's save-after-expanding extra.
					savePlaylist();

					if (matchingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// If our playlist is paused, blink the time display
					if ( (audioService != null) && isPlaylistPlaying() ) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) titleBlinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If an automatic load fails, expand from the assets
				expandPlaylist();
			}
			else if ("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio454207_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(Audio454207.this.playlist);

					Audio454207.this.refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (matchingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app880775.Audio454207.PlaylistManager.broadcast.ERROR".equals(action)) {
				String resultName = intent.getStringExtra("com.mivorio.dev710560.app880775.PlaylistManager.extra.STATUS");
				if (resultName != null) {
					// valueOf throws IllegalArgumentException for a status name that is not in
					// PlaylistStatus.
					PlaylistStatus result = PlaylistStatus.valueOf(resultName);

					switch (result) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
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

		/**
		 * Makes the service use the new list. If the service still holds another instance of the
		 * same playlist, its current track is carried over; if it holds a different playlist, the
		 * method returns without touching the service.
		 */
		private void mergePlaylist(Playlist newPlaylist) {
			// See if we should play this playlist
			if ( (audioService != null) && (newPlaylist != null) ) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null) {

					// This compares against the field, which the receiver has just replaced with
					// newPlaylist. So "not the same" here means the service is still on an
					// older instance.
					if (!currentPlaylist.equals(playlist)) {
						// This isn't our original list; only take over a matching one
						if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}

						int foundIndex = currentPlaylist.getCurrentIndex();
						// The old current index is kept when it still points at the service's
						// current item. Otherwise the item is looked up in newPlaylist, first by
						// identity and then by uri, e.g. a match at 5 makes 5 current, and an
						// invalid result leaves newPlaylist's index as it was.
						if ( (foundIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(foundIndex), audioService.getCurrentItem())) {
							AudioItem currentItemFromServer = audioService.getCurrentItem();
							if (currentItemFromServer != null) {
								foundIndex = newPlaylist.indexOf(currentItemFromServer);
								if (foundIndex == -1) foundIndex = newPlaylist.indexOfUri(currentItemFromServer.uri);
							}
							else {
								foundIndex = -1;
							}
						}
						if (newPlaylist.isValidIndex(foundIndex)) {
							newPlaylist.setCurrentIndex(foundIndex);
						}
					}

					// The play state is copied even when the two lists are the same object, so the
					// list reports what the service is doing.
					newPlaylist.playerState = audioService.getState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist. Stale cached
	 * flags are dropped, downloaded entries are flagged or reset to NONE, queued items may
	 * download, stale PLAYING or STREAMING marks become STOPPED, and the current item gets its
	 * live state. The activity field must be set before execute, since doInBackground reads it
	 * without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio454207 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean changed = false;

			if ( (activity.playlist != null) && (activity.audioCacheService != null) ) {
				// cacheEnabled gates whether kept files are honoured. autoDownload controls whether
				// QUEUED items are downloaded during this pass.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				// cacheEnabled decides whether kept files are honoured; autoDownload decides
				// whether QUEUED items start downloading during this pass.
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				boolean playing = false;

				if (activity.audioService != null) {
					playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the comparison item is
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					// If the cache state is other than NONE, the audio must be cacheable
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						// isCancelled is checked on every step of the loop, so onStop's
						// cancel(true) ends the pass early.
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							boolean itemCurrentlyPlaying = item.isSameAs(currentItem);
							if (activity.audioCacheService.isItemDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A kept entry loses its cached flag when caching is off, when it
								// has no filename, or when its file no longer exists.
								if (cacheItem.cached) {
									// Not in cache, so disable cached
									if (!(cacheEnabled && (activity.audioCacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) &&
											(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists() == true)) ) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ( cacheEnabled && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists() == true) ) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) ) {
									// A PLAYING or STREAMING mark is reset to STOPPED unless the
									// item is the service's current item on this playlist.
									if (!playing || !itemCurrentlyPlaying) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Only the current item of this playlist gets a live state: STREAMING
							// or PLAYING depending on how the service plays it, or PAUSED.
							if (playing && (itemCurrentlyPlaying)) {
								if (activity.audioService.isPlaying()) {
									// Playing
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									// Paused
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Cleanup only
					int size = activity.playlist.size();
					// With no audio service, only the cached and downloaded checks run. Play-state
					// marks are left untouched.
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isItemDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// Not in cache, so disable cached
									if (!(cacheEnabled && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists() == true)) ) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ( cacheEnabled && (activity.audioCacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists() == true) ) {
										activity.audioCacheService.setItemFlag(url, true);
									}
									else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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
		protected void onPostExecute(Object result) {
			Boolean syncChanged = (Boolean) result;
			// Rows are redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled()) {
				if (syncChanged && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies service broadcasts to the controls. It returns early unless the service holds this
	 * screen's playlist, so playback started from another screen does not change this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) return;

			if ("com.mivorio.dev710560.app880775.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateName = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app880775.extra.PLAYER_TYPE", 0);

				// A missing or unknown state extra makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopTitleBlinking();

						// On stop a real title is blanked, while the no-track text is kept.
						if ( (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
							setTitleText("");
						}
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						stopTitleBlinking();
						break;

					// Preparing shows the pause button and a zeroed position before the track
					// starts.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopTitleBlinking();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Paused starts the blink of the current time; Playing, Preparing and Stopped
					// stop it.
					case Paused:
						updatePlayPauseButtons(false);

						if (titleBlinker != null) titleBlinker.start();
						break;

					default:
						break;
				}

				// Update the contents
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every state change redraws the rows, so each row's state icons follow the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev710560.app880775.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while the seek bar is not cached, e.g. after onStop
				// has set it to null.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev710560.app880775.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.mivorio.dev710560.app880775.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.NOW_PLAYING_TEXT");
				// An empty title shows the no-track text. While the service is stopped, a real
				// title is shown blank unless the current text is already the no-track one.
				if ( (title == null) || (title.length() == 0) ) {
					title = getString(R.string.no_track);
				}
				else if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
					// Keep the title blank while stopped
					title = "";
				}

				setTitleText(title);
			}

			else if ("com.mivorio.dev710560.app880775.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.mivorio.dev710560.app880775.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev710560.app880775.extra.ERROR_MESSAGE");

				// An error message replaces the title; a null message leaves the title unchanged.
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}
}
