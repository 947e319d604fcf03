/*
 * Runs every AudioScreenTest check on screen Audio454224; the name also gives the file its
 * playlist is saved to.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454224Test extends AudioScreenTest {
	public Audio454224Test() {
		super("Audio454224", R.string.Audio454224_activity_title, R.array.Audio454224_track_titles, R.array.Audio454224_track_types);
	}
}
