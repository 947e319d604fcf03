/*
 * Opens dialog 2 for an AudioItem without fetched info, filling only its title and description and
 * blanking the other track-info fields.
 */
package com.mivorio.dev710560.app880775;

final class Audio454206$18 implements Runnable
	{
		final Audio454206 activity;
		final AudioItem item;
		
		Audio454206$18(final Audio454206 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.stopTitleBlink();
			// Playback state is saved before the fields change here; Audio454206$17 saves after
			// them.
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
