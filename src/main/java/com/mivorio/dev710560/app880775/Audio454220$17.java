/*
 * Fills the trackInfo fields on Audio454220 from the fetched info and the item, then clears dialog
 * 3 and the title blink, saves playback state and shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454220$17 implements TrackInfoCallback {
	final Audio454220 audio;
	final AudioItem item;
	
	Audio454220$17(Audio454220 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.stopTitleBlink();

		audio.trackInfoTitle = item.title;
		
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		
		else
		{
			// A null info blanks artist, album and year, so values from an earlier track never
			// carry over.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.refreshAdapter();
		audio.showingTrackInfo = true;
		audio.savePlaybackState();
		audio.showDialog(2);
	}
}
