/*
 * Tests AudioService through its binder. bind() creates the service and gives it a three-track
 * playlist with autoplay off. It then registers a receiver that records each broadcast as "ACTION"
 * or "ACTION extra". send() calls onStartCommand and idles the main looper, so state changes and
 * broadcasts are visible when it returns. ShadowMediaPlayer reports 10 s for every source, so
 * idling 11 s plays a track to its end.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as a screen drives it: bound, handed a playlist, sent intents, followed by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String PREFIX = "com.mivorio.dev710560.app880775.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Entries look like "STATE_CHANGED Playing" or "POSITION_CHANGED 4000"; tests check membership
	 * or the last entry.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	/** The host's part: media info for every track, 10 s long. */
	static void mediaForEveryTrack() {
		// Robolectric's MediaInfo takes a duration and a preparation delay: every source lasts
		// 10000 ms and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	@Before
	public void bind() {
		mediaForEveryTrack();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring((PREFIX + "broadcast.").length());
				// Only one extra is recorded, taken in this order: state, now-playing text, error
				// message, then seek position.
				String extra = intent.getStringExtra(PREFIX + "extra.STATE");
				if (extra == null) {
					extra = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
				}
				if (extra == null) {
					extra = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
				}
				if (extra == null && intent.hasExtra(PREFIX + "extra.SEEK_POSITION")) {
					// The seek position is an int extra, so it is turned into text; -1 only shows
					// up if it has another type.
					extra = "" + intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
				}
				broadcasts.add(action + (extra != null ? " " + extra : ""));
			}
		}, filter);
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// Tests use the instance the binder refers to; the bind intent carries the START action.
		service = (AudioService) ((ServiceBinder<?>) created.onBind(new Intent(PREFIX + "audio.action.START"))).serviceRef.get();
		playlist = PlaylistTest.tracks(Website659526.class.getName(), 3);
		service.setPlaylist(playlist);
		// Starting at 0 with autoplay off keeps the service stopped until a PLAY intent arrives.
		service.startIndex = 0;
		service.setAutoPlay(false);
	}

	private void send(String action, int index) {
		// Actions that take no track get index -1.
		Intent intent = new Intent(action, null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesResumesSeeksAndStops() {
		assertTrue(service.isStopped());
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
		// The duration is the 10000 ms the media info above gives.
		assertEquals(10000, service.getDuration());
		assertTrue(broadcasts.contains("STATE_CHANGED Preparing"));
		assertTrue(broadcasts.contains("NOW_PLAYING_TEXT_CHANGED " + playlist.getItem(1).title));
		assertTrue(broadcasts.contains("STATE_CHANGED Playing"));
		assertFalse(shadowOf(service).isForegroundStopped());

		service.seekTo(4000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, service.getCurrentPosition());
		assertTrue(broadcasts.contains("POSITION_CHANGED 4000"));
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Three seconds of paused time must not move the position, which is still 4000 after PLAY.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(4000, service.getCurrentPosition());

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After a stop the position reads -1 and the now-playing text is empty.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals("", service.getNowPlayingText());
		assertEquals("STATE_CHANGED Stopped", broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void nextPreviousAndATrackThatEndsFollowThePlaylist() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());

		// Track 0 plays out after 10 s and the service moves on to track 1 and keeps playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		send(service.getPlayAction(), 2);
		// After the last track, index 2, ends, the service stops instead of wrapping round.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackThatCantBePlayedEndsInAnError() {
		// Makes setting track 0's source throw, so PLAY ends stopped with an unable_to_play error
		// naming the title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("gone"));
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		assertEquals("ERROR " + app.getString(R.string.unable_to_play, playlist.getItem(0).title), broadcasts.get(broadcasts.size() - 1));
	}

	@Test
	public void aPlaylistHandedOverWhilePausedResumesOnlyWhenItIsTheSameOne() {
		send(service.getPlayAction(), 1);
		service.seekTo(4000);
		send(service.getPauseAction(), -1);
		// As a screen plays its row: its index set, its playlist handed over, then PLAY. A turned
		// screen hands over its own playlist anew.
		Playlist again = PlaylistTest.tracks(playlist.id, 3);
		// The same playlist id at the same index lets PLAY resume at the paused position of 4000.
		again.setCurrentIndex(1);
		service.setPlaylist(again);
		send(service.getPlayAction(), 1);
		assertEquals(4000, service.getCurrentPosition());

		send(service.getPauseAction(), -1);
		// A playlist with another id, even at the same index, makes PLAY change the track instead
		// of resuming.
		Playlist other = PlaylistTest.tracks(PREFIX + "Audio454206", 3);
		other.setCurrentIndex(1);
		service.setPlaylist(other);
		broadcasts.clear();
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertTrue(broadcasts.contains("TRACK_CHANGED"));
	}

	@Test
	public void playForAPlaylistItDoesntHoldLoadsTheSavedPlaylistFirst() throws Exception {
		String id = PREFIX + "Audio454206";
		// Saves a two-track playlist under the given id for the load intent to read back.
		new Playlist.PlaylistLoader(PlaylistTest.tracks(id, 2)).save(app, "Audio454206_playlist.json");
		Intent load = Audio454206_PlaylistManager.createLoadIntent(app, "Audio454206_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 1)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", id)
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		// The service doesn't hold this playlist id, so it stays stopped and starts the load
		// intent first.
		assertTrue(service.isStopped());

		Intent started = shadowOf(app).getNextStartedService();
		// Running the playlist manager's intent and idling delivers the loaded playlist; the
		// service then plays index 1 of it.
		Robolectric.buildIntentService(Audio454206_PlaylistManager.class, started).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals(id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}
}
