/*
 * Runs the AudioActivityScreenTest checks on the screen whose title and track arrays carry the
 * Audio454232 resource prefix.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454232Test extends AudioActivityScreenTest {
	public Audio454232Test() {
		super(R.string.Audio454232_activity_title, R.array.Audio454232_track_titles, R.array.Audio454232_track_types);
	}
}
