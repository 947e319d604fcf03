package com.mivorio.dev710560.app880775;

/**
 * Fills the track-info fields from the captured item and the fetched info, then opens dialog 2 in
 * place of dialog 3.
 */
final class Audio454209$17 implements TrackInfoCallback {
    final Audio454209 this$0;
    final AudioItem val$item;

    Audio454209$17(Audio454209 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        // Playback state is saved after the list refresh and before the dialog opens.
        this.this$0.savePlaybackState();
        this.this$0.showDialog(2);
    }
}
