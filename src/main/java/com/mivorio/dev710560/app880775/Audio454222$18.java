package com.mivorio.dev710560.app880775;

/**
 * Fallback that shows dialog 2 with only the item's title and description; the other fields are
 * blanked.
 */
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
		Audio454222.access$5300 (owner);
		Audio454222.access$5500 (owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio454222.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog (2);
	}
}
