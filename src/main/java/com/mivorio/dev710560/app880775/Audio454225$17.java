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
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		this.activity.setDescription();
		this.activity.infoTitle = this.item.title;
		if (null != trackInfo) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		}
		else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoUrl = this.item.url;
		this.activity.applyTrackInfo();
		// Set after applyTrackInfo and before populateTrackInfo and the dialog.
		this.activity.trackInfoLoaded = true;
		this.activity.populateTrackInfo();
		this.activity.showDialog(2);
	}
}
