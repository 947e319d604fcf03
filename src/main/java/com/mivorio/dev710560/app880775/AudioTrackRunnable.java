/*
 * Shows the track info for one item using only its title and description. It blanks the artist,
 * album, year and shoutcast fields, refreshes the owner's adapter, marks the info as showing and
 * opens dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class AudioTrackRunnable implements Runnable {

	final AudioItem audioItem;
	final Audio454214 owner;

	AudioTrackRunnable(Audio454214 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
		owner.stopTitleBlink();
        owner.savePlaybackState();
        owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

        owner.refreshAdapter();
        owner.showingTrackInfo = true;

        owner.showDialog(2);
	}
}
