package com.mivorio.dev710560.app880775;

/**
 * Opens the track-info dialog with only the item's title and description, and every other field
 * blank.
 */
final class Audio454209$18 implements Runnable {
    final Audio454209 this$0;
    final AudioItem val$item;

    Audio454209$18(Audio454209 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetBlink();
        // Unlike the callback path, state is saved here before any field is set.
        this.this$0.savePlaybackState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
