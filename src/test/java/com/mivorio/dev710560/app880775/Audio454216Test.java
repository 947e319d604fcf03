/*
 * Runs the AudioScreenTest checks under Robolectric for screen Audio454216, with its title and its
 * track title and type arrays.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454216Test extends AudioScreenTest {
	public Audio454216Test() {
		super("Audio454216", R.string.Audio454216_activity_title, R.array.Audio454216_track_titles, R.array.Audio454216_track_types);
	}
}
