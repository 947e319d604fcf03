/*
 * When track info arrives for one item, closes dialog 3, fills the activity's track-info fields,
 * saves playback state and then shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454232$17 implements TrackInfoCallback
{
	Audio454232$17(Audio454232 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	final AudioItem item;
	final Audio454232 activity;
	
	@Override
	public void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
		activity.stopTitleBlink();
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year set to empty strings so
		// no values from an earlier track remain.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshAdapter();
		activity.showingTrackInfo = true;
		activity.savePlaybackState();
		activity.showDialog(2);
	}
}
