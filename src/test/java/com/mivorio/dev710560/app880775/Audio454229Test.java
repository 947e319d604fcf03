/*
 * Runs every AudioScreenTest check on screen Audio454229; the name also gives the file its
 * playlist is saved to.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454229Test extends AudioScreenTest {
	public Audio454229Test() {
		super("Audio454229", R.string.Audio454229_activity_title, R.array.Audio454229_track_titles, R.array.Audio454229_track_types);
	}
}
