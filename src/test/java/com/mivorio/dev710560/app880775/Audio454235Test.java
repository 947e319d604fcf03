/*
 * Runs every AudioScreenTest check on screen Audio454235; the name also gives the file its
 * playlist is saved to.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454235Test extends AudioScreenTest {
	public Audio454235Test() {
		super("Audio454235", R.string.Audio454235_activity_title, R.array.Audio454235_track_titles, R.array.Audio454235_track_types);
	}
}
