/*
 * Runs the AudioActivityScreenTest checks on the screen whose title and track arrays carry the
 * Audio454237 resource prefix.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454237Test extends AudioActivityScreenTest {
	public Audio454237Test() {
		super(R.string.Audio454237_activity_title, R.array.Audio454237_track_titles, R.array.Audio454237_track_types);
	}
}
