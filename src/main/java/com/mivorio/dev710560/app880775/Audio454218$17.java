/*
 * Callback for arriving track info. It closes dialog 3, stops the title blink and copies the
 * item's title and description, plus the artist, album and year, into the activity. When trackInfo
 * is null these three are blank. It then refreshes the list, saves playback state and opens dialog
 * 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454218$17 implements com.mivorio.dev710560.app880775.TrackInfoCallback {
final Audio454218 activity;
final com.mivorio.dev710560.app880775.AudioItem audioItem;

Audio454218$17(Audio454218 audio, AudioItem item)
{
	activity = audio;
	audioItem = item;
}

@Override
public final void onTrackInfo(com.mivorio.dev710560.app880775.TrackInfo trackInfo)
{
	activity.removeDialog(3);
	activity.stopTitleBlink();

	activity.trackInfoTitle = audioItem.title;

	if (trackInfo != null) {
		activity.trackInfoArtist = trackInfo.artist;
		activity.trackInfoAlbum = trackInfo.album;
		activity.trackInfoYear = trackInfo.year;
	}
	else {
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
	}
	// The Shoutcast field is always cleared on this path.
	activity.trackInfoShoutcast = "";
	activity.trackInfoDescription = audioItem.description;
	activity.refreshAdapter();
	activity.showingTrackInfo = true;
	activity.savePlaybackState();
	activity.showDialog(2);
}
}
