/*
 * Runs every AudioScreenTest check on screen Audio454225; the name also gives the file its
 * playlist is saved to.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454225Test extends AudioScreenTest {
	public Audio454225Test() {
		super("Audio454225", R.string.Audio454225_activity_title, R.array.Audio454225_track_titles, R.array.Audio454225_track_types);
	}
}
