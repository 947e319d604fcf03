/*
 * Runs the AudioActivityScreenTest checks under Robolectric with the Audio454217 title and track
 * title and type arrays, passing no screen name.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454217Test extends AudioActivityScreenTest {
	public Audio454217Test() {
		super(R.string.Audio454217_activity_title, R.array.Audio454217_track_titles, R.array.Audio454217_track_types);
	}
}
