package com.mivorio.dev710560.app880775;

import android.content.Context;

/** How the audio screens play their tracks. */
public class PodcastPreferences {
	/** Every track is played by AudioService, streamed from its source. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
