package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of an AudioActivity screen: this one has asset tracks, a feed and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio454218Test extends AudioScreenTest {
	public Audio454218Test() {
		super("Audio454218", R.string.Audio454218_activity_title, R.array.Audio454218_track_titles, R.array.Audio454218_track_types);
	}
}
