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
		Audio454218.access$5300(this$0);
		Audio454218.access$5500(this$0);

		// Shows the same dialog as the track info callback, but with only the title and
		// description. The other fields are blanked.
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.description;
		Audio454218.access$5100(this$0);

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
