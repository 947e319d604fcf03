/*
 * Runs the AudioActivityScreenTest checks under Robolectric with the Audio454212 title and track
 * title and type arrays, passing no screen name.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454212Test extends AudioActivityScreenTest {
	public Audio454212Test() {
		super(R.string.Audio454212_activity_title, R.array.Audio454212_track_titles, R.array.Audio454212_track_types);
	}
}
