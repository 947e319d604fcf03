/*
 * Runnable that opens dialog 2 for one item using only its title and description, with the artist,
 * album, year and Shoutcast fields set to empty strings.
 */
package com.mivorio.dev710560.app880775;

final class Audio454237$18 implements Runnable {
    final Audio454237 owner;
    final AudioItem item;


    Audio454237$18(final Audio454237 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        // Runs before the fields are filled and before showingTrackInfo is set, unlike in the
        // TrackInfoCallback path.
        this.owner.savePlaybackState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshAdapter();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
