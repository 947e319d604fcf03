/*
 * Track-info callback for one item. It removes dialog 3, stops the title blink, and copies the
 * item's title and description plus the fetched artist, album and year into the activity. It then
 * refreshes the list, saves the playlist state and shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454225$17 implements TrackInfoCallback {
	final Audio454225 activity;
	final AudioItem item;
	
	Audio454225$17(final Audio454225 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.stopTitleBlink();
		this.activity.trackTitle = this.item.title;
		// A null trackInfo blanks artist, album and year instead of keeping earlier values. The
		// Shoutcast field is cleared in both cases.
		if (null != trackInfo) {
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		}
		else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.refreshList();
		// Set after refreshList and before savePlaylistState and the dialog.
		this.activity.showingTrackInfo = true;
		this.activity.savePlaylistState();
		this.activity.showDialog(2);
	}
}
