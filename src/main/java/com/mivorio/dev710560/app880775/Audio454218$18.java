package com.mivorio.dev710560.app880775;

final class Audio454218$18 implements Runnable
{
	final Audio454218 this$0;
	final com.mivorio.dev710560.app880775.AudioItem audioItem;

	Audio454218$18(Audio454218 audio, AudioItem item)
	{
		this$0 = audio;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.stopTitleBlink();
		this$0.savePlaybackState();

		// Shows the same dialog as the track info callback, but with only the title and
		// description. The other fields are blanked.
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		this$0.refreshAdapter();

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
