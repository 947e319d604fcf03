package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio454221Test extends AudioScreenTest {
	public Audio454221Test() {
		// Runs every AudioScreenTest check on screen Audio454221; the name also gives the file its
		// playlist is saved to.
		super("Audio454221", R.string.Audio454221_activity_title, R.array.Audio454221_track_titles, R.array.Audio454221_track_types);
	}
}
