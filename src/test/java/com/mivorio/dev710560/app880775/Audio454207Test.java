/*
 * Runs the AudioScreenTest checks under Robolectric for screen Audio454207, with its title and its
 * track title and type arrays.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454207Test extends AudioScreenTest {
	public Audio454207Test() {
		super("Audio454207", R.string.Audio454207_activity_title, R.array.Audio454207_track_titles, R.array.Audio454207_track_types);
	}
}
