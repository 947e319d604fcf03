/*
 * Fills the activity's track-info fields for one AudioItem when track info arrives, then refreshes
 * the list, saves playback state and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454206$17 implements TrackInfoCallback
	{
		final Audio454206 activity;
		final AudioItem item;
		
		Audio454206$17(final Audio454206 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			activity.removeDialog(3);
			activity.stopTitleBlink();
			activity.trackInfoTitle = item.title;
			// A null result still opens dialog 2, with artist, album and year left blank.
			if (trackInfo != null)
			{
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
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
