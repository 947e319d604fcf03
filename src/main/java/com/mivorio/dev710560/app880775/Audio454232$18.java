/*
 * Shows dialog 2 for one item without fetched info, filling only title and description and
 * clearing every other track-info field.
 */
package com.mivorio.dev710560.app880775;

final class Audio454232$18 implements Runnable
{
	Audio454232$18(Audio454232 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}


	final AudioItem item;
	final Audio454232 activity;
	
	@Override
	public void run()
	{
		activity.removeDialog(3);
		activity.stopTitleBlink();
		// Playback state is saved here before the fields change, while the TrackInfoCallback path
		// saves it after.
		activity.savePlaybackState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshAdapter();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
