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
		this.activity.setDescription();
		// This runs before the info fields are assigned below.
		this.activity.populateTrackInfo();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoUrl = this.item.url;
		this.activity.applyTrackInfo();
		this.activity.trackInfoLoaded = true;
		this.activity.showDialog(2);
	}
}
