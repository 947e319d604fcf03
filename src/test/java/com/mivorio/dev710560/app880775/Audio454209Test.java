/*
 * Runs the AudioScreenTest checks under Robolectric for screen Audio454209, with its title and its
 * track title and type arrays.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454209Test extends AudioScreenTest {
	public Audio454209Test() {
		super("Audio454209", R.string.Audio454209_activity_title, R.array.Audio454209_track_titles, R.array.Audio454209_track_types);
	}
}
