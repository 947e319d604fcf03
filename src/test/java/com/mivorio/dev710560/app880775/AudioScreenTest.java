/*
 * Abstract Robolectric test for one audio screen, with one subclass per screen. open() opens the
 * screen from the launcher through Screens and keeps the controller, so tests can recreate it.
 * Each test drives the activity by clicks, options-menu items and row context menus; after every
 * action Screens.settle() runs the pending work. The test then checks the shared AudioService,
 * toasts, dialogs and started activities. Tracks are picked from the parallel title and type
 * arrays: "feed" entries are not rows, "stream" entries are live, and anything else counts as a
 * playable file. Tests that need a stream skip that part when the screen has none.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/**
 * An audio screen's jobs A1 to A5 and A8, the screen opened from the launcher; a subclass names
 * the screen, and its tracks come from the screen's resource arrays.
 */
public abstract class AudioScreenTest {
	/**
	 * Prefix of the saved playlist file, screen + "_playlist.json", checked when the screen has
	 * feeds.
	 */
	private final String screen;
	private final int titleRes;
	private final String[] titles;
	/**
	 * Parallel to titles by index; the values the tests treat specially are "feed" and "stream".
	 */
	private final String[] types;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept alongside activity because the turning tests call recreate() on it and then re-read
	 * activity.
	 */
	private ActivityController<Activity> controller;
	private Activity activity;

	AudioScreenTest(String screen, int titleRes, int titlesRes, int typesRes) {
		this.screen = screen;
		this.titleRes = titleRes;
		this.titles = RuntimeEnvironment.getApplication().getResources().getStringArray(titlesRes);
		this.types = RuntimeEnvironment.getApplication().getResources().getStringArray(typesRes);
	}

	@Before
	public void open() throws Exception {
		StubServer.ensureRunning();
		// Set up before the screen opens, for the share items used in goToCurrentTrackAndShare.
		Screens.deviceHas("messages", Intent.ACTION_SEND, null, "text/plain");
		controller = Screens.open(app.getString(titleRes));
		activity = controller.get();
	}

	/** The title of the screen's first track of the type, or null. */
	private String track(String type) {
		// Returns the first match, e.g. types {"feed", "stream", "file"} gives titles[1] for
		// "stream" and null for a type that isn't there.
		for (int i = 0; i < types.length; i++) {
			if (types[i].equals(type)) {
				return titles[i];
			}
		}
		return null;
	}

	/** A track to play: the first one that isn't a feed or a stream. */
	private String playable() {
		// With types {"feed", "stream", "file"} this returns titles[2]; the tests that play assume
		// the screen has such a track.
		for (int i = 0; i < types.length; i++) {
			if (!types[i].equals("feed") && !types[i].equals("stream")) {
				return titles[i];
			}
		}
		return null;
	}

