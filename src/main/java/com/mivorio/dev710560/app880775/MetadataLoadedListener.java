package com.mivorio.dev710560.app880775;

// Shows the track info dialog once the track info has been loaded
final class MetadataLoadedListener implements TrackInfoCallback {
    final Audio454233 owner;
    final AudioItem item;

    MetadataLoadedListener(Audio454233 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.stopTitleBlink();

        owner.trackInfoTitle = item.title;

        // A null info still shows the dialog, with artist, album and year blank so that values
        // from an earlier track don't remain.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshAdapter();

        // Set only after every info field is filled.
        owner.showingTrackInfo = true;

        owner.savePlaybackState();

        owner.showDialog(2);
    }
}
