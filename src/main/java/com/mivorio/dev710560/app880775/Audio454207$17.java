/*
 * Callback that receives a TrackInfo result for one AudioItem and copies it into the activity's
 * track-info fields before showing dialog 2. A null result blanks artist, album and year, while
 * title and description still come from the item.
 */
package com.mivorio.dev710560.app880775;

final class Audio454207$17 implements TrackInfoCallback {
    final Audio454207 activity;
    final AudioItem item;

    Audio454207$17(Audio454207 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTitleBlinking();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on every call, whatever the TrackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshList();
        this.activity.showingTrackInfo = true;
        this.activity.savePlaybackPosition();
        this.activity.showDialog(2);
    }
}
