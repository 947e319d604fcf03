/*
 * Runs when track info arrives for an item: it closes the progress dialog, fills the activity's
 * track-info fields from the item and the metadata, saves playback state and shows the track-info
 * dialog.
 */
package com.mivorio.dev710560.app880775;

final class Audio454226$17 implements TrackInfoCallback {
	final Audio454226 activity;
	private final AudioItem item;

	Audio454226$17(Audio454226 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackMetadata) {
		// dialog 3: progress, dialog 2: track info
		this.activity.removeDialog(3);
		this.activity.stopTitleBlink();
		this.activity.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty, so the dialog never shows values from
		// an earlier track.
		if (trackMetadata != null) {
			this.activity.trackInfoArtist = trackMetadata.artist;
			this.activity.trackInfoAlbum = trackMetadata.album;
			this.activity.trackInfoYear = trackMetadata.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshAdapter();
		// The flag is set before savePlaybackState, so the saved state records that track info is
		// showing.
		this.activity.showingTrackInfo = true;
		this.activity.savePlaybackState();
		this.activity.showDialog(2);
	}
}
