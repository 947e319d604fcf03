/*
 * Copies the item's title and description and the loaded artist, album and year into the owner's
 * track-info fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

/**
 * Event handler to update the display once the track info has been loaded.
 */
final class Audio454221$17 implements TrackInfoCallback {
	private final Audio454221 owner;
	private final AudioItem item;

	Audio454221$17(final Audio454221 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.resetBlinker();

		owner.trackInfoTitle = item.title;
		// A null info still shows the dialog, with blank artist, album and year.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		// Runs only after every track-info field and showingTrackInfo are updated.
		owner.savePlaybackState();
		owner.showDialog(2);
	}

}
