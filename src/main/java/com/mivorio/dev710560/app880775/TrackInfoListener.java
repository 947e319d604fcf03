/*
 * Receives track info for one item and shows it: fills the activity's track info fields and shows
 * dialog 2, taking artist, album and year from the result and saving playback state only after the
 * adapter is refreshed.
 */
package com.mivorio.dev710560.app880775;

final class TrackInfoListener implements TrackInfoCallback {

    final AudioItem item;

    final Audio454227 activity;

    TrackInfoListener(Audio454227 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshAdapter();
        this.activity.showingTrackInfo = true;
        this.activity.savePlaybackState();
        this.activity.showDialog(2);
    }
}
