package com.mivorio.dev710560.app880775;

final class AudioTrackCallback implements TrackInfoCallback {

	final AudioItem audioItem;
	final Audio454214 owner;

	AudioTrackCallback(Audio454214 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	/**
	 * Unlike AudioTrackRunnable, this fills artist, album and year from trackInfo. A null value
	 * clears them instead of keeping earlier values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTitleBlink();
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.refreshAdapter();
		owner.showingTrackInfo = true;

		owner.savePlaybackState();
		owner.showDialog(2);

	}
}
