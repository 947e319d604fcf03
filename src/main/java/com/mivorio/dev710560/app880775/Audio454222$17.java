/*
 * Callback that fills the owner's track info fields from the result, or with empty strings when it
 * is null, takes title and description from the item, then removes dialog 3, refreshes the list,
 * marks track info as shown, saves playlist state and opens dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454222$17 implements TrackInfoCallback {
	Audio454222$17 (Audio454222 owner, AudioItem trackInfoItem) {
		this.owner = owner;
		this.item = trackInfoItem;
	}
	
    final Audio454222 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfoResult) {
		owner.removeDialog (3);
		owner.showTitle();
		owner.trackInfoTitle = item.title;
		if (trackInfoResult != null)
		{
			owner.trackInfoArtist = trackInfoResult.artist;
			owner.trackInfoAlbum = trackInfoResult.album;
			owner.trackInfoYear = trackInfoResult.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.savePlaylistState();
		owner.showDialog (2);
	}
}
