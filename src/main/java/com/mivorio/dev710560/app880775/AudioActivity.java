/*
 * Runs one audio screen on top of AudioService and a per-screen playlist manager service, talking
 * to both through intents and local broadcasts. The playlist is built either straight from the
 * screen's resource arrays or by the manager, whose LOADED and EXPANDED broadcasts managerReceiver
 * turns into the shown list and hands to the player. AudioService is bound from onStart to onStop,
 * and serviceReceiver and updateUiFromService mirror its state only while it holds this screen's
 * playlist. Track info runs as dialog 3 for the lookup, then dialog 2 for the result, and the
 * fields and pending item are kept across restarts in the saved bundle.
 */
package com.mivorio.dev710560.app880775;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen: its playlist in a list, played by AudioService with the controls above it,
 * shuffle and repeat, share, and track info. A screen names its resources and playlist manager and
 * gives its four track-info helpers; a playlist with a feed is built by the manager (LOAD while
 * fresh, else EXPAND and SAVE), any other from the screen's arrays.
 */
public abstract class AudioActivity extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Prefix for AudioService's actions, broadcasts and extras. The manager's actions use the
	 * screen's class name instead (see managerPrefix).
	 */
	private static final String PREFIX = "com.mivorio.dev710560.app880775.";
	/**
	 * Prefix for every extra sent to a playlist manager, such as EXTRA + "FILENAME". It is the
	 * same whatever the screen.
	 */
	private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
	/**
	 * One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, sent with LOAD as MAX_AGE_MILLISECS.
	 */
	private static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;
	/**
	 * Shared by all audio screens and used only to decide whether the parent screen is reachable.
	 */
	private static final MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Resource ids given by the subclass. filesRes and typesRes also decide in onCreate whether
	 * the playlist is expandable.
	 */
	private final int titleRes, filesRes, titlesRes, descriptionsRes, typesRes, rowLayout;
	/**
	 * Service class that receives this screen's LOAD and EXPAND intents.
	 */
	private final Class<?> manager;
	private final String folder;

	/**
	 * Contents of dialog 2. They are package-private so the screens' helpers can fill them before
	 * showing it, and all are saved and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True while dialog 2 should show the fields. OK or cancel clears it, and onPrepareDialog
	 * fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Stream URL whose status lookup failed, as recorded by a live listener. lookUp skips the
	 * fetch for a live item with this URL and shows it without status, and the value is kept
	 * across restarts.
	 */
	volatile String lastFailedUrl;
	/**
	 * Scroll offset of dialog 2 to restore. It comes from the bundle and is reset to 0 for new
	 * info.
	 */
	private int trackInfoScrollY;
	/**
	 * Item whose lookup dialog 3 is running, saved so a recreated dialog 3 starts the lookup
	 * again. It is cleared when the lookup ends, can't start or is cancelled.
	 */
	private AudioItem pendingItem;
	/**
	 * Running lookup, cancelled together with dialog 3 or when the screen is destroyed.
	 */
	private MetadataTask infoTask;
	/**
	 * Content view of dialog 2, set when that dialog is created and null before.
	 */
	private View trackInfoView;

	/**
	 * Handler on the main thread that posts the progress ticks and the track-info steps.
	 */
	private final Handler handler = new Handler();
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Set in onCreate. Only an expandable playlist comes from the manager and gets the refresh
	 * menu item.
	 */
	private boolean expandable;
	/**
	 * Null until the options menu is created.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a load in progress so that a menu created later shows the spinner too.
	 */
	private boolean refreshing;
	private AudioService audioService;
	/**
	 * Result of bindService. unbindService is called only when it is true.
	 */
	private boolean serviceBound;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Toolbar colours: primaryTint marks what is on, accentTint what is off.
	 */
	private int primaryTint, accentTint;
	private boolean blinkOn;
	/**
	 * Each tick flips the current time between hidden and shown. It runs while the service is
	 * paused on this playlist.
	 */
	private final BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			blinkOn = !blinkOn;
			findViewById(R.id.time_current).setVisibility(blinkOn ? View.INVISIBLE : View.VISIBLE);
		}
	});
	/**
	 * Moves the seek bar and the time once a second. It reposts itself only while the service
	 * holds this playlist and plays, so it ends on pause, stop or another playlist.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (isServicePlayingThisPlaylist() && audioService.isPlaying()) {
				showPosition(audioService.getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * @param folder the asset folder of the screen's asset tracks
	 * @param manager the screen's playlist manager, whose actions are named after the screen
	 */
	protected AudioActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes, int rowLayout, String folder, Class<?> manager) {
		this.titleRes = titleRes;
		this.filesRes = filesRes;
		this.titlesRes = titlesRes;
		this.descriptionsRes = descriptionsRes;
		this.typesRes = typesRes;
		this.rowLayout = rowLayout;
		this.folder = folder;
		this.manager = manager;
	}

	/** Hands the playlist manager the playlist to expand or save. */
	protected abstract void setManagerPlaylist(Playlist playlist);

	/** The playlist the manager loaded or expanded last. */
	protected abstract Playlist getManagerPlaylist();

	/** The screen's four track-info helpers: for a live stream's status, a file's tags, a file that can't be opened, and no track. */
	protected abstract MetadataFetchTask.ResultListener createLiveListener(AudioItem item);

	/**
	 * Builds the callback that gets the tags read from an asset or a stream file; on failure an
	 * asset lookup delivers null to it.
	 */
	protected abstract TrackInfoCallback createTagCallback(AudioItem item);

	/**
	 * Posted when an asset track can't be opened.
	 */
	protected abstract Runnable createFallback(AudioItem item);

	/**
	 * Posted when dialog 3 has no item to look up.
	 */
	protected abstract Runnable createErrorRunnable();

	/**
	 * audioService is non-null only between connecting and disconnecting; onStop clears it as
	 * well.
	 */
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder<?>) binder).serviceRef.get();
			serviceBound = true;
			Playlist held = audioService.getPlaylist();
			// Three cases: the service holds this playlist with tracks (adopt its object), holds
			// nothing or an empty list (give it ours), or holds another screen's playlist (leave
			// it, and this screen shows at rest).
			if (playlist != null && playlist.isSamePlaylist(held) && held.size() > 0) {
				// The service's own object knows the track playing.
				playlist = held;
				refreshAdapter();
			} else if (held == null || held.size() == 0) {
				handOver(playlist);
			}
			// Runs in every case so the controls show at rest when another playlist is playing.
			updateUiFromService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Once this is null, the isServicePlayingThisPlaylist checks return false until the
			// service reconnects.
			audioService = null;
		}
	};

	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every started audio screen receives these broadcasts, so one that doesn't hold the
			// service's playlist ignores them.
			if (!isServicePlayingThisPlaylist()) {
				return;
			}
			String action = intent.getAction();
			// Actions are matched by suffix. TRACK_CHANGED is registered but has no branch, so it
			// only refreshes the list below.
			if (action.endsWith(".STATE_CHANGED")) {
				updateUiFromService();
			} else if (action.endsWith(".POSITION_CHANGED")) {
				showPosition(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
			} else if (action.endsWith(".NOW_PLAYING_TEXT_CHANGED")) {
				String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
				// An absent or empty text shows the no_track string instead.
				setTitleText(text == null || text.isEmpty() ? getString(R.string.no_track) : text);
			} else if (action.endsWith(".ERROR")) {
				setTitleText(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
			}
			// Runs for every handled action so the list's marked track follows the service.
			refreshAdapter();
		}
	};

	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this screen's manager's broadcasts arrive, because the filter in onStart uses
			// the screen's class name. PLAYLIST_SAVED has no branch and does nothing.
			String action = intent.getAction();
			if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
				Playlist loaded = getManagerPlaylist();
				if (loaded != null) {
					// The stored shuffle and repeat modes are applied to whatever list the manager
					// loaded or expanded.
					loaded.shuffleMode = getShuffleMode();
					loaded.repeatMode = getRepeatMode();
					// The list goes to the service only when it holds none or this screen's
					// playlist; another screen's playlist keeps playing.
					if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(loaded))) {
						// The track playing stays current in the new list.
						AudioItem current = audioService.getCurrentItem();
						// indexOf gives -1 when the playing track is gone from the new list, which
						// then keeps its own current index.
						if (current != null && loaded.indexOf(current) >= 0) {
							loaded.setCurrentIndex(loaded.indexOf(current));
						}
						handOver(loaded);
					}
					playlist = loaded;
					refreshAdapter();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
				// Falls back to rebuilding the list from the arrays; that expansion is also saved.
				expandPlaylist();
			} else if (action.endsWith(".ERROR")) {
				stopRefreshAnimation();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleRes);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The controls are inflated into the stub before their click listeners are set, since
		// findViewById finds them only after inflating.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			findViewById(id).setOnClickListener(this);
		}
		((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only a drag by the user seeks, and only while the service holds this playlist.
				// setProgress from showPosition arrives with fromUser false.
				if (fromUser && isServicePlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Must come after the controls are inflated, since it tints them.
		applyToolbarColors();

		// Restores the track-info state written by onSaveInstanceState; the key names must match
		// there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
		}

		// Decided from the track types and files arrays. An expandable list is built by the
		// manager, any other right here.
		expandable = Playlist.isExpandable(this, typesRes, filesRes);
		if (expandable) {
			// A list kept by the manager is shown at once; a new one is loaded, or expanded when
			// the saved file is missing or stale.
			playlist = savedInstanceState != null ? getManagerPlaylist() : null;
			if (playlist == null) {
				loadPlaylist();
			}
		} else {
			// Built at once from the arrays, with the class name as id, the same id the manager's
			// skeleton gets in expandPlaylist.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this).addTracks(this, filesRes, titlesRes, descriptionsRes, typesRes);
			expander.path = folder;
			expander.id = getClass().getName();
			expander.shuffleMode = getShuffleMode();
			expander.repeatMode = getRepeatMode();
			playlist = expander.build();
		}
		// While the manager is loading, playlist is still null here; managerReceiver sets it
		// later.
		refreshAdapter();
		// Returns to the first visible row saved by savePlaybackState, or row 0 the first time.
		layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
		// With the AdHelper shown, this hides the ad container.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Receivers are registered only between onStart and onStop. Broadcasts sent while the
		// screen is stopped are missed, and updateUiFromService catches up after binding.
		IntentFilter service = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			service.addAction(PREFIX + "broadcast." + action);
		}
		service.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(serviceReceiver, service);
		IntentFilter manager = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			// e.g.
			// com.mivorio.dev710560.app880775.Audio454212.PlaylistManager.broadcast.PLAYLIST_LOADED.
			manager.addAction(managerPrefix() + "broadcast." + action);
		}
		manager.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(managerReceiver, manager);
		// BIND_AUTO_CREATE creates the service if needed. The START action and player type 0
		// travel with the bind intent.
		Intent bind = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		serviceBound = bindService(bind, connection, Context.BIND_AUTO_CREATE);
		// audioService stays null until onServiceConnected, so this first call shows the controls
		// at rest.
		updateUiFromService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list position is saved before the receivers and the service are released.
		savePlaybackState();
		broadcastManager.unregisterReceiver(serviceReceiver);
		broadcastManager.unregisterReceiver(managerReceiver);
		if (serviceBound) {
			unbindService(connection);
			serviceBound = false;
		}
		// Cleared even when no disconnect callback came, so later checks treat the service as
		// absent.
		audioService = null;
		// The timers stop with the screen; updateUiFromService starts them again after rebinding.
		blinker.stop();
		handler.removeCallbacks(progressUpdater);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			// A lookup still running is cancelled along with the screen.
			infoTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The key names here must match those read in onCreate.
		bundle.putString("LastBad7Html", lastFailedUrl);
		bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		// The scroll is read from the dialog only while it is showing; otherwise the restored
		// value is getInt's default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			bundle.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
		}
	}

	// ---------- The playlist and its manager ----------

	private String managerPrefix() {
		// e.g. com.mivorio.dev710560.app880775.Audio454212.PlaylistManager., which keeps each
		// screen's manager actions and broadcasts apart.
		return getClass().getName() + ".PlaylistManager.";
	}

	private Intent managerIntent(String action) {
		// The explicit component sends the intent to the screen's own manager class. FILENAME is,
		// for example, Audio454212_playlist.json.
		return new Intent(managerPrefix() + "action." + action, null, this, manager).putExtra(EXTRA + "FILENAME", getClass().getSimpleName() + "_playlist.json");
	}

	private void loadPlaylist() {
		// The replies arrive in managerReceiver: PLAYLIST_LOADED shows the list, and
		// PLAYLIST_NOT_LOADED falls back to expandPlaylist.
		startService(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", MAX_AGE_MILLIS));
		startRefreshAnimation();
	}

	private void expandPlaylist() {
		// An empty list with the folder, id and modes is handed to the manager first. The EXPAND
		// intent then names the arrays to fill it from.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(this);
		skeleton.path = folder;
		skeleton.id = getClass().getName();
		skeleton.shuffleMode = getShuffleMode();
		skeleton.repeatMode = getRepeatMode();
		setManagerPlaylist(skeleton.build());
		// SAVE_AFTER_EXPANDING is set to true on every expand, whether it comes from the LOAD
		// fallback or the refresh item.
		startService(managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", filesRes).putExtra(EXTRA + "TITLES_RES_ID", titlesRes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsRes).putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesRes)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		refreshing = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	private void stopRefreshAnimation() {
		refreshing = false;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
	}

	/** Shows the playlist in the list, the current track marked. */
	void refreshAdapter() {
		// The adapter is created once. Later calls only give it the current playlist, so the
		// marked track is redrawn.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayout));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	/** Keeps the list's position for the next start. */
	void savePlaybackState() {
		// findFirstVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) for an empty list,
		// which is stored as 0.
		getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", Math.max(layoutManager.findFirstVisibleItemPosition(), 0)).apply();
	}

	// ---------- Playing ----------

	private boolean isServicePlayingThisPlaylist() {
		// True whenever the bound service holds this playlist, playing or not, as judged by
		// isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void handOver(Playlist list) {
		// Each hand-over also resets startIndex to 0 and turns autoplay off.
		if (audioService != null && list != null) {
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
		}
	}

	private void send(String action) {
		startService(new Intent(action, null, this, AudioService.class));
	}

	private void playTrack(int index) {
		if (playlist == null || audioService == null || !playlist.isValidIndex(index)) {
			return;
		}
		// The list is handed over on every play, so a service holding another screen's list
		// switches to this one. TRACK_INDEX then picks the track, e.g. 3 for the fourth row.
		handOver(playlist);
		startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", index).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			// A current index of -1, meaning none yet, plays track 0.
			playTrack(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
		} else if (id == R.id.pause && audioService != null) {
			send(audioService.getPauseAction());
		} else if (id == R.id.prev || id == R.id.next) {
			// When the service holds this playlist, it moves the track. Otherwise only the shown
			// list's current track moves, ready for the next play.
			if (isServicePlayingThisPlaylist()) {
				send(id == R.id.next ? audioService.getNextAction() : audioService.getPreviousAction());
			} else if (playlist != null) {
				if (id == R.id.next) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
				} else {
					playlist.previous();
				}
				refreshAdapter();
			}
		} else if (id == R.id.indicator_shuffle) {
			// on is true when shuffle is off now, so each press toggles between SEQUENTIAL and
			// SHUFFLE.
			boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
			Toast.makeText(this, on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
		} else if (id == R.id.indicator_repeat) {
			// Steps through the first three repeat modes by ordinal and wraps, so ordinal 2 goes
			// to 0.
			Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(getRepeatMode().ordinal() + 1) % 3];
			setRepeatMode(mode);
			Toast.makeText(this, mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
					: mode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
		}
	}

	/** The controls, title, times and blink as the service is playing this playlist, or at rest. */
	private void updateUiFromService() {
		boolean ours = isServicePlayingThisPlaylist();
		boolean playing = ours && audioService.isPlaying();
		findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar works only for this playlist's track.
		seekBar.setEnabled(ours);
		// With a track, the times come from the service. Without one, the bar and times show 0,
		// and the title shows the now-playing text only if the service isn't stopped.
		if (ours && audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(audioService.getDuration()));
			showPosition(audioService.getCurrentPosition());
			setTitleText(audioService.getNowPlayingText());
		} else {
			showPosition(0);
			((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(0));
			setTitleText(ours && !audioService.isStopped() ? audioService.getNowPlayingText() : getString(R.string.no_track));
		}
		// The current time blinks while the service is paused on this playlist.
		if (ours && audioService.isPaused()) {
			blinker.start();
		} else {
			stopTitleBlink();
		}
		// Removed first so that repeated calls never leave two tickers posted.
		handler.removeCallbacks(progressUpdater);
		if (playing) {
			handler.postDelayed(progressUpdater, 1000);
		}
		refreshAdapter();
	}

	/**
	 * A negative position shows as 0 on the bar but goes unchanged to TimeFormatter.
	 */
	private void showPosition(int millis) {
		((SeekBar) findViewById(R.id.seekbar)).setProgress(Math.max(millis, 0));
		((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(millis));
	}

	private void setTitleText(String text) {
		((TextView) findViewById(R.id.track_title)).setText(text);
	}

	/** Stops the current time's blink, leaving it shown. */
	void stopTitleBlink() {
		blinker.stop();
		// Reset so that the next blink starts by hiding the time.
		blinkOn = false;
		findViewById(R.id.time_current).setVisibility(View.VISIBLE);
	}

	/** The controls in the toolbar theme's colours: primary for what is on, secondary for what is off. */
	private void applyToolbarColors() {
		// The colours come from the toolbar_theme attribute, so the controls match the toolbar.
		Context toolbar = ThemeUtils.createThemedContext(this, ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme));
		primaryTint = ThemeUtils.getPrimaryTextColor(toolbar);
		// The secondary colour is derived with the primary one given.
		accentTint = ThemeUtils.getSecondaryTextColor(toolbar, primaryTint);
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			((ImageView) findViewById(id)).setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			((TextView) findViewById(id)).setTextColor(primaryTint);
		}
		// The indicators use the tints just set, so they are updated last.
		updateShuffleIndicator();
		updateRepeatIndicator();
	}

	// ---------- Shuffle and repeat, kept for every audio screen ----------

	private SharedPreferences getPrefs() {
		// One preferences file serves all audio screens, so shuffle and repeat carry over from one
		// screen to the next.
		return getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Stored as the constant's name and read back with valueOf; an absent value means
		// SEQUENTIAL.
		return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode() {
		// An absent value means OFF.
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void setShuffleMode(Playlist.ShuffleMode mode) {
		// Saved first, then applied to the shown list. When the service holds that same object
		// (adopted or handed over), it sees the change too.
		getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).apply();
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The list is reordered only when shuffle is turned on; turning it off reorders
				// nothing here.
				playlist.shuffle();
			}
		}
		updateShuffleIndicator();
	}

	private void setRepeatMode(Playlist.RepeatMode mode) {
		getPrefs().edit().putString("REPEAT_MODE", mode.name()).apply();
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator();
	}

	private void updateShuffleIndicator() {
		((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? primaryTint : accentTint, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator() {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		Playlist.RepeatMode mode = getRepeatMode();
		// ONE_TRACK has its own icon, and OFF is drawn in the off colour.
		indicator.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		indicator.setColorFilter(mode == Playlist.RepeatMode.OFF ? accentTint : primaryTint, PorterDuff.Mode.SRC_IN);
	}

	// ---------- Menus ----------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		menu.findItem(R.id.share).setIcon(R.drawable.ic_share_black_24dp);
		// Only an expandable list can be refreshed. refreshItem stays null otherwise, so the
		// animation methods skip it.
		if (expandable) {
			refreshItem = menu.findItem(R.id.refresh);
			// A load started in onCreate, before the menu existed, shows its spinner now.
			if (refreshing) {
				startRefreshAnimation();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items are checked from the stored modes each time the menu opens.
		menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
		Playlist.RepeatMode repeat = getRepeatMode();
		menu.findItem(repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : repeat == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Uses the service's index while it holds this list. A -1 from either source, or
				// no list at all, shows a toast.
				int current = isServicePlayingThisPlaylist() ? audioService.getPlaylist().getCurrentIndex() : playlist != null ? playlist.getCurrentIndex() : -1;
				if (current >= 0) {
					layoutManager.scrollToPositionWithOffset(current, 0);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.share:
				// Shares the service's track when it holds this list and has one, else the list's
				// current item, else null, which shares the app's name.
				AudioItem playing = isServicePlayingThisPlaylist() && audioService.hasTrack() ? audioService.getCurrentItem() : playlist != null ? playlist.getCurrentItem() : null;
				share(playing);
				return true;
			case R.id.refresh:
				// Refresh saves the scroll position and always expands, skipping LOAD and its age
				// check.
				savePlaybackState();
				expandPlaylist();
				return true;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
				return true;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
						: item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS);
				return true;
			case R.id.stop:
				if (audioService != null) {
					send(audioService.getStopAction());
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/** "Listening to" the track, "Title (album, artist, year)" and its link when it has one, or the app. */
	private void share(AudioItem track) {
		// AppText.getName with -1 returns the app's label, since it uses no string resource for
		// ids of 0 or less.
		String text = AppText.getName(this, -1);
		if (track != null) {
			StringBuilder about = new StringBuilder();
			// e.g. album "A", an empty artist and year "1999" give "A, 1999"; null or empty parts
			// are skipped together with their comma.
			for (String part : new String[] {track.album, track.artist, track.year}) {
				if (part != null && !part.isEmpty()) {
					about.append(about.length() > 0 ? ", " : "").append(part);
				}
			}
			// e.g. "Song (A, 1999)", followed by a space and the uri only when hasShareableUri is
			// true.
			text = (track.title != null ? track.title : "") + (about.length() > 0 ? " (" + about + ")" : "")
					+ (track.hasShareableUri() ? " " + track.uri : "");
		}
		// A text that is blank after trimming falls back to the app name, and the result is
		// wrapped in listening_to.
		startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text.trim().isEmpty() ? AppText.getName(this, -1) : text.trim())));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 is track info and group 4 is share. The item id carries the row position for
			// onContextItemSelected.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set above. If there is no track there, the item goes to
		// the superclass.
		AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
		if (track == null) {
			return super.onContextItemSelected(item);
		}
		if (item.getGroupId() == 6) {
			// Dialog 3 is shown first, and its onPrepareDialog starts the lookup for pendingItem.
			pendingItem = track;
			showDialog(3);
		} else {
			share(track);
		}
		return true;
	}

	// ---------- Track info: dialog 3 while it is looked up, dialog 2 to show it ----------

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Inflated anew each time dialog 2 is created, and kept for onPrepareDialog and for
			// saving the scroll.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear the flag that onPrepareDialog and
					// onSaveInstanceState check.
					showingTrackInfo = false;
				}
			};
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, close).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the lookup and removes the dialog, so the next
					// showDialog(3) builds a fresh one and prepares a new lookup.
					if (infoTask != null) {
						infoTask.cancel(true);
					}
					infoTask = null;
					pendingItem = null;
					removeDialog(3);
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs each time dialog 2 is shown. An empty title shows track_has_no_title, and showField
		// hides empty fields.
		if (id == 2 && showingTrackInfo) {
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && !trackInfoTitle.isEmpty() ? trackInfoTitle : getString(R.string.track_has_no_title));
			showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// Posted so that the scroll runs after the dialog has been laid out.
			scroll.post(new Runnable() {
				@Override
				public void run() {
					scroll.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == 3) {
			// Every preparation of dialog 3 starts a lookup, including when the dialog is
			// recreated after a restart with pendingItem taken from the bundle.
			lookUp(pendingItem);
		}
	}

	private void showField(int heading, int line, int text, String value) {
		// Null or empty hides the heading, the line and the text together.
		int visibility = value != null && !value.isEmpty() ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(heading).setVisibility(visibility);
		trackInfoView.findViewById(line).setVisibility(visibility);
		((TextView) trackInfoView.findViewById(text)).setText(value);
		trackInfoView.findViewById(text).setVisibility(visibility);
	}

	/** Looks the track up through the screen's helpers: a live stream's status, else the file's tags. */
	private void lookUp(AudioItem item) {
		if (item == null) {
			// Posted so the error shows after dialog 3 is up.
			handler.post(createErrorRunnable());
		} else if (item.type.isLive()) {
			// A stream with no uri, or whose status fetch failed before, goes straight to dialog 2
			// with no status.
			if (item.uri != null && !item.uri.equals(lastFailedUrl)) {
				MetadataFetchTask task = new MetadataFetchTask(createLiveListener(item));
				infoTask = task;
				task.execute(item.uri);
			} else {
				showTrackInfo(item, TrackMetadata.empty());
			}
		} else if (item.isAsset()) {
			try {
				AssetMetadataTask task = new AssetMetadataTask(createTagCallback(item));
				infoTask = task;
				// e.g. uri "a.mp3" opens folder + "/a.mp3" from the assets. AssetMetadataTask
				// closes the descriptor when it finishes.
				task.execute(getAssets().openFd(folder + "/" + item.uri));
			} catch (IOException e) {
				// If openFd fails, no task runs, so the state is cleared and the fallback is
				// posted.
				infoTask = null;
				pendingItem = null;
				handler.post(createFallback(item));
			}
		} else {
			// Any other track is read from its uri in the background. Both file paths report
			// through the tag callback.
			StreamMetadataTask task = new StreamMetadataTask(createTagCallback(item));
			infoTask = task;
			task.execute(item.uri);
		}
	}

	/**
	 * Shows the track's info with the live stream's status, if it has one. The dialogs change
	 * after the dialog being prepared now is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata status) {
		// Cleared at once, while the dialog swap itself is posted.
		infoTask = null;
		pendingItem = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// TrackMetadata.empty() is compared by reference, so only the object it returns
				// counts as no status.
				if (status != null && status != TrackMetadata.empty()) {
					if (!status.getSongTitle().isEmpty()) {
						// e.g. item "Radio" with song "Tune" gives "Radio", two line breaks, then
						// "Tune".
						trackInfoTitle = item.title + "\n\n" + status.getSongTitle();
					}
					// A non-zero status shows online and 0 shows offline, followed by the listener
					// counts and the bitrate, one per line.
					trackInfoShoutcast = getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ "\n" + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)
							+ "\n" + getString(R.string.metadata_peak_listeners, status.peakListeners)
							+ "\n" + getString(R.string.metadata_max_listeners, status.maxListeners)
							+ "\n" + getString(R.string.metadata_bitrate, status.bitrate);
				}
				// Blanked so that a previous track's artist, album and year are not shown.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// New info opens at the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	// ---------- MivorioActivity ----------

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The screen's own title is reported for analytics.
		return getString(titleRes);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
