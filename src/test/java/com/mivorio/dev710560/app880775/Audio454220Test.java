/*
 * Runs the AudioActivityScreenTest checks on the screen whose title and track arrays carry the
 * Audio454220 resource prefix.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454220Test extends AudioActivityScreenTest {
	public Audio454220Test() {
		super(R.string.Audio454220_activity_title, R.array.Audio454220_track_titles, R.array.Audio454220_track_types);
	}
}
