package com.mivorio.dev710560.app880775;

/** Told the tags a local track-info task read, or null when it read none. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
