package com.mivorio.dev710560.app880775;

/**
 * Used when no track info is available. Unlike TrackInfoLoadedCallback, savePlaylistState runs here
 * before the fields are filled.
 */
final class TrackInfoFallback implements Runnable {
    final Audio454216 outer;
    final AudioItem item;

    TrackInfoFallback(Audio454216 audio, AudioItem audioItem) {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTitleBlink();
        outer.savePlaylistState();

        //no track info available, so just show the title and description.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.refreshPlaylistView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
