/*
 * Fills the activity's track info with the item's own title and description, leaves the artist,
 * album, year and shoutcast fields empty, saves playback state, and swaps the progress dialog for
 * the info dialog.
 */
package com.mivorio.dev710560.app880775;

final class EmptyTrackInfoRunnable implements Runnable {
    final private Audio454217 activity;
    final private AudioItem item;

    EmptyTrackInfoRunnable(Audio454217 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is shown while the track info is fetched, dialog 2 shows it
        activity.removeDialog(3);
        activity.stopTitleBlink();
        activity.savePlaybackState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshAdapter();
        // Set before showDialog so the activity treats the info dialog as open.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
