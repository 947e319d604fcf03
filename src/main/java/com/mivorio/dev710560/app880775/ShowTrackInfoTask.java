/*
 * Shows track info for one item from its own fields only. After removing dialog 3, stopping the
 * title blink and saving playback state, it sets title and description from the item, blanks
 * artist, album, year and shoutcast, refreshes the adapter and shows dialog 2.
 */
package com.mivorio.dev710560.app880775;

final class ShowTrackInfoTask implements Runnable {

    final AudioItem item;

    final Audio454227 activity;

    ShowTrackInfoTask(Audio454227 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        this.activity.savePlaybackState();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshAdapter();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
