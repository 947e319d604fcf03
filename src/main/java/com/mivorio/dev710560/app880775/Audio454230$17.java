/*
 * Receives track info for one AudioItem and fills the outer activity's track-info fields, using
 * empty strings for artist, album and year when info is null. It then refreshes the list, marks
 * track info as shown and saves the position before showing dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454230$17 implements TrackInfoCallback
{
	final Audio454230 outer;
	final AudioItem item;

	Audio454230$17(Audio454230 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.outer.removeDialog(3);
		this.outer.showCurrentTimeLabel();
		this.outer.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.outer.trackInfoArtist = info.artist;
			this.outer.trackInfoAlbum = info.album;
			this.outer.trackInfoYear = info.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		this.outer.showingTrackInfo = true;
		this.outer.savePosition();
		this.outer.showDialog(2);
	}
}
