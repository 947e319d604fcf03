/*
 * Clears dialog 3 and the blinking, copies the item's title and description plus the looked-up
 * artist, album and year into the owner, then refreshes the playlist view, saves state and opens
 * dialog 2.
 */
package com.mivorio.dev710560.app880775;

// Fills in the track info fields of the Audio454229 activity and shows the track info dialog.
final class Audio454229$17 implements TrackInfoCallback
{
	final Audio454229 owner;
	final AudioItem item;
	
	Audio454229$17(Audio454229 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year instead of leaving values from an earlier
		// track.
		if(trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";				
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.savePlaybackState();
		owner.showDialog(2);
	}
}
