/*
 * Handles track info for one AudioItem. It closes dialog 3 and stops the title blink. It then
 * fills the activity's fields with the item's title and description and the info's artist, album
 * and year, or blanks when the info is null. Finally it refreshes the list and shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio454216 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio454216 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopTitleBlink();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        // Runs after the fields are filled and showingTrackInfo is set.
        outer.savePlaylistState();
        outer.showDialog(2);
    }
}
