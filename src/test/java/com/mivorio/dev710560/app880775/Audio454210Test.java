/*
 * Runs the AudioScreenTest checks under Robolectric for screen Audio454210, with its title and its
 * track title and type arrays.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454210Test extends AudioScreenTest {
	public Audio454210Test() {
		super("Audio454210", R.string.Audio454210_activity_title, R.array.Audio454210_track_titles, R.array.Audio454210_track_types);
	}
}
