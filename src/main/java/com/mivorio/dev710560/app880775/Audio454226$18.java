/*
 * Shows the track-info dialog using only the item's title and description, with every metadata
 * field left empty, after closing the progress dialog.
 */
package com.mivorio.dev710560.app880775;

final class Audio454226$18 implements Runnable {
	final Audio454226 activity;
	private final AudioItem item;

	Audio454226$18(Audio454226 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: progress, dialog 2: track info
		this.activity.removeDialog(3);
		this.activity.stopTitleBlink();
		this.activity.savePlaybackState();
		this.activity.trackInfoTitle = this.item.title;
		// The metadata fields are blanked so values from an earlier track do not appear in the
		// dialog.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshAdapter();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
