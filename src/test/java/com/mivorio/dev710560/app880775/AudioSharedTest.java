/*
 * Checks the audio screens' shared helpers: MetadataFetchTask.parse on fixed status pages, the
 * fetch task against the stub server and against a port where no answer is expected, TimeFormatter
 * on millisecond counts, and PlaylistAdapter rows laid out in a RecyclerView. The fetch test needs
 * StubServer running and pumps the main looper, because the task's results reach the listener
 * there.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The rules the audio screens' shared classes rest on: the stream status line, times, the list's rows. */
@RunWith(RobolectricTestRunner.class)
public class AudioSharedTest {
	@Test
	public void statusLineIsReadAndWhatIsNoStatusHasItsCode() throws Exception {
		// The body is split on commas, and the first six fields are read as numbers in that order.
		// Everything after the sixth comma stays the title, so "Song, with a comma" keeps its own
		// comma.
		TrackMetadata status = MetadataFetchTask.parse("<html><body>3,1,9,32,5,128,Song, with a comma</body></html>");
		assertEquals(3, status.currentListeners);
		assertEquals(1, status.status);
		assertEquals(9, status.peakListeners);
		assertEquals(32, status.maxListeners);
		assertEquals(5, status.uniqueListeners);
		assertEquals(128, status.bitrate);
		assertEquals("Song, with a comma", status.getSongTitle());
		// Each pair is a page and the code StatusException must carry: -1 where the page has no
		// body element, and -3 where the body's text is no status line, as with "Welcome" or "on"
		// in the second field.
		String[][] noStatus = {{"<html>Not here</html>", "-1"}, {"ICY 200 OK", "-1"}, {"<html><body>Welcome</body></html>", "-3"},
			{"<html><body>1,on,2,3,4,5,x</body></html>", "-3"}};
		for (String[] page : noStatus) {
			try {
				MetadataFetchTask.parse(page[0]);
				fail(page[0]);
			} catch (MetadataFetchTask.StatusException e) {
				// The page is the assertion message, so a failure names which page gave the wrong
				// code.
				assertEquals(page[0], Integer.parseInt(page[1]), e.code);
			}
		}
	}

	@Test
	public void fetchGivesTheStationsStatusOrTheErrorThenNone() throws Exception {
		StubServer.ensureRunning();
		final List<Object> results = new ArrayList<>();
		MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
			@Override
			public void onResult(TrackMetadata trackMetadata) {
				results.add(trackMetadata);
			}

			@Override
			public void onError(String url, int code) {
				results.add(code);
			}
		};
		new MetadataFetchTask(listener).execute("http://localhost:8765/live.wav");
		new MetadataFetchTask(listener).execute("http://localhost:1/live.wav");
		// Polls up to 100 times at 20 ms each, about two seconds, until three results have come.
		// Idling the main looper delivers the task results posted there.
		for (int i = 0; i < 100 && results.size() < 3; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The expected order is the live station's metadata, then the second task's error code,
		// then that task's empty metadata after the error.
		TrackMetadata live = (TrackMetadata) results.get(0);
		assertEquals(1, live.status);
		assertEquals(StubServer.MAX_LISTENERS, live.maxListeners);
		assertEquals(128, live.bitrate);
		assertEquals(MetadataFetchTask.NO_ANSWER, results.get(1));
		// assertSame: the failing fetch passes the very object TrackMetadata.empty() returns, not
		// an equal copy.
		assertSame(TrackMetadata.empty(), results.get(2));
	}

	@Test
	public void timesAreMinutesAndSecondsAndHoursPastAnHour() {
		// Times are cut to whole seconds, so -1 ms and 999 ms both give 0:00, and 65000 ms is 65
		// s, giving 1:05.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		// 3599000 ms is 3599 s, the last value shown as minutes only: 59 min 59 s.
		assertEquals("59:59", TimeFormatter.format(3599000));
		// 3725000 ms is 3725 s, which is 1 h 2 min 5 s. The hour field appears, and the minutes
		// are then padded to two digits.
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}

	@Test
	public void rowsShowTheTracksMarkTheCurrentOneAndReportTapsAndMenus() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist playlist = PlaylistTest.tracks("screen", 3);
		playlist.setCurrentIndex(1);
		final List<String> events = new ArrayList<>();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				events.add("tap " + position);
			}
		}, new PlaylistAdapter.ContextMenuListener() {
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position) {
				events.add("menu " + position);
			}
		}, playlist, R.layout.audio_list_row_audio454206));
		activity.setContentView(list);
		// A RecyclerView creates its rows only during measure and layout. A 320 by 480 exact size
		// gives room for all three rows to be children at once.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);

		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(playlist.getItem(i).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
			// Only the playlist's current index, set to 1 above, shows as activated.
			assertEquals(i == 1, row.isActivated());
		}
		list.getChildAt(2).performClick();
		list.getChildAt(0).createContextMenu(new ContextMenuBuilder(activity));
		assertEquals("[tap 2, menu 0]", events.toString());
		// A tap is only reported to the listener; it doesn't move the mark, which stays on row 1.
		assertFalse(list.getChildAt(2).isActivated());
		assertTrue(list.getChildAt(1).isActivated());
	}
}
