/*
 * Runs the AudioScreenTest checks under Robolectric for screen Audio454206, with its title and its
 * track title and type arrays.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454206Test extends AudioScreenTest {
	public Audio454206Test() {
		super("Audio454206", R.string.Audio454206_activity_title, R.array.Audio454206_track_titles, R.array.Audio454206_track_types);
	}
}
