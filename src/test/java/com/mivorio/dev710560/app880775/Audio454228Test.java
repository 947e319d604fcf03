/*
 * Runs the AudioActivityScreenTest checks on the screen whose title and track arrays carry the
 * Audio454228 resource prefix.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454228Test extends AudioActivityScreenTest {
	public Audio454228Test() {
		super(R.string.Audio454228_activity_title, R.array.Audio454228_track_titles, R.array.Audio454228_track_types);
	}
}
