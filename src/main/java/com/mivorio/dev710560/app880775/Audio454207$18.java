package com.mivorio.dev710560.app880775;

/**
 * Opens the track-info dialog with only the item's title and description, and every other field
 * blank.
 */
final class Audio454207$18 implements Runnable {
    final Audio454207 this$0;
    final AudioItem val$item;

    Audio454207$18(Audio454207 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlinking();
        // Unlike the callback path, the position is saved here before any field is set.
        this.this$0.savePlaybackPosition();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshList();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
