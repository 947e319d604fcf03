/*
 * Track-info callback for one item: it closes dialog 3, stops the title blink, fills the owner's
 * trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454237$17 implements TrackInfoCallback {
    final Audio454237 owner;
    final AudioItem item;


    Audio454237$17(final Audio454237 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tag) {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        this.owner.trackInfoTitle = item.title;
        // A null tag leaves artist, album and year as empty strings, while the title and
        // description always come from the item.
        if(tag != null) {
            this.owner.trackInfoArtist = tag.artist;
            this.owner.trackInfoAlbum = tag.album;
            this.owner.trackInfoYear = tag.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshAdapter();
        this.owner.showingTrackInfo = true;
        // Runs after showingTrackInfo is set to true and before the dialog is shown.
        this.owner.savePlaybackState();
        this.owner.showDialog(2);
    }
}
