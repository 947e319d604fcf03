package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * An AudioActivity screen opens from the launcher with its own playlist, and its track info runs
 * through its own four helpers; a subclass names the screen. AudioScreenTest has the jobs.
 */
public abstract class AudioActivityScreenTest {
	private final int titleRes;
	private final String[] titles;
	private final String[] types;
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;

	AudioActivityScreenTest(int titleRes, int titlesRes, int typesRes) {
		this.titleRes = titleRes;
		this.titles = RuntimeEnvironment.getApplication().getResources().getStringArray(titlesRes);
		this.types = RuntimeEnvironment.getApplication().getResources().getStringArray(typesRes);
	}

	@Before
	public void open() throws Exception {
		StubServer.ensureRunning();
		activity = Screens.open(app.getString(titleRes)).get();
	}

	private String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
	}

	private void trackInfo(String title) {
		Screens.rowMenu(activity, Screens.row(activity, title), app.getString(R.string.audio_context_menu_track_info));
		Screens.settle();
	}

	@Test
	public void opensWithItsPlaylist() {
		assertEquals(app.getString(titleRes), activity.getTitle().toString());
		assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (String title : titles) {
			Screens.row(activity, title);
		}
	}

	@Test
	public void trackInfoRunsThroughItsHelpers() {
		for (int i = 0; i < titles.length; i++) {
			// The live listener for a stream, the tag callback for a file.
			trackInfo(titles[i]);
			assertEquals(types[i].equals("stream") ? titles[i] + "\n\nlive" : titles[i], dialogTitle());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Screens.settle();
		}
		// The fallback for an asset that can't be opened, the error runnable for no track.
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		adapter.getItem(0).uri = "missing.wav";
		trackInfo(titles[0]);
		assertEquals(titles[0], dialogTitle());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		activity.showDialog(3);
		Screens.settle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
