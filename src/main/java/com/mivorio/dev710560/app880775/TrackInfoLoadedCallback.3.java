package com.mivorio.dev710560.app880775;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	TrackInfoLoadedCallback(Audio454224 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	final Audio454224 owner;
	final AudioItem item;
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
    {
        // resetTrackInfo runs before the fields are assigned, so the values set below survive it.
        owner.removeDialog(3);
        Audio454224.resetTrackInfo(owner);
        owner.infoTitle = item.title;
        // With no info, artist, album and year are blanked so that values from an earlier track
        // are not shown.
        if (info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        // Views are filled before the dialog is shown, so it opens with this item's values.
        Audio454224.updateTrackInfoViews(owner);
        owner.trackInfoVisible = true;
        Audio454224.updatePlaybackViews(owner);
        owner.showDialog(2);
    }
}
