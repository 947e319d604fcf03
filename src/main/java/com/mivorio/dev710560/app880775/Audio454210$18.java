package com.mivorio.dev710560.app880775;

/**
 * Shows dialog 2 with only the item's title and description. The list state is saved after the
 * blink stops and before these fields are set.
 */
final class Audio454210$18 implements Runnable {

	final Audio454210 owner;
	final AudioItem item;

	Audio454210$18(Audio454210 owner, AudioItem item){
	    this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void run() {
	    //dismiss the wait dialog that helped to block the rest of the ui
	    //until we got the result
	    owner.removeDialog(3);

	    owner.stopBlinking();
	    owner.savePlaylistState();

	    owner.trackInfoTitle = item.title;
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;

	    owner.refreshPlaylistView();

	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
