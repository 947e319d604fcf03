/*
 * Runs the AudioActivityScreenTest checks on the screen whose title and track arrays carry the
 * Audio454223 resource prefix.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454223Test extends AudioActivityScreenTest {
	public Audio454223Test() {
		super(R.string.Audio454223_activity_title, R.array.Audio454223_track_titles, R.array.Audio454223_track_types);
	}
}
