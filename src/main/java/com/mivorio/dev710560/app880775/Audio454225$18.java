/*
 * Fallback that shows only the item's own title and description, with the other track fields
 * blank. Unlike the callback version, it saves the playlist state before setting these fields and
 * showingTrackInfo.
 */
package com.mivorio.dev710560.app880775;

final class Audio454225$18 implements Runnable {
	final Audio454225 activity;
	final AudioItem item;
	
	Audio454225$18(final Audio454225 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopTitleBlink();
		this.activity.savePlaylistState();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.description;
		this.activity.refreshList();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
