/*
 * Runs the AudioActivityScreenTest checks on the screen whose title and track arrays carry the
 * Audio454233 resource prefix.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454233Test extends AudioActivityScreenTest {
	public Audio454233Test() {
		super(R.string.Audio454233_activity_title, R.array.Audio454233_track_titles, R.array.Audio454233_track_types);
	}
}
