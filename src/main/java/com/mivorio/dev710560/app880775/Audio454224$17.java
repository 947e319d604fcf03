package com.mivorio.dev710560.app880775;

final class Audio454224$17 implements TrackInfoCallback
{
	Audio454224$17(Audio454224 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	final Audio454224 owner;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo info)
    {
        // scheduleTitleHide runs before the fields are assigned, so the values set below survive it.
        owner.removeDialog(3);
        owner.scheduleTitleHide();
        owner.trackInfoTitle = item.title;
        // With no info, artist, album and year are blanked so that values from an earlier track
        // are not shown.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The list is refreshed before the dialog is shown.
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.savePlaybackState();
        owner.showDialog(2);
    }
}
