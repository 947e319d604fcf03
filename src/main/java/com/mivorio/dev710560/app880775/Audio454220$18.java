/*
 * Shows dialog 2 using only the item's title and description, after clearing dialog 3 and the
 * title blink.
 */
package com.mivorio.dev710560.app880775;

final class Audio454220$18 implements Runnable {
	final Audio454220 audio;
	final AudioItem item;
	
	Audio454220$18(Audio454220 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopTitleBlink();
		// Playback state is saved before the trackInfo fields change, unlike the TrackInfoCallback
		// path.
		audio.savePlaybackState();
		
		audio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are always blanked here.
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
