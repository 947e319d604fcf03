/*
 * Runnable that fills the activity's track-info fields for one AudioItem using only the item's own
 * title and description, blanks the rest, then shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class Audio454207$18 implements Runnable {
    final Audio454207 activity;
    final AudioItem item;

    Audio454207$18(Audio454207 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTitleBlinking();
        // Unlike the TrackInfo callback in Audio454207$17, this saves the playback position before
        // the fields change, not after refreshList.
        this.activity.savePlaybackPosition();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshList();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
