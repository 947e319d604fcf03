package com.mivorio.dev710560.app880775;

final class Audio454210$17 implements TrackInfoCallback {
	final Audio454210 owner;
    final AudioItem item;

    Audio454210$17(Audio454210 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    /**
     * Title and description always come from the item. Only artist, album and year come from info.
     * The shoutcast field is always blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        //dismiss the wait dialog that helped to block the rest of the ui
        //until we got the result
        owner.removeDialog(3);

        // Stops the current-time blink before the new values are filled in.
        owner.stopBlinking();

        if(info == null){
            //we couldn't read from the main source, so use whatever is available here
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        }
        else {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        }

        // The fields must be filled in before refreshPlaylistView runs. The list state is saved
        // before dialog 2 opens.
        owner.refreshPlaylistView();

        owner.showingTrackInfo = true;
        owner.savePlaylistState();
        owner.showDialog(2);
    }
}
