/*
 * Runs SetRingtoneService once per request in Robolectric and checks the outcome in two places:
 * the local broadcasts the service sends and the default sound RingtoneManager reports afterwards.
 * The @Before step records each broadcast's action with the shared prefix removed, so the tests
 * compare short names such as RINGTONE_SET and ERROR. set() builds the intent, runs the service on
 * the test thread, then idles the main looper so the broadcasts reach the list before any
 * assertion reads it.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Job A6: a track set as ringtone, notification sound or alarm, with the intent the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The service's extra keys and broadcast actions share this prefix, and the receiver cuts
	 * exactly its length from each action.
	 */
	static final String PREFIX = "com.mivorio.dev710560.app880775.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Appended in arrival order, so the newest outcome is always the last entry.
				broadcasts.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	private void set(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "")
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent calls onHandleIntent directly, so the service's work is finished when this
		// returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers through the main looper, so without this idle the
		// broadcasts list would still be empty here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachTypeIsSetAsTheDefault() throws Exception {
		// The track is a URL on port 8765, so the stub server must be up before the service
		// fetches it.
		StubServer.ensureRunning();
		AudioItem item = new AudioItem("http://localhost:8765/Audio454206/episode2.wav", "Episode two", "", AudioItem.Type.URL);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			// Each type must start unset, so a passing check cannot come from an earlier
			// iteration.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			set(item, types[i]);
			assertEquals("RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// Reads the stored sound back and counts its bytes; read returns -1 at the end, which
			// stops the loop, and the count must equal the size of the file the server serves.
			try (InputStream in = app.getContentResolver().openInputStream(sound)) {
				byte[] copy = new byte[100000];
				int length = 0;
				for (int n; (n = in.read(copy, length, copy.length - length)) > 0; ) {
					length += n;
				}
				assertEquals(new File("stubs/www/Audio454206/episode2.wav").length(), length);
			}
		}
	}

	@Test
	public void aLiveStreamOrAMissingFileIsAnError() {
		set(new AudioItem("http://localhost:8765/live", "Live", "", AudioItem.Type.STREAM), RingtoneManager.TYPE_RINGTONE);
		set(new AudioItem("/none/track.wav", "None", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
		// Both requests fail, so exactly two broadcasts arrive and neither is RINGTONE_SET.
		assertEquals(2, broadcasts.size());
		assertTrue(broadcasts.get(0).equals("ERROR") && broadcasts.get(1).equals("ERROR"));
		// A failed request leaves the alarm default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
