/*
 * Runnable that sets the same owner fields and dialogs as the track info callback, but always
 * leaves artist, album and year empty, and saves playlist state before changing the fields.
 */
package com.mivorio.dev710560.app880775;

final class Audio454222$18 implements Runnable {
	Audio454222$18 (Audio454222 owner, AudioItem trackInfoItem) {
		this.owner = owner;
		this.item = trackInfoItem;
	}

	final Audio454222 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog (3);
		owner.showTitle();
		owner.savePlaylistState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog (2);
	}
}
