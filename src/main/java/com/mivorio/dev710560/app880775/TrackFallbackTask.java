/*
 * Removes dialog 3, stops the title blink and saves playback state, then fills the owner's fields
 * with only the item's title and description, blanking artist, album, year and shoutcast, and
 * shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

// Shows the track info dialog without any extra track info
final class TrackFallbackTask implements Runnable {
    final Audio454233 owner;
    final AudioItem item;

    TrackFallbackTask(Audio454233 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.savePlaybackState();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
