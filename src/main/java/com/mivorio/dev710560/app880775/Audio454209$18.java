/*
 * Runnable that fills the activity's track-info fields for one AudioItem using only the item's own
 * title and description, blanks the rest, then shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454209$18 implements Runnable {
    final Audio454209 activity;
    final AudioItem item;

    Audio454209$18(Audio454209 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetBlink();
        // Unlike the TrackInfo callback in Audio454209$17, this saves the playback state before
        // the fields change, not after refreshPlaylistView.
        this.activity.savePlaybackState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
