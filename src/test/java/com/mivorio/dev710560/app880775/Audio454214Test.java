/*
 * Runs the AudioActivityScreenTest checks under Robolectric with the Audio454214 title and track
 * title and type arrays, passing no screen name.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454214Test extends AudioActivityScreenTest {
	public Audio454214Test() {
		super(R.string.Audio454214_activity_title, R.array.Audio454214_track_titles, R.array.Audio454214_track_types);
	}
}
