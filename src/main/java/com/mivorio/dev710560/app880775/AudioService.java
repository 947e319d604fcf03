package com.mivorio.dev710560.app880775;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, bound and started: the PLAY (TRACK_INDEX), PAUSE, STOP,
 * NEXT and PREVIOUS intents, seeking through the binder, and broadcasts of what it does. A PLAY
 * for a playlist it doesn't hold (PLAYLIST_ID) fires the PLAYLIST_LOAD_INTENT and plays once the
 * playlist manager reports the playlist loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev710560.app880775.";
	private static final String CHANNEL = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/** The running service, which the playlist managers' calls reach. */
	private static AudioService running;

	/** The track a handed-over playlist starts at when autoplay is on. */
	public int startIndex;
	private boolean autoPlay;
	private Playlist playlist;
	private MediaPlayer player;
	/** The playlist whose track the player holds. */
	private Playlist playerPlaylist;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private String pendingPlaylistId;
	private int pendingIndex;

	/** From a playlist manager's thread: a playlist was loaded fresh; a PLAY waiting for it starts now. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	/**
	 * From a playlist manager's thread: the playlist was expanded. The manager passes the expanded
	 * playlist; the service takes it from the screen, which hands it over once it is broadcast.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_playback), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		release();
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
				pendingPlaylistId = id;
				pendingIndex = index;
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					error(e.toString());
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				startTrack();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	/** Plays the track at the index, resuming it where it is paused on it. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		if (state == PlaybackState.Paused && playlist.isSamePlaylist(playerPlaylist) && index == playlist.getCurrentIndex()) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playlist.setCurrentIndex(index);
			startTrack();
		}
	}

	/** Prepares the current track, and plays it once prepared. */
	private void startTrack() {
		release();
		AudioItem item = playlist.getCurrentItem();
		player = new MediaPlayer();
		playerPlaylist = playlist;
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String name = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
				try (AssetFileDescriptor fd = getAssets().openFd(name)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			error(getString(R.string.unable_to_play, item.title));
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void error(String message) {
		release();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		AudioItem item = playlist.getCurrentItem();
		error(getString(R.string.unable_to_play, item != null ? item.title : ""));
		return true;
	}

	/** Sets the state, tells the screens, and shows the playing track in a notification while it plays. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (newState == PlaybackState.Playing) {
			Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(getNowPlayingText())
					.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
					.build());
		} else if (newState != PlaybackState.Preparing) {
			stopForeground(newState == PlaybackState.Stopped);
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** The playlist the service plays: the very object handed to it. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist; it starts playing by itself only with autoplay on, at startIndex. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay) {
			play(startIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The track plays from the network, not from the app or the device. */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return hasTrack() && item != null && (item.type == AudioItem.Type.URL || item.type.isLive());
	}

	/** A track is prepared, so its duration, position and text are known. */
	public boolean hasTrack() {
		return prepared;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** The track's length in milliseconds, or -1 when unknown. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** The position in the track in milliseconds, or -1 when unknown. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
		}
	}

	/** The current track's title, or "" when there is none. */
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return state != PlaybackState.Stopped && item != null && item.title != null ? item.title : "";
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}
}
