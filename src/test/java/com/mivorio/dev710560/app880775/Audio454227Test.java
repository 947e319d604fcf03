/*
 * Runs the AudioActivityScreenTest checks on the screen whose title and track arrays carry the
 * Audio454227 resource prefix.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454227Test extends AudioActivityScreenTest {
	public Audio454227Test() {
		super(R.string.Audio454227_activity_title, R.array.Audio454227_track_titles, R.array.Audio454227_track_types);
	}
}
