/*
 * Drives every screen's playlist manager, an IntentService found by reflection from its two-digit
 * suffix, the way its screen does. One local receiver, registered before each test, records every
 * broadcast of every screen as its action's last word plus any STATUS extra. Each intent is
 * handled on the test thread, so its broadcasts are recorded by the time run returns. The
 * manager's static playlist and status are reached through reflection on its signatures, not its
 * names.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import server.StubServer;

/** Every screen's playlist manager driven as its screen drives it: LOAD, SAVE, EXPAND and CANCEL intents and their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
	static final String PACKAGE = "com.mivorio.dev710560.app880775";
	static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
	/**
	 * Each suffix completes "Audio4542" to a screen name: "06" gives Audio454206, its manager
	 * class Audio454206_PlaylistManager and its action prefix.
	 */
	static final String[] SCREENS = {"06", "07", "09", "10", "11", "12", "13", "14", "16", "17", "18", "20", "21", "22",
		"23", "24", "25", "26", "27", "28", "29", "30", "32", "33", "34", "35", "36", "37"};
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		// One filter carries all five broadcast actions for each of the 28 screens, so a single
		// receiver hears every manager.
		IntentFilter filter = new IntentFilter();
		for (String screen : SCREENS) {
			for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix(screen) + "broadcast." + action);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Keeps the action after its last dot and appends the STATUS extra when there is
				// one. A stale load is recorded as "PLAYLIST_NOT_LOADED STALE", and a save with no
				// status as "PLAYLIST_SAVED".
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	static String prefix(String screen) {
		return PACKAGE + ".Audio4542" + screen + ".PlaylistManager.";
	}

	@SuppressWarnings("unchecked")
	static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
		return (Class<? extends IntentService>) Class.forName(PACKAGE + ".Audio4542" + screen + "_PlaylistManager");
	}

	/** The manager's static playlist, which its screen sets before EXPAND and SAVE, and reads after LOAD. */
	static Method playlistAccessor(String screen, boolean setter) throws ClassNotFoundException {
		// Matches by signature: a static void method taking one Playlist is the setter, and a
		// static method with no parameters returning Playlist is the getter. The first match in
		// getDeclaredMethods order is used, and none at all fails the test.
		for (Method method : manager(screen).getDeclaredMethods()) {
			boolean isSetter = method.getReturnType() == void.class && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Playlist.class;
			boolean isGetter = method.getReturnType() == Playlist.class && method.getParameterTypes().length == 0;
			if (Modifier.isStatic(method.getModifiers()) && (setter ? isSetter : isGetter)) {
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError("no playlist accessor in " + screen);
	}

	/** The status as the manager keeps it, read through its own static getter. */
	private PlaylistStatus status(String screen) throws Exception {
		// The first static method returning PlaylistStatus is taken, and it is invoked with the
		// application as its single argument.
		for (Method method : manager(screen).getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == PlaylistStatus.class) {
				method.setAccessible(true);
				return (PlaylistStatus) method.invoke(null, app);
			}
		}
		throw new AssertionError("no status in " + screen);
	}

	private IntentServiceController<? extends IntentService> run(String screen, String action, Intent extras) throws Exception {
		Intent intent = new Intent(prefix(screen) + "action." + action, null, app, manager(screen)).putExtras(extras);
		// create() followed by handleIntent() runs the manager's work for this one intent
		// synchronously, with no service thread.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(screen), intent).create();
		controller.handleIntent();
		return controller;
	}

	private String last() {
		// Throws IndexOutOfBoundsException when nothing has been broadcast yet.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static Intent load(String file, long maxAge) {
		return new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void expandSavesAndLoadReadsItBackWhileFresh() throws Exception {
		StubServer.ensureRunning();
		for (String screen : SCREENS) {
			String file = "Audio4542" + screen + "_playlist.json";
			Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
			skeleton.id = PACKAGE + ".Audio4542" + screen;
			skeleton.path = "Audio454206/playlist_880775_710560_454206";
			// The screen sets a skeleton playlist, holding only the id and folder path, before
			// EXPAND, which fills it from the resource arrays given below.
			playlistAccessor(screen, true).invoke(null, skeleton.build());
			run(screen, "EXPAND", new Intent()
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio454206_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio454206_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio454206_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio454206_track_types)
					.putExtra(EXTRA + "FILENAME", file)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			// With SAVE_AFTER_EXPANDING the manager broadcasts PLAYLIST_EXPANDED and then
			// PLAYLIST_SAVED, so the save must come last.
			assertTrue(screen, broadcasts.contains("PLAYLIST_EXPANDED"));
			assertEquals(screen, "PLAYLIST_SAVED", last());
			assertEquals(screen, PlaylistStatus.SAVED, status(screen));
			Playlist expanded = (Playlist) playlistAccessor(screen, false).invoke(null);
			assertEquals(screen, 5, expanded.size());
			assertEquals(screen, skeleton.path, expanded.folder);

			// Clearing the static playlist makes the LOAD below fill it from the file rather than
			// leave the expanded one in place.
			playlistAccessor(screen, true).invoke(null, (Object) null);
			// A maximum age of 24 * 60 * 60 * 1000 = 86,400,000 ms makes the just-saved file
			// fresh.
			run(screen, "LOAD", load(file, 24 * 60 * 60 * 1000L));
			assertEquals(screen, "PLAYLIST_LOADED", last());
			assertEquals(screen, PlaylistStatus.FRESH, status(screen));
			Playlist loaded = (Playlist) playlistAccessor(screen, false).invoke(null);
			assertEquals(screen, skeleton.id, loaded.id);
			assertEquals(screen, "Episode one", loaded.getItem(2).title);
			assertEquals(screen, skeleton.path, loaded.folder);

			// After a 5 ms sleep the file is older than the 1 ms maximum age below, so the load
			// reports STALE.
			Thread.sleep(5);
			run(screen, "LOAD", load(file, 1));
			assertEquals(screen, "PLAYLIST_NOT_LOADED STALE", last());
			// Clearing makes the contains check for the next screen see only that screen's
			// PLAYLIST_EXPANDED.
			broadcasts.clear();
		}
	}

	@Test
	public void saveWritesThePlaylistTheScreenSet() throws Exception {
		for (String screen : SCREENS) {
			playlistAccessor(screen, true).invoke(null, PlaylistTest.tracks(PACKAGE + ".Audio4542" + screen, 2));
			run(screen, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved" + screen + ".json"));
			assertEquals(screen, "PLAYLIST_SAVED", last());
			assertEquals(screen, PlaylistStatus.SAVED, status(screen));
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			// The file is read back with a separate loader, so the test checks what was written to
			// disk and not the manager's static copy.
			loader.load(app, "saved" + screen + ".json");
			assertEquals(screen, 2, loader.getPlaylist(app).size());
		}
	}

	@Test
	public void loadReportsAMissingFileAndAMissingName() throws Exception {
		for (String screen : SCREENS) {
			// A name with no file gives NOT_FOUND both in the broadcast and in the kept status. An
			// intent with no FILENAME extra at all is broadcast as ERROR with status
			// ERROR_LOADING.
			run(screen, "LOAD", load("none.json", 0));
			assertEquals(screen, "PLAYLIST_NOT_LOADED NOT_FOUND", last());
			assertEquals(screen, PlaylistStatus.NOT_FOUND, status(screen));
			run(screen, "LOAD", new Intent());
			assertEquals(screen, "ERROR ERROR_LOADING", last());
		}
	}

	@Test
	public void aCorruptFileEndsTheLoad() throws Exception {
		for (String screen : SCREENS) {
			try (OutputStream file = app.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
				file.write("not a playlist".getBytes("UTF-8"));
			}
			run(screen, "LOAD", load("corrupt.json", 0));
			// Only requires that an unreadable file doesn't leave the status at LOADING; which
			// status comes after it isn't fixed here.
			assertNotEquals(screen, PlaylistStatus.LOADING, status(screen));
		}
	}

	@Test
	public void anExpandAfterACancelEndsCancelledWithOneError() throws Exception {
		for (String screen : SCREENS) {
			playlistAccessor(screen, true).invoke(null, PlaylistTest.tracks(PACKAGE + ".Audio4542" + screen, 2));
			Intent expand = new Intent(prefix(screen) + "action.EXPAND", null, app, manager(screen));
			IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(screen), expand).create();
			// The CANCEL reaches the service through onStartCommand before the queued EXPAND is
			// handled, so the expansion starts already cancelled.
			controller.get().onStartCommand(new Intent(prefix(screen) + "action.CANCEL", null, app, manager(screen)), 0, 1);
			// Drops whatever the CANCEL itself broadcast, so exactly one ERROR broadcast from the
			// EXPAND is left to check.
			broadcasts.clear();
			controller.handleIntent();
			assertEquals(screen, "[ERROR CANCELLED_EXPANDING]", broadcasts.toString());
			assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, status(screen));
		}
	}

	@Test
	public void cancelStopsTheWorkOfTheManager() throws Exception {
		for (String screen : SCREENS) {
			playlistAccessor(screen, true).invoke(null, PlaylistTest.tracks(PACKAGE + ".Audio4542" + screen, 2));
			// A real, readable file is saved first, so the load could only end because of the
			// cancel and not because the file is missing.
			new Playlist.PlaylistLoader(PlaylistTest.tracks(PACKAGE + ".Audio4542" + screen, 2)).save(app, "cancel.json");
			Intent load = new Intent(prefix(screen) + "action.LOAD", null, app, manager(screen)).putExtras(load("cancel.json", 0));
			IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(screen), load).create();
			controller.get().onStartCommand(new Intent(prefix(screen) + "action.CANCEL", null, app, manager(screen)), 0, 1);
			controller.handleIntent();
			assertEquals(screen, "ERROR CANCELLED_LOADING", last());
			assertEquals(screen, PlaylistStatus.CANCELLED_LOADING, status(screen));
		}
	}
}
