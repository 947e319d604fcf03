/*
 * Runs the AudioActivityScreenTest checks under Robolectric with the Audio454213 title and track
 * title and type arrays, passing no screen name.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454213Test extends AudioActivityScreenTest {
	public Audio454213Test() {
		super(R.string.Audio454213_activity_title, R.array.Audio454213_track_titles, R.array.Audio454213_track_types);
	}
}
