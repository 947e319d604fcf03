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
    public final void onTrackInfoLoaded(final TrackInfo info) {
        owner.removeDialog(3);
        Audio454233.hideTrackProgress(owner);

        owner.infoTitle = item.title;

        // A null info still shows the dialog, with artist, album and genre blank so that values
        // from an earlier track don't remain.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        owner.infoComment = "";
        owner.infoDescription = item.description;

        Audio454233.refreshTrackDisplay(owner);

        // Set only after every info field is filled.
        owner.infoReady = true;

        Audio454233.dismissTrackState(owner);

        owner.showDialog(2);
    }
}
