package com.mivorio.dev710560.app880775;

final class AudioTrackCallback implements TrackInfoCallback {

	final AudioItem audioItem;
	final Audio454214 owner;

	AudioTrackCallback(Audio454214 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	/**
	 * Unlike AudioTrackRunnable, this fills artist, album and genre from trackInfo. A null value
	 * clears them instead of keeping earlier values.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.releaseAll();
		owner.infoTitle = audioItem.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = audioItem.description;

		owner.setupULP();
		owner.hasTrackInfo = true;

		owner.beginService();
		owner.showDialog(2);

	}
}
