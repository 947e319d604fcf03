/*
 * Runs the AudioScreenTest checks under Robolectric for screen Audio454211, with its title and its
 * track title and type arrays.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454211Test extends AudioScreenTest {
	public Audio454211Test() {
		super("Audio454211", R.string.Audio454211_activity_title, R.array.Audio454211_track_titles, R.array.Audio454211_track_types);
	}
}
