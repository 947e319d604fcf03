package com.mivorio.dev710560.app880775;

final class Audio454230$18 implements Runnable
{
	final Audio454230 outer;
	final AudioItem item;

	Audio454230$18(Audio454230 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Sets the same fields as the track-info callback with no info, but the position is
		// saved before the fields are set.
		this.outer.removeDialog(3);
		this.outer.showCurrentTimeLabel();
		this.outer.savePosition();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshList();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
