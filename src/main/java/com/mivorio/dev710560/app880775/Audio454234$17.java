/*
 * Fills the owner's track info fields from a TrackInfo result for one AudioItem, using empty
 * strings when the result is null, then refreshes the list, saves playlist state and opens dialog
 * 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454234$17 implements TrackInfoCallback
{
	final Audio454234 owner;

	Audio454234$17(final Audio454234 owner, final AudioItem item_)
	{ 		this.owner = owner;
			item = item_;
		}
	
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog ids: 3 is the menu dialog, 2 the track info dialog
       	owner.removeDialog(3);
        owner.resetBlink();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths; only artist, album and year come from the
		// result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
       	owner.refreshList();
   		owner.showingTrackInfo = true;
   		owner.savePlaylistState();
   		owner.showDialog(2);
	}
}
