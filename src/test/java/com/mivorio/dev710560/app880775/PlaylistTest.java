/*
 * Checks the Playlist model on playlists built by tracks(): stepping with next and previous under
 * each repeat mode, shuffled order, and playlist and order comparison. It also checks a save and
 * load round trip through app files, and expansion of a feed served by StubServer, which must be
 * running for that test.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** The rules the playlist model rests on: play order, repeat, shuffle, saving and loading, expanding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds count tracks whose file, title and description are all the same stub-server URL, each
	 * of type "url", in the folder "Tracks". For example, count 2 gives track0.wav and track1.wav.
	 */
	static Playlist tracks(String id, int count) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "http://localhost:8765/track" + i + ".wav";
			types[i] = "url";
		}
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tracks");
		return expander.expand(files, files, files, types).build();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
		Playlist playlist = tracks("a", 3);
		// On a new playlist the first next lands on index 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// An AUTOMATIC advance past the last track with repeat off returns false and keeps the
		// index at 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		// With ALL_TRACKS, next wraps from 2 to 0 and previous wraps from 0 back to 2. With repeat
		// off, previous at 0 returns false and stays.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysAnEndedTrackButTheUserMovesOn() {
		Playlist playlist = tracks("a", 3);
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// ONE_TRACK makes an AUTOMATIC advance replay index 1, but a MANUAL one still moves on to
		// 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
		Playlist playlist = tracks("a", 8);
		playlist.setCurrentIndex(5);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The shuffled order begins at the current track, index 5, so the walk below covers the
		// other seven tracks.
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		while (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
			// A failed add means a track came back twice before the order ran out.
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(8, played.size());
		// previous still works after the walk ends and lands on a track from the same order.
		assertTrue(playlist.previous());
		assertTrue(played.contains(playlist.getCurrentIndex()));
	}

	@Test
	public void samePlaylistIsTheScreensAndSameOrderIsTheTracksInPlayOrder() {
		Playlist one = tracks("screen", 4);
		Playlist other = tracks("screen", 4);
		assertTrue(one.isSamePlaylist(other));
		assertFalse(one.isSamePlaylist(tracks("other", 4)));
		assertFalse(one.isSamePlaylist(null));
		assertTrue(one.hasSameOrder(other));
		other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// A shuffle can give back the same order, so it is repeated until the order differs.
		do {
			other.shuffle();
		} while (other.hasSameOrder(one));
		assertFalse(one.hasSameOrder(other));
		// Playlists of different lengths never have the same order.
		assertFalse(one.hasSameOrder(tracks("screen", 3)));
	}

	@Test
	public void savedPlaylistLoadsBackWithItsTimeOfSaving() throws Exception {
		Playlist playlist = tracks("screen", 2);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Taking the time before saving brackets the loader's timestamp between that moment and
		// the check.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(app, "saved.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "saved.json");
		assertFalse(loader.hasFailed());
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist loaded = loader.getPlaylist(app);
		assertTrue(loaded.isSamePlaylist(playlist));
		assertTrue(loaded.hasSameOrder(playlist));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void missingFileThrowsAndAnUnreadableOneFails() throws Exception {
		try {
			// A missing file throws FileNotFoundException. A file that exists but can't be parsed
			// doesn't throw; the loader's hasFailed() reports it instead.
			new Playlist.PlaylistLoader().load(app, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
			out.write("not json".getBytes());
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "bad.json");
		assertTrue(loader.hasFailed());
	}

	@Test
	public void feedExpandsIntoItsItemsAndAnUnreachableOneFails() throws Exception {
		StubServer.ensureRunning();
		Playlist playlist = new Playlist.PlaylistExpander("screen", "Podcast").expand(
				new String[] {"http://localhost:8765/Audio454206/podcast.xml", "http://localhost:8765/live.wav"},
				new String[] {"Podcast", "Live"}, new String[] {"", ""}, new String[] {"feed", "stream"}).build();
		// The feed expands into its two episodes, and the stream stays one live item, 3 items in
		// all.
		assertEquals(3, playlist.size());
		assertEquals("Episode one", playlist.getItem(0).title);
		assertEquals("http://localhost:8765/Audio454206/episode2.wav", playlist.getUri(1));
		assertTrue(playlist.getItem(1).isDownloadable());
		assertTrue(playlist.getItem(2).type.isLive());

		// When a feed can't be fetched, or the expander was cancelled before expanding, build()
		// returns null.
		assertNull(new Playlist.PlaylistExpander("screen", "Podcast").expand(new String[] {"http://localhost:8765/none.xml"},
				new String[] {""}, new String[] {""}, new String[] {"feed"}).build());
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("screen", "Podcast");
		cancelled.cancel();
		assertNull(cancelled.expand(new String[] {"x"}, new String[] {""}, new String[] {""}, new String[] {"url"}).build());
	}
}
