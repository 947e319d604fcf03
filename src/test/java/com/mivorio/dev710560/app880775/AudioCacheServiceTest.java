/*
 * Drives AudioCacheService by calling onStartCommand directly with DOWNLOAD and DELETE intents,
 * then idles the main looper so posted work and local broadcasts arrive. Each broadcast is stored
 * in the shared broadcasts list as the short action name. The test itself plays the system's part:
 * runStartedServices drains the services the cache started, runs each IntentService on the spot
 * and only collects intents aimed at AudioService. The cancel test does the same by hand, running
 * the downloader on a worker thread against a local server that holds back the body.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import server.StubServer;

/** Job A7: the download cache started with the intents the screens send, its downloader and its index files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action, extra and broadcast name below is this prefix plus a suffix, so the strings
	 * must match what the app builds.
	 */
	static final String PREFIX = "com.mivorio.dev710560.app880775.";
	/**
	 * Served by the stub server; downloadsIntoTheCacheThenPlays compares the downloaded size with
	 * stubs/www/Audio454206/episode1.wav.
	 */
	static final String TRACK = "http://localhost:8765/Audio454206/episode1.wav";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Suffixes in arrival order, e.g. "DOWNLOADED"; tests check membership or the last entry, and
	 * clear it between cases.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private AudioCacheService cache;

	@Before
	public void start() throws Exception {
		// The server has to be up before any download, because TRACK and the failing URIs point at
		// port 8765.
		StubServer.ensureRunning();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		}
		// An intent with no categories matches either way; this also lets broadcasts that carry
		// the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips the shared prefix, so ".../AudioCache.broadcast.DELETED" is recorded as
				// "DELETED".
				broadcasts.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
			}
		}, filter);
		// create() runs onCreate only; every start command goes through send(), which calls
		// onStartCommand itself.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/** Sends an intent as a screen's code does. */
	private void send(String action, String uri, boolean autoplay) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(PREFIX + "extra.FROM_URI", uri);
		if (autoplay) {
			// The cache is expected to fire this pending PLAY for track 0 once the file is ready,
			// and runStartedServices collects it.
			Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 0);
			intent.putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
		}
		// Flags 0 and start id 1; the idle afterwards delivers what the service posted before the
		// test looks at it.
		cache.onStartCommand(intent, 0, 1);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's part: runs the services the cache started, and returns the AudioService intents it was sent. */
	private List<Intent> runStartedServices() throws Exception {
		List<Intent> played = new ArrayList<>();
		// The loop keeps pulling until the queue is empty, so services started by a handled intent
		// are picked up in the same call.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			// Relies on the intent naming an explicit component; a started service that is neither
			// AudioService nor an IntentService makes asSubclass throw.
			Class<?> service = Class.forName(started.getComponent().getClassName());
			if (service == AudioService.class) {
				played.add(started);
			} else {
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent();
			}
			// Idling after each service lets its broadcasts reach the cache before the next queued
			// intent runs.
			idle();
		}
		return played;
	}

	private void awaitDelete() throws Exception {
		// Polls for at most 100 × 20 ms, about two seconds, because DELETED can arrive after send
		// returns; it never fails by itself, so the assertion after it decides.
		for (int i = 0; i < 100 && !broadcasts.contains("DELETED"); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	@Test
	public void downloadsIntoTheCacheThenPlays() throws Exception {
		send("DOWNLOAD", TRACK, true);
		// The cache goes to the foreground as soon as the download is requested, before any
		// downloader has run.
		assertNotNull(shadowOf(cache).getLastForegroundNotification());
		List<Intent> played = runStartedServices();
		assertEquals(PREFIX + "audio.action.PLAY", played.get(0).getAction());
		assertTrue(broadcasts.contains("DOWNLOADING"));
		assertTrue(broadcasts.contains("DOWNLOADED"));
		CacheItem item = cache.getItem(TRACK);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		// A matching length shows that the whole file reached the cache path.
		assertEquals(new File("stubs/www/Audio454206/episode1.wav").length(), new File(item.fileName).length());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aCachedTrackPlaysAtOnceAndDeletesFromTheCache() throws Exception {
		// The first download, without autoplay, only fills the cache; its path is kept so the
		// delete can be checked against the disk.
		send("DOWNLOAD", TRACK, false);
		runStartedServices();
		String path = cache.getItem(TRACK).fileName;

		send("DOWNLOAD", TRACK, true);
		assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
		// A hit starts only the PLAY intent and no downloader, so exactly one started service
		// comes back.
		assertEquals(1, runStartedServices().size());
		assertTrue(shadowOf(cache).isForegroundStopped());

		send("DELETE", TRACK, false);
		awaitDelete();
		assertTrue(broadcasts.contains("DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(cache.getItem(TRACK).cached);
	}

	@Test
	public void unreachableAndWrongTypeDownloadsFail() throws Exception {
		// One path the stub server lacks and one page that is not audio; each has to end in ERROR
		// with nothing played, although autoplay is requested.
		for (String uri : new String[] {"http://localhost:8765/none.wav", "http://localhost:8765/index.html"}) {
			broadcasts.clear();
			send("DOWNLOAD", uri, true);
			assertTrue(runStartedServices().isEmpty());
			// The URI is the assertion message, so a failure names the case that broke.
			assertEquals(uri, "ERROR", broadcasts.get(broadcasts.size() - 1));
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
			assertFalse(cache.getItem(uri).cached);
			assertTrue(shadowOf(cache).isForegroundStopped());
		}
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		// A server that sends the headers, then waits before the body.
		final CountDownLatch release = new CountDownLatch(1);
		// Port 0 lets the system pick a free loopback port, read back on the next lines to build
		// the URI.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			// A length of 4 is promised, but the body waits on the latch, so the downloader blocks
			// mid-download and stays in DOWNLOADING.
			exchange.sendResponseHeaders(200, 4);
			try (OutputStream out = exchange.getResponseBody()) {
				release.await();
				out.write(new byte[4]);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		slow.start();
		String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
		try {
			send("DOWNLOAD", uri, false);
			// The cache's start of the downloader is taken off the queue and run by hand, so
			// onHandleIntent can block on a worker thread while the test goes on.
			Intent download = shadowOf(app).getNextStartedService();
			final IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
			// Holds anything the worker throws; it is only printed, not asserted.
			final Throwable[] failure = {null};
			Thread worker = new Thread(() -> {
				try {
					downloader.get().onHandleIntent(download);
				} catch (Throwable t) {
					failure[0] = t;
					t.printStackTrace();
				}
			});
			worker.start();
			// Waits at most 200 × 10 ms for DOWNLOADING, idling so the cache sees the downloader's
			// progress; only then does a cancel hit a running download.
			for (int i = 0; i < 200 && cache.getItem(uri).state != CacheItem.CacheState.DOWNLOADING; i++) {
				Thread.sleep(10);
				idle();
			}
			cache.cancelDownload(uri);
			// The cancel request the cache queued is handed to the same downloader instance, with
			// start id 2, while its first intent is still blocked.
			downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			// Releasing the body lets the blocked worker go on and notice the cancel; join waits
			// for it to finish before the asserts.
			release.countDown();
			worker.join();
			idle();
			assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
			// A cancelled download must leave no partial file behind.
			assertFalse(new File(cache.getItem(uri).fileName).exists());
			assertTrue(shadowOf(cache).isForegroundStopped());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			slow.stop(0);
		}
	}

	@Test
	public void theIndexIsSavedAndLoadedBack() throws Exception {
		// Setting the file name starts a service that reads or writes the index, and
		// runStartedServices runs it before the download.
		cache.setCurrentFilename("audio_cache_test.dat");
		runStartedServices();
		send("DOWNLOAD", TRACK, false);
		runStartedServices();
		// After the download the index has been written to the named file.
		assertTrue(broadcasts.contains("SAVED"));
		assertTrue(app.getFileStreamPath("audio_cache_test.dat").exists());

		AudioCacheService.registerCache("audio_cache_test.dat", null);
		AudioCacheService later = Robolectric.buildService(AudioCacheService.class).create().get();
		// The fresh service has no file name for the track until it loads the index, which is what
		// the rest of the test checks.
		assertNull(later.getItem(TRACK).fileName);
		// Pointing the new service at the saved file starts the load, which LOADED and the
		// matching path confirm.
		later.setCurrentFilename("audio_cache_test.dat");
		runStartedServices();
		assertTrue(broadcasts.contains("LOADED"));
		assertTrue(later.getItem(TRACK).cached);
		assertEquals(cache.getItem(TRACK).fileName, later.getItem(TRACK).fileName);
	}
}
