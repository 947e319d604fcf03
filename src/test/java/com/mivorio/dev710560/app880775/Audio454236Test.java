/*
 * Runs the AudioActivityScreenTest checks on the screen whose title and track arrays carry the
 * Audio454236 resource prefix.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454236Test extends AudioActivityScreenTest {
	public Audio454236Test() {
		super(R.string.Audio454236_activity_title, R.array.Audio454236_track_titles, R.array.Audio454236_track_types);
	}
}
