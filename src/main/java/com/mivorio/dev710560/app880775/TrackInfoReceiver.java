/*
 * Receives fetched track info and copies it into the activity's fields alongside the item's title
 * and description, then saves playback state and shows the info dialog in place of the progress
 * dialog.
 */
package com.mivorio.dev710560.app880775;

final class TrackInfoReceiver implements TrackInfoCallback {
    final private Audio454217 activity;
    final private AudioItem item;

    TrackInfoReceiver(Audio454217 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // dialog 3 is shown while the track info is fetched, dialog 2 shows it
        activity.removeDialog(3);
        activity.stopTitleBlink();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the artist, album and year left empty.
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        activity.showingTrackInfo = true;
        // Here playback state is saved after the fields are filled, just before the dialog opens.
        activity.savePlaybackState();
        activity.showDialog(2);
    }
}
