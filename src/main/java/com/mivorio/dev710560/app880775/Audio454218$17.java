package com.mivorio.dev710560.app880775;

final class Audio454218$17 implements com.mivorio.dev710560.app880775.TrackInfoCallback {
final Audio454218 this$0;
final com.mivorio.dev710560.app880775.AudioItem audioItem;

Audio454218$17(Audio454218 audio, AudioItem item)
{
	this$0 = audio;
	audioItem = item;
}

@Override
public final void onTrackInfo(com.mivorio.dev710560.app880775.TrackInfo trackInfo)
{
	// Dialog 3 is removed before the track info fields are filled, and dialog 2 is then shown from
	// those fields.
	this$0.removeDialog(3);
	this$0.stopTitleBlink();

	this$0.trackInfoTitle = audioItem.title;

	if (trackInfo != null) {
		this$0.trackInfoArtist = trackInfo.artist;
		this$0.trackInfoAlbum = trackInfo.album;
		this$0.trackInfoYear = trackInfo.year;
	}
	else {
		// Without track info these fields are blanked, so values from an earlier track do not
		// show.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
	}
	this$0.trackInfoShoutcast = "";
	this$0.trackInfoDescription = audioItem.description;
	this$0.refreshAdapter();
	this$0.showingTrackInfo = true;
	this$0.savePlaybackState();
	this$0.showDialog(2);
}
}