	private RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		// Settling after the click lets the click's posted work finish before the caller asserts.
		activity.findViewById(id).performClick();
		Screens.settle();
	}

	private void menu(int id) {
		// The shuffle items report themselves unhandled, as the screens' code has it.
		shadowOf(activity).clickMenuItem(id);
		Screens.settle();
	}

	private void rowMenu(String row, String item) {
		Screens.rowMenu(activity, Screens.row(activity, row), item);
		Screens.settle();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsPlaylist() {
		assertEquals(app.getString(titleRes), activity.getTitle().toString());
		// Feed entries are not looked up as rows; their tracks come from the playlist manager
		// instead.
		int feeds = 0;
		for (int i = 0; i < types.length; i++) {
			if (types[i].equals("feed")) {
				feeds++;
			} else {
				assertNotNull(titles[i], Screens.row(activity, titles[i]));
			}
		}
		// Only the non-feed count is a floor, e.g. 5 types with 2 feeds need at least 3 rows; a
		// feed may add any number.
		assertTrue(list().getAdapter().getItemCount() >= types.length - feeds);
		if (feeds > 0) {
			// Built by its playlist manager, saved to its file, and built again on refresh with
			// the progress shown meanwhile.
			assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
			// clickMenuItem returns true only when the screen handles the item.
			assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
			// The action view is the progress shown while the refresh runs; settling finishes it
			// and removes the view again.
			assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
			Screens.settle();
			assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
			// After the refresh the count must be strictly higher, so at least one feed track is
			// listed.
			assertTrue(list().getAdapter().getItemCount() > types.length - feeds);
		}
	}

	@Test
	public void playsPausesResumesSeeksMovesAndStops() {
		AudioService service = Screens.audioService();
		Screens.row(activity, playable()).performClick();
		Screens.settle();
		assertTrue(service.isPlaying());
		assertEquals(playable(), text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// 600 ms of paused time is enough for the blinking timer to hide the current time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("the time blinks while paused", View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag to 5000 ms, with fromUser true.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		Screens.settle();
		// Allows 100 ms of slack; 5000 ms shows as "0:05" in minutes and seconds.
		assertTrue(Math.abs(service.getCurrentPosition() - 5000) < 100);
		assertEquals("0:05", text(R.id.time_current));

		// Next and prev are checked against the index the service holds, not against row
		// positions.
		int current = service.getPlaylist().getCurrentIndex();
		click(R.id.next);
		assertEquals(current + 1, service.getPlaylist().getCurrentIndex());
		assertEquals(service.getPlaylist().getItem(current + 1).title, text(R.id.track_title));
		click(R.id.prev);
		assertEquals(current, service.getPlaylist().getCurrentIndex());

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreShownToldAndRemembered() {
		// One shuffle click turns shuffle on; the repeat indicator goes to the current song on the
		// first click and to all songs on the second.
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		// The menu then sets shuffle off and repeat to a single track, the modes a later screen
		// has to start with.
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_single);

		// Another screen opened later starts with them.
		Activity later = Screens.open(app.getString(titleRes)).get();
		Screens.row(later, playable()).performClick();
		Screens.settle();
		Playlist playing = Screens.audioService().getPlaylist();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
		// From ONE_TRACK one click moves to all songs, as the second click did above, and one
		// shuffle click switches SEQUENTIAL back to SHUFFLE.
		later.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		later.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
	}

	@Test
	public void goToCurrentTrackAndShare() {
		// With nothing played yet, going to the current track can only show the no-current-track
		// toast.
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		Screens.row(activity, playable()).performClick();
		Screens.settle();
		menu(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the assertion message, and it must begin with listening_to formatted
		// with the playing title.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, playable())));

		String stream = track("stream");
		if (stream != null) {
			rowMenu(stream, app.getString(R.string.audio_context_menu_share));
			String text = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text, text.contains(stream) && text.contains("http://"));
		}
	}

	@Test
	public void trackInfoShowsAStreamsStatusAndAFilesFields() {
		String stream = track("stream");
		if (stream != null) {
			rowMenu(stream, app.getString(R.string.audio_context_menu_track_info));
			assertTrue(dialog().isShowing());
			// The title only has to start with the stream's name, because the stream dialog adds
			// to it.
			assertTrue(dialogText(R.id.title_text).startsWith(stream));
			assertTrue(dialogText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.settle();
		}
		String file = playable();
		// Maps every file descriptor the retriever opens to the file's title, so the metadata
		// added under that key reaches the dialog; the genre is added but not checked.
		DataSource.setFileDescriptorTransform((fd, offset) -> file);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		rowMenu(file, app.getString(R.string.audio_context_menu_track_info));
		assertTrue(dialog().isShowing());
		assertEquals(file, dialogText(R.id.title_text));
		assertEquals("1999", dialogText(R.id.year_text));
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.description_text).getVisibility());
		// A file's dialog shows the description and hides the stream status.
		assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aStreamServerWithNoStatusIsNotAskedAgain() throws Exception {
		// Screens with no stream have nothing to test here and pass.
		if (track("stream") == null) {
			return;
		}
		final AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Counts each request; the page has no stream status in it.
			asked.incrementAndGet();
			byte[] page = "<html>no status here</html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		try {
			PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
			// Every live item is pointed at this server, so any status request the dialog makes
			// lands here.
			for (int i = 0; i < adapter.getItemCount(); i++) {
				if (adapter.getItem(i).type.isLive()) {
					adapter.getItem(i).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
				}
			}
			// Opens the info twice: the title stays the bare stream name, and asked == 1 shows the
			// second opening did not query the server.
			for (int i = 0; i < 2; i++) {
				rowMenu(track("stream"), app.getString(R.string.audio_context_menu_track_info));
				assertTrue(dialog().isShowing());
				assertEquals(track("stream"), dialogText(R.id.title_text));
				dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				Screens.settle();
			}
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void turningKeepsThePlayingTrackAndTheTrackInfo() {
		Screens.row(activity, playable()).performClick();
		Screens.settle();
		int playing = Screens.audioService().getPlaylist().getCurrentIndex();
		rowMenu(playable(), app.getString(R.string.audio_context_menu_track_info));

		// The landscape qualifier plus recreate() stands for turning the device; activity is
		// re-read because recreate replaces the instance.
		RuntimeEnvironment.setQualifiers("land");
		controller.recreate();
		Screens.settle();
		activity = controller.get();
		assertTrue(Screens.audioService().isPlaying());
		assertEquals(playing, Screens.audioService().getPlaylist().getCurrentIndex());
		assertEquals(playable(), text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// The info dialog opened before the turn has to be showing again with the same track.
		assertTrue(dialog().isShowing());
		assertEquals(playable(), dialogText(R.id.title_text));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void turningWhileATracksInfoLoadsKeepsItsProgress() {
		List<Runnable> waiting = new ArrayList<>();
		// Queued AsyncTask work is collected but never run, so the info load is still pending
		// across recreate(), which the nonempty queue confirms.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		rowMenu(playable(), app.getString(R.string.audio_context_menu_track_info));
		RuntimeEnvironment.setQualifiers("land");
		controller.recreate();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(waiting.isEmpty());
	}
}
