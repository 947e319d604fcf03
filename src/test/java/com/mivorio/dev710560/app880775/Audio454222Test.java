/*
 * Runs every AudioScreenTest check on screen Audio454222; the name also gives the file its
 * playlist is saved to.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454222Test extends AudioScreenTest {
	public Audio454222Test() {
		super("Audio454222", R.string.Audio454222_activity_title, R.array.Audio454222_track_titles, R.array.Audio454222_track_types);
	}
}
