package com.mivorio.dev710560.app880775;

final class  Audio454213$18 implements Runnable
{
	final Audio454213 audio;
	final AudioItem item;

	Audio454213$18(Audio454213 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        // Unlike the track-info callback, savePlaybackState runs here before the fields are set. Only
        // the title and description come from the item.
        audio.savePlaybackState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
