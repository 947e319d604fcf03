/*
 * Runs the AudioActivityScreenTest checks on the screen whose title and track arrays carry the
 * Audio454226 resource prefix.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454226Test extends AudioActivityScreenTest {
	public Audio454226Test() {
		super(R.string.Audio454226_activity_title, R.array.Audio454226_track_titles, R.array.Audio454226_track_types);
	}
}
