/*
 * Runs every AudioScreenTest check on screen Audio454234; the name also gives the file its
 * playlist is saved to.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454234Test extends AudioScreenTest {
	public Audio454234Test() {
		super("Audio454234", R.string.Audio454234_activity_title, R.array.Audio454234_track_titles, R.array.Audio454234_track_types);
	}
}
