package com.mivorio.dev710560.app880775;

/**
 * Shows the track information of the item without any loaded metadata.
 */
final class TrackInfoRunnable implements Runnable {
	private final Audio454221 owner;
	private final AudioItem item;

	TrackInfoRunnable(final Audio454221 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as Audio454221$17 with null info. Here, though, savePlaybackState
		// runs before the fields and showingTrackInfo are set.
		owner.removeDialog(3);
		owner.resetBlinker();
		owner.savePlaybackState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
