/*
 * Runs every AudioScreenTest check on screen Audio454230; the name also gives the file its
 * playlist is saved to.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454230Test extends AudioScreenTest {
	public Audio454230Test() {
		super("Audio454230", R.string.Audio454230_activity_title, R.array.Audio454230_track_titles, R.array.Audio454230_track_types);
	}
}
